package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * An Extractor which operates with prefix/suffix matching, but with the match terms taken as
 * dynamic {@link DataSource}s instead of being specified as static on creation of the delimiter.
 * 
 * <P>Only one prefix and one suffix are allowed.</P>
 */
public class DatasourceDelimitedExtractor extends BaseExtractor implements DecodingExtractor
{
  private DataSource _prefix;
  private final int _prefix_match_count;
  private DataSource _suffix;
  
  /**
   * The user-state variable to store the extracted value to.
   */
  private final String _variable_name;
  
  private final IVariableDecoder _decoder;
  
  
  private static final long serialVersionUID = -5208869011917077607L;
  
  
  /**
   * Constructor
   * @param   prefix                   A single prefix for the delimited value. This may be static or dynamic.
   * @param   prefix_count             1-indexed index of the prefix to match on. If more than 1 occurrence of
   *                                   the prefix is encountered, use a higher index here to match on the later occurrences.
   * @param   suffix                   A single suffix for the delimited value. This may be static or dynamic.
   * @param   variable_name            The variable to which this is extracted.
   * @param   decoder                  The decoder which should be used for the extracted variable.
   * @exception   NullPointerException          If the prefix or suffix {@link DataSource}s, the user variable
   *                                            name or the decoder are <code>null</code>.
   * @exception   IllegalArgumentException      If the <i>prefix_count</i> is not positive (greater than zero).
   */
  public DatasourceDelimitedExtractor(DataSource prefix, final int prefix_count, DataSource suffix, String variable_name, IVariableDecoder decoder)
  {
    if (prefix == null)
      throw new NullPointerException("prefix");
    _prefix = prefix;
    
    // DO SOME VALIDATION
    
    if (prefix_count <= 0)
      throw new IllegalArgumentException("Invalid prefix match index " + prefix_count); // $NON-NLS-1$
    _prefix_match_count = prefix_count;
    
    if (suffix == null)
      throw new NullPointerException("suffix");
    _suffix = suffix;

    if (variable_name == null)
      throw new NullPointerException("user variable name");
    _variable_name = variable_name;
    
    if (decoder == null)
      throw new NullPointerException("decoder");
    _decoder = decoder;
  }
  
  
  /*
   * @see com.dalvinia.net.http.extractor.Extractor#requiresContent()
   */
  @Override
  public boolean requiresContent()
  {
    return true;
  }
  

  /**
   * Captures the bytes between the Nth occurrence of the prefix and the first suffix after it.
   * Prefix and suffix are resolved on each call, so they may differ between responses.
   */
  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError
  {
    // Validate & resolve body source
    ByteArrayBuffer body = response.getContent();
    if (body == null)
      throw new ExtractorSourceNotFoundException("Response does not contain a body"); // $NON-NLS-1$
    byte[] content = body.peekByteArray();
    if (content == null)
      throw new ExtractorSourceNotFoundException("Response body contains no content"); // $NON-NLS-1$
    int content_length = body.getDataLength();
    
    // Limiting the wrap to the data length keeps the search out of unused bytes at the end of the
    // backing array, and positions stay absolute offsets into content.
    ByteBuffer content_bytes = ByteBuffer.wrap(content, 0, content_length);
    
    // Without a supplied assembler one is built from the user state so the data sources can still
    // be resolved.
    if (assembler == null)
      assembler = new DataSourceAssembler(user);
      

    // Calc prefix location
    ByteBuffer[] prefix = DataSourceAssembler.getValue(assembler, _prefix);
    // Both lengths are needed because findInContent leaves the position just past a match.
    int prefix_length = BufferUtils.measureRemainingSize(prefix);
    int prefix_end = 0;
    
    ByteBuffer[] suffix = DataSourceAssembler.getValue(assembler, _suffix);
    int suffix_length = BufferUtils.measureRemainingSize(suffix);
    
    for (int search_ord = _prefix_match_count; search_ord > 0; search_ord--)
    {
      // For prefix "aa" in "aaa" the first match ends at 2; stepping back to 1 lets the second
      // match be found at 1 to 3, so overlapping occurrences count.
      if (search_ord != _prefix_match_count)
        // step back to one position past the start of the previous match
        content_bytes.position(content_bytes.position() + 1 - prefix_length);
      
      final boolean prefix_match = ByteBufferUtils.findInContent(prefix, content_bytes);
      if (! prefix_match)
        throw new ExtractorSourceNotFoundException("Prefix anchor could not be located: " + DataSourceAssembler.getValueAsString(assembler, _prefix)); // $NON-NLS-1$

      // After the last pass this is the end of the Nth prefix, the first byte of the value.
      prefix_end = content_bytes.position();
    }
    

    // Calc suffix location
    final boolean suffix_match = ByteBufferUtils.findInContent(suffix, content_bytes);
    if (! suffix_match)
      throw new ExtractorSourceNotFoundException("Suffix anchor could not be located: " + DataSourceAssembler.getValueAsString(assembler, _suffix)); // $NON-NLS-1$
    
    // In "id=42;" with prefix "id=" and suffix ";", prefix_end is 3, the suffix search leaves the
    // position at 6, value_end is 5 and value_len is 2, giving "42".
    int value_end = content_bytes.position() - suffix_length;
    
    int value_len = value_end - prefix_end;
    
    // The suffix search starts at prefix_end, so value_len is never negative.
    user.captureVariable(_variable_name, content, prefix_end, value_len, _decoder);
  }



  /*
   * @see com.dalvinia.net.http.extractor.Extractor#getVariableName()
   */
  @Override
  public String getVariableName()
  {
    return _variable_name;
  }


  /*
   * @see com.dalvinia.net.http.extractor.DecodingExtractor#getPriority()
   */
  @Override
  @Deprecated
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
    //TBD: handle prefix_match_count string form, e.g. ordinal occurrence in plain text form
    
    return TextFactory.getText("DatasourceDelimitedExtractor.description", new Object[] {_prefix_match_count, _prefix, _suffix, _variable_name}); //$NON-NLS-1$ //PARAMS
  }



  /* (non-Javadoc)
   * @see com.dalvinia.net.http.actors.Actor#getDependencies()
   */
  @Override
  public Set<DataSource<Http>> getDependencies()
  {
    final HashSet<DataSource<Http>> sources = new HashSet<DataSource<Http>>(3);
    // Only the prefix and suffix sources are dependencies; if both are the same instance the set
    // holds one element.
    sources.add(_prefix);
    sources.add(_suffix);
    return sources;
  }


  
  /**
   * @param references The replacement context consisting of (<i>originalSource</i>, <i>newSource</i>)
   *        elements that must be checked.
   * @return <code>this</code> if none of the datasource dependencies were replaced (i.e. return value
   *         means no cloning was required/permitted), a clone instance of this object with the appropriately
   *         replaced elements, or <code>null</code> if there was an unexpected failure in processing.
   */
  @Override
  public Actor replaceReferences(DataSourceReplacementContext references)
  {
    final DataSource new_prefix = _prefix.replaceReferences(references);
    final DataSource new_suffix = _suffix.replaceReferences(references);
    
    if (new_prefix == _prefix && new_suffix == _suffix) // when either pre/suffixes are replaced, the new object will be a different instance, but using only == instance check here
      return this;
    
    if (new_prefix == null || new_suffix == null)
      // If ANY of them failed, we return NULL to communicate that there was a failure in the parent actor.
      return null;
    
    // The fields are reassigned on the clone, which is why _prefix and _suffix are not final; this
    // instance keeps its own sources.
    final DatasourceDelimitedExtractor result = (DatasourceDelimitedExtractor) clone();
    result._prefix = new_prefix;
    result._suffix = new_suffix;
    return result;
  }


  
  /**
   * @return The decoder instance which will decode the extracted data into the user-state variable.
   */
  @Override
  public IVariableDecoder getDecoder()
  {
    return _decoder;
  }
}
