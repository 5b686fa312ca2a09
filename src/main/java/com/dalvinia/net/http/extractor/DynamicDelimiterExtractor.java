package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Extraction similar to DelimitedExtractor, but extracts values whose prefix and suffix consist of
 * static components interleaved with the value of a dynamic user state variable.
 * 
 * This allows you to extract for example the value from: <input name="USERX" ... value="VALUE"...>,
 * where USERX is taken from a user state variable.
 */
@SuppressWarnings("deprecation")
public class DynamicDelimiterExtractor extends BaseExtractor implements DecodingExtractor
{
  private final byte[][] _prefix_components;
  private final byte[][] _suffix_components;
  private final String _dynamic_name_component; //TBD: regexp ?
  private final String _variable_name;
  private final int _match_on_index;
  
  /**
   * The decoder that should be applied to the data in this variable when samples are being
   * generated and when this variable is in the parameter bindings
   */
  private IVariableDecoder _decoder;
  
  /**
   * Indicates whether URL encoding was required/definied at the time this extractor was
   * created (for legacy support reasons).
   * 
   * @deprecated
   */
  @Deprecated
  private final boolean _encoding_required;
  
  private static final long serialVersionUID = 6826031489978971157L;
  
  

  /**
   * Constructor
   * @param prefix_components The array of byte[] sub-arrays of a prefix match for the variable value. Dynamic components are not counted.
   * @param suffix_components The array of byte[] sub-arrays of a suffix match for the variable value. Dynamic components are not counted.
   * @param name_state_variable The name of the user state variable that describes the unique portion of the variable name.
   * @param variable_name The name (in user state) to store the extracted variable into.
   * @param match_on_index The 1-index value of the pattern match. i.e. 1 for the first pattern match, 2 for the second, etc.
   * @param decoder The decoder to apply to the extracted value; if <code>null</code>, one is chosen lazily.
   */
  public DynamicDelimiterExtractor(byte[][] prefix_components, byte[][] suffix_components, String name_state_variable, String variable_name, final int match_on_index, IVariableDecoder decoder)
  {
    // At least one static component is required on each side; toDisplayForm reads the first one
    // unconditionally, and the pattern must begin and end with a static component.
    if (prefix_components.length == 0)
      throw new IllegalArgumentException("Minimum one static component required for prefix");
    _prefix_components = prefix_components;
    
    if (suffix_components.length == 0)
      throw new IllegalArgumentException("Minimum one static component required for suffix");
    _suffix_components = suffix_components;
    
    if (match_on_index <= 0)
      throw new IllegalArgumentException("Invalid pattern index identifier: " + match_on_index);
    _match_on_index = match_on_index;
    
    if (name_state_variable == null)
      throw new NullPointerException("Dynamic name component required");
    _dynamic_name_component = name_state_variable;
    
    if (variable_name == null)
      throw new NullPointerException("Name required to store result in user state"); // $NON-NLS-1$
    
    _variable_name = variable_name;
    
    _decoder = decoder;
    // The URL-encoding flag is kept even when decoder is null, so getDecoder can choose a default
    // later.
    _encoding_required = URLEncoder.isUrlEncoding(decoder);
  }
  
  
  /**
   * Captures the bytes between the Nth prefix pattern and the next suffix pattern, both made of
   * static components with the dynamic variable value between each pair.
   */
  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError
  {
    ByteArrayBuffer content_buffer = response.getContent();
    if (content_buffer == null)
      throw new ExtractorSourceNotFoundException("Response has no body"); // $NON-NLS-1$
    byte[] content = content_buffer.peekByteArray();
    int content_length = content_buffer.getDataLength();
    if (content == null)
      throw new ExtractorSourceNotFoundException("Response body has no content"); // $NON-NLS-1$

    // The dynamic value is read from user state on each call, so the patterns follow the
    // variable's current value.
    byte[] dynamic_component = user.getVariable(_dynamic_name_component);
    
    // Start at -1 so that the first search begins at offset 0; each further match starts one past the previous one.
    int pattern_index = -1;
    
    // Each pass searches from one past the previous match start, so overlapping matches count and
    // N passes give the Nth match.
    for (int pattern_var = _match_on_index; pattern_var > 0; pattern_var--)
    {
      pattern_index = findSubarrayOffset(content, pattern_index + 1, content_length, _prefix_components, dynamic_component);
      
      if (pattern_index < 0)
        throw new ExtractorSourceNotFoundException("Prefix anchor could not be located");
    }
    
    // move the index to the end of the prefix
    for (int i = (_prefix_components.length - 1); i >= 0; i--)
      pattern_index += _prefix_components[i].length;
    
    // one dynamic component sits between each pair of static components
    pattern_index += ((_prefix_components.length - 1) * dynamic_component.length);
    
    // For prefix components <input name=" and " value=" with dynamic value USERX, the prefix spans
    // 13 + 5 + 9 = 27 bytes, so the value starts 27 bytes after the match. The suffix search
    // begins there too, so an empty value can be captured.
    int suffix_index = findSubarrayOffset(content, pattern_index, content_length, _suffix_components, dynamic_component);
    
    if (suffix_index < 0)
      throw new ExtractorSourceNotFoundException("Suffix anchor could not be located");
    
    // The length runs from the value start up to the start of the suffix pattern.
    user.captureVariable(_variable_name, content, pattern_index, suffix_index - pattern_index, getDecoder());
    
    if (_debug_show_extraction)
      Debug.log.out("DynamicDelimiterExtractor.extractData() - extracted into variable " + _variable_name + " value=" + new String(user.getVariable(_variable_name)));
  }
  

  /**
   * Find the index at which the first alternating pattern structure is encountered.
   * 
   * <P>Finds the match in <i>content</i> starting at <i>beg</i> for the alternating structure
   * (C0 - S - C1 - S - ... - CN) where each CX is a component of the <i>delimiter_components</i>
   * array and S is the <i>sandwiched</i> component.</P>
   * 
   * @param content The bigger array to check within.
   * @param beg The index in <i>content</i> to start at for checking. Its ok to specify 0 here to start at the beginning.
   * @param end The first index we don't look at.
   * @param delimiter_components The array of static delimiter components to check for matches.
   * @param sandwiched A single component which is interposed between delimiter components.
   * @return The index of the start of the match, a negative value if there is none, or <i>beg</i> if
   *         all components are empty.
   */
  public final static int findSubarrayOffset(final byte[] content, int beg, final int end, final byte[][] delimiter_components, final byte[] sandwiched)
  {
    // array_id walks the interleaved positions: even positions are static components and odd ones
    // the sandwiched value.
    int array_id = 0;
    
    do
    {
      byte[] search_start;
      
      // Empty leading components are skipped; search on the first non-empty one and verify the rest follow it
      if ((search_start = getArray(delimiter_components, sandwiched, array_id++)).length != 0)
      {
        // Every element before search_start is empty, so its offset is also the start of the whole
        // pattern. Starting at beg - 1 makes the first search begin at beg.
        int result_offset = beg - 1;
    
        do
        {
          result_offset++;
          // Each retry starts one past the previous candidate; a negative result ends the loop and
          // is returned as no match.
          result_offset = ByteArrayUtils.findSubarray(content, result_offset, end - result_offset, search_start);
        }
        while (result_offset >= 0 && !isMatch(content, result_offset + search_start.length, end, delimiter_components, sandwiched, array_id));
        
        return result_offset;
      }
    }
    while (!isTerminatedIndex(array_id, delimiter_components));
    
    // all components are empty: a zero-length match at the start position
    return beg;
  }


  
  /**
   * Checks that the interleaved elements from array_id on follow one another directly from
   * content_start. Returns true once all are consumed, including when the rest are empty.
   */
  private static boolean isMatch(final byte[] content, int content_start, final int content_end, final byte[][] delimiter_components, final byte[] sandwiched, final int array_id)
  {
    for (int comp_id = array_id; true; )
    {
      if (isTerminatedIndex(comp_id, delimiter_components))
        return true; // exhausted all delimiter components while remaining in match state
        
      final byte[] match = getArray(delimiter_components, sandwiched, comp_id++);
        
      // Too few bytes left means no match; checking this first keeps the comparison inside
      // content_end.
      if (match.length > content_end - content_start)
        return false;
      
      if (! ByteArrayUtils.equalsSubarray(content, content_start, match.length, match))
        return false; // not a match
      
      content_start += match.length;
    }
  }

  
  /**
   * Check if the index is just past the last interleaved component.
   */
  private static boolean isTerminatedIndex(int idx, final byte[][] components)
  {
    // N static components with N - 1 sandwiched values give positions 0 to 2N - 2. For 2
    // components, C0 is at 0, the value at 1, C1 at 2, and 3 is terminated.
    if (idx + 1 == components.length << 1)
      return true;
    
    return false;
}


  /**
   * Return the indicated position, correctly indexing for the interleaved dynamic, sandwiched delimiter
   * @param components The array of serial byte[] components
   * @param sandwiched The dynamic delimiter component element
   * @param pos The single 0-index position to return
   * @return The sandwiched component for odd positions, otherwise the static component at half the position.
   */
  private static byte[] getArray(byte[][] components, byte[] sandwiched, int pos)
  {
    if ((pos & 1) == 1)
      return sandwiched;
    return components[pos >>> 1];
  }


  /*
   * (non-Javadoc)
   * @see com.dalvinia.net.http.actors.Actor#requiresContent()
   */
  @Override
  public boolean requiresContent()
  {
    return true;
  }


  /*
   * (non-Javadoc)
   * @see com.dalvinia.net.http.extractor.Extractor#getVariableName()
   */
  @Override
  public String getVariableName()
  {
    return _variable_name;
  }


  /*
   * @see com.dalvinia.net.http.extractor.DecodingExtractor#getDependantVariable()
   */
  @Override
  public String getDependantVariable()
  {
    // This is the variable extractData reads to build the prefix and suffix patterns.
    return _dynamic_name_component;
  }


  /*
   * @see com.dalvinia.net.http.extractor.DecodingExtractor#getPriority()
   */
  @Override
  public int getPriority()
  {
    return 1000;
  }


  /* (non-Javadoc)
   * @see com.dalvinia.net.http.extractor.Extractor#getDescription()
   */
  @Override
  public CharSequence getDescription()
  {
    final String insert = TextFactory.getText("DynamicDelimiterExtractor.replacement_insert");

    return TextFactory.getText("DynamicDelimiterExtractor.description", new Object[] { Integer.valueOf(_match_on_index), toDisplayForm(_prefix_components, insert), //$NON-NLS-1$
                                                                                       toDisplayForm(_suffix_components, insert), _variable_name, insert,
                                                                                       _dynamic_name_component });
  }


  
  /**
   * Inserts var_insert between each pair of components, mirroring the interleaving; {"a", "b"}
   * with insert "X" gives "aXb". At least one component is needed.
   */
  private static CharSequence toDisplayForm(final byte[][] components, final String var_insert)
  {
    int idx = 0;
    final StringBuilder builder = new StringBuilder();
    builder.append(new String(components[idx++]));
    while (idx < components.length)
    {
      builder.append(var_insert);
      builder.append(new String(components[idx++]));
    }
    
    return builder;
  }


  /* (non-Javadoc)
   * @see com.dalvinia.net.http.extractor.DecodingExtractor#getDecoder()
   */
  @Override
  public synchronized IVariableDecoder getDecoder()
  {
    // Lazily resolve the decoder from the legacy encoding flag
    if (_decoder == null)
      if (_encoding_required)
        _decoder = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
      else
        _decoder = IVariableDecoder.NULL_DECODER;
    return _decoder;
  }

  
  
  /*
   * No references to replace.
   */
  @Override
  public Actor replaceReferences(DataSourceReplacementContext references)
  {
    return this;
  }
}
