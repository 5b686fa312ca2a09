package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extract url path segments from the content url based on a prefix match.
 */
@SuppressWarnings ("deprecation")
public class ContentUrlPartialPathExtractor extends BaseContentUrlExtractor implements Serializable
{
  private byte[] _prefix;
  
  private static final long serialVersionUID = 6136916327017773776L;
  
  /**
   * Constructor
   * @param inPrefix The prefix to seek in the path portion of the URL.
   * @param variable_name The variable to capture the content into
   */
  public ContentUrlPartialPathExtractor(byte[] inPrefix, String variable_name)
  {
    super(variable_name, false);
    _prefix = inPrefix;
  }
  
  
  /*
   * @see com.dalvinia.net.http.extractor.BaseContentUrlExtractor#getSearchKey()
   */
  @Override
  protected byte[] getSearchKey(DataSourceAssembler assembler)
  {
    // The search key is always the fixed prefix; the assembler is not consulted.
    return _prefix;
  }
  
  
  // Returns the bytes after the prefix up to the next space, '?' or double quote, or null when the
  // prefix is not in the path. For prefix "/shop/" in "/shop/cart/view?x=1" the result is
  // "cart/view", since '/' does not stop the scan.
  @Override
  protected byte[] extract(byte[] inData, int targeted_url_block_offset, int targeted_url_block_size, byte[] search_key)
  {
    // Check for optional query portion
    int path_term = ByteArrayUtils.findChar((byte) '?', inData, targeted_url_block_offset, targeted_url_block_size - targeted_url_block_offset);
    // A query string is cut off, so the prefix is only sought in the path and the search range
    // ends at the '?'.
    if (path_term >= 0)
      targeted_url_block_size = path_term;
    
    int url_size = targeted_url_block_size - targeted_url_block_offset;
    
    int target_start = ByteArrayUtils.findSubarray(inData, targeted_url_block_offset, url_size, _prefix);
    if (target_start == -1)
      return null;
    
    // Skip the prefix itself; the value starts right after it.
    target_start += _prefix.length;
    
    int target_end = target_start; //the value is empty when a terminator directly follows the prefix
    for (; target_end < targeted_url_block_size && inData[target_end] != (byte) ' ' && inData[target_end] != (byte) '?' && inData[target_end] != (byte) '\"'; target_end++);
    
    byte[] result = ByteArrayUtils.copy(inData, target_start, target_end - target_start);
    
    if (_debug_show_extraction)
    {
      Debug.log.out("ContentUrlPartialPathExtractor.extractData(): " + new String(result)
                    + "\n  from: " + new String(inData, targeted_url_block_offset, targeted_url_block_size - targeted_url_block_offset));
    }
    
    return result;
  }
  
  
  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return "ContentUrlPartialPathExctractor extracting prefix=" + new String(_prefix) + " into user variable " + getVariableName() + ' ' + getSuperString();
  }
  
  
  
  /*
   * @see com.dalvinia.net.http.extractor.Extractor#getDescription()
   */
  @Override
  public CharSequence getDescription()
  {
    return TextFactory.getText("ContentUrlPartialPathExtractor.description", new Object[] {getLocationDescription(), new String(_prefix), getVariableName()});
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
