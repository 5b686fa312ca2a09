/*
 * Writes a request's Cookie header by having the user's cookie jar produce it for the host and
 * path taken from a URL data source. The header is located in the transaction's request headers by
 * its index. After the jar's output, the recorded bytes that follow the header value are copied
 * back unchanged.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.Collection;
import java.util.Collections;

public class CookieHeaderDataSource extends AbstractCompoundDataSource
{
  /**
   * Index into the request header map identifying the Cookie header.
   */
  private final int _cookie_header_index;
  private UrlDataSource _url_source;

  public CookieHeaderDataSource(DataSourceInitializer init, int cookie_header_index, UrlDataSource url_source)
  {
    super(init);
    _cookie_header_index = cookie_header_index;
    _url_source = url_source;
  }

  @Override
  public void write(DataSourceAssembler asm_context) throws OutOfDataError
  {
    HttpTransaction http_xaction = asm_context.getTransaction();

    String host_address_string = asm_context.getValueAsString(_url_source.getHostAddressSource());
    String host = HostHeaderParser.getHost(host_address_string);
    String path = asm_context.getValueAsString(_url_source.getPathSource());

    ByteArrayBuffer buffer = new ByteArrayBuffer();

    HeaderSet request_headers = asm_context.getTransaction().getRequest().getHeaders();
    HeaderSetMap map = request_headers.getMap();
    // A header starting at 100 with length 30, value index 108 and value length 20 gives value
    // offset 8 from the header start, trailing data at 128 and 2 trailing bytes.
    int cookie_start = map.getHeaderStartIndex(_cookie_header_index);
    int cookie_length = map.getHeaderLength(_cookie_header_index);
    int cookie_header_value_offset = map.getHeaderValueIndex(_cookie_header_index)-cookie_start;
    int remaining_data_offset = map.getHeaderValueIndex(_cookie_header_index)+map.getHeaderValueLength(_cookie_header_index);
    int remaining_data_length = cookie_start+cookie_length-remaining_data_offset;
    // The jar receives the raw header bytes, the header start and the value offset within it, and
    // writes into buffer. When it returns false, nothing is written and the Cookie header is left
    // out of the request.
    boolean note_changes_made = asm_context.getUserState().getCookieJar().writeCookieHeader(buffer,request_headers.peekBytes(),cookie_start,cookie_header_value_offset,host,path,http_xaction.isSecure());

    if (!note_changes_made)
    { // Do not emit the Cookie header.
      return;
    }

    // Copy header data following the Cookie header value
    //
    buffer.addBytes(request_headers.peekBytes(),remaining_data_offset,remaining_data_length);

    asm_context.write(buffer.peekByteArray(),0,buffer.getDataLength());
  }

  @Override
  protected DataSource wrapChildReplacements(DataSourceReplacementContext replacement_context)
  {
    // The result is cast back to UrlDataSource, so replacement must keep the source of that type.
    DataSource url_source = _url_source.replaceReferences(replacement_context);

    if (url_source==_url_source)
    {
      return this; // unmodified
    }
    else
    {
      return new CookieHeaderDataSource(DataSourceInitializer.createCopyContext(this),_cookie_header_index, (UrlDataSource)url_source);
    }
  }

  @Override
  public Collection<DataSource> getReferences()
  {
    return Collections.singleton((DataSource)_url_source);
  }

  @Override
  public String toString()
  {
    return TextFactory.getText("Cookie_Header");
  }

  private final static long serialVersionUID = 5652195718263495500L;
}
