package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Base Extractor for picking up URL parameter value from the content of an HTML
 * document.
 *
 */
public abstract class BaseContentUrlExtractor extends BaseExtractor implements Serializable
{
  private String _variable_name;

  protected final boolean _quoted_attributes_only;

  static final long serialVersionUID = 7671221566550043302L;


  protected BaseContentUrlExtractor(String variable_name, boolean quoted_attrib)
  {
    _variable_name = variable_name;
    _quoted_attributes_only = quoted_attrib;
  }


  @Override
  public boolean requiresContent(){ return true; }


  /**
   * Read data from the response content
   */
  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
    throws ExtractorSourceNotFoundException, OutOfDataError
  {
    // locate user variable
    byte[] result = extractData( request, response, assembler );
    // A null here means no match in the body produced a value, or there was no body.
    if (result == null) {
        throw new ExtractorSourceNotFoundException( "Could not locate URL with query parameter " + new String(getSearchKey(assembler)) );
    }

    if (_debug_show_extraction) {
        Debug.log.out( "BaseContentUrlExtractor.extractData(): " + _variable_name + '=' + new String(result) + "\n  from: " + request.getHostPathQuery() );
    }

    // Stored as a URL segment rather than as a plain variable.
    user.setUrlSegment( _variable_name, result );
  }


  /**
   * Used after locating a location for creating a user variable from.
   * Content is only extracted when this method returns <code>true</code>.
   *
   * @param content content buffer read from the response
   * @param location start location of the name segment
   * @param content_length number of meaingful bytes in the content buffer
   * @param search_key search segment located
   *
   * @return <code>true</code> if the content provides extractable context
   */

  protected boolean isExtractable(byte[] content, int location, int content_length, byte[] search_key)
  {
      // The default accepts every match; subclasses narrow which matches are used.
      return true;
  }


  protected abstract byte[] getSearchKey(DataSourceAssembler assembler) throws OutOfDataError;


  public byte[] extractData(HttpRequest request, HttpResponse response, DataSourceAssembler assembler)
    throws OutOfDataError
  {
    // scan the content
    ByteArrayBuffer content_buffer = response.getContent();
    // A missing body yields null rather than an exception; the caller turns that into
    // ExtractorSourceNotFoundException.
    if (content_buffer == null) {
        return null;
    }
    byte[] content = content_buffer.peekByteArray();
    if (content == null){ return null; }

    // Only the first getDataLength() bytes are scanned, even if the array is larger.
    int length = content_buffer.getDataLength();

    // locate user variable
    byte[] result = null;
    byte[] searchKey = getSearchKey(assembler);

    // found starts at -1, so the first search begins at offset 0.
    for (int found=-1; true; ) {
        // Each later search starts one byte past the previous match, so overlapping matches are
        // also tried.
        found++;  found = ByteArrayUtils.findSubarray( content, found, (length - found), searchKey );
        if (found < 0){ return result; }


        if ( isExtractable( content, found, length, searchKey ) ) {
            SearchResult url_pos = TextContentParser.getAttributeValue( content, length, found, searchKey.length, _quoted_attributes_only );

            if (url_pos != null) {
                result = extract( content, url_pos._match_start, url_pos._match_end, searchKey );
            }
        }

        // The first match that yields a non-null value wins. Rejected matches, and matches whose
        // extract returns null, continue the search.
        if (result != null){ return result; }
    }
  }

    protected abstract byte[] extract( byte[] content,
                                       int match_start,
                                       int match_end,
                                       byte[] search_key );

    @Override
    public String getVariableName(){ return _variable_name; }



    protected String getLocationDescription() {
        String mode;
        if (_quoted_attributes_only) {
            mode = "quoted";
        }
        else {
            mode = "unrestricted";
        }

        // The text key is either "BaseContentUrlExtractor.quoted" or
        // "BaseContentUrlExtractor.unrestricted".
        return TextFactory.getText( "BaseContentUrlExtractor." + mode );
    }
}
