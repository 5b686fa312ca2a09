/*
 * Writes one HTTP Cookie request header whose value comes from the virtual user's cookie jar,
 * matched against the host and path read from the URL source. When a recorded header index is
 * given, the header name, separator and line terminator are copied from the recorded request's
 * header bytes, otherwise fixed cookie-header prefix and CRLF bytes are used. If the jar reports
 * nothing written, no header is emitted at all.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.net.CookieJar;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.Collection;
import java.util.Collections;

public class CookieHeaderDataSource extends AbstractCompoundDataSource<Http>
{
	public CookieHeaderDataSource(DataSourceInitializer init, 
								  int cookie_header_index, 
								  DataSource<Http> url_source)
	{
		super(init);
		_cookie_header_index = cookie_header_index;
		_url_source = url_source;
	}
	
	@Override
	public void write(Http assembler) throws OutOfDataError
	{
		HttpTransaction txn = assembler.getAssembler().getTransaction();
		String hostname = HttpUrlFieldParser.getValueAsString(_url_source,
															  HttpUrlFieldParser.UrlField.HostPort,
															  assembler);
		// The host-and-port value passes through HostHeaderParser.getHost before it is used for
		// cookie matching.
		hostname = HostHeaderParser.getHost(hostname);
		String path     = HttpUrlFieldParser.getValueAsString(_url_source,
															  HttpUrlFieldParser.UrlField.PathQuery,
															  assembler);
		ByteArrayBuffer data = new ByteArrayBuffer();
		final int header_start;
		final byte[] prefix_block;
		final int header_name_and_sep_length;
		final int header_terminator_start;
		final int header_terminator_length;
		final byte[] terminator_block;

		// A negative index means there is no recorded Cookie header to copy framing from.
		if (_cookie_header_index >= 0)
		{
			HeaderSet headers = assembler.getAssembler().getTransaction().getRequest().getHeaders();
			HeaderSetMap map = headers.getMap();
			header_start = map.getHeaderStartIndex(_cookie_header_index);
			int header_length = map.getHeaderLength(_cookie_header_index);
			prefix_block = headers.peekBytes();
			// Both blocks are the full header buffer, so start offsets index into it; e.g. start
			// 100, length 20, value at 108 with length 10 gives name+separator 8, terminator start
			// 118, terminator length 100+20-118 = 2.
			header_name_and_sep_length = map.getHeaderValueIndex(_cookie_header_index) - header_start;
			header_terminator_start = map.getHeaderValueIndex(_cookie_header_index) + map.getHeaderValueLength(_cookie_header_index);
			header_terminator_length = header_start + header_length - header_terminator_start;
			terminator_block = headers.peekBytes();
		}
		else
		{
			// Offsets 0 with the whole array length make the jar copy the entire prefix and the
			// terminator append the entire CRLF block.
			prefix_block = CookieJar.COOKIE1_BYTES;
			header_start = 0;
			header_name_and_sep_length = prefix_block.length;
			terminator_block = CookieJar.CRLF_BYTES;
			header_terminator_start = 0;
			header_terminator_length = terminator_block.length;
		}
		
		boolean bytes_written = 
				assembler.getAssembler().
						  getContextualUserState().
						  dubiousGetBackingUserState().
						  getCookieJar().
						  writeCookieHeader(data, 
											prefix_block, 
											header_start, 
											header_name_and_sep_length, 
											hostname, 
											path, 
											txn.isSecure());
		
		if (!bytes_written)
		{
			// Returning here leaves the request without a Cookie header rather than an empty one.
			return;
		}

		data.addBytes(terminator_block, header_terminator_start, header_terminator_length);
		assembler.getAssembler().write(data.peekByteArray(), 0, data.getDataLength());
	}

	@Override
	protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements)
	{
		// A new instance is built only when the URL subtree actually changed; the header index
		// carries over unchanged.
		DataSource<Http> replacement = _url_source.replaceReferences(replacements);
		if(replacement != _url_source) {
			return 
					new CookieHeaderDataSource(
							DataSourceInitializer.createCopyContext(this), 
							_cookie_header_index, 
							replacement);
		}
		
		return this;
	}

	@Override
	public Collection<DataSource<Http>> getReferences()
	{
		return Collections.singleton(_url_source);
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("Cookie_Header");
	}
	
	private static final long serialVersionUID = 5652195718263495500L;

	private final int _cookie_header_index;
	
	private DataSource<Http> _url_source;
}
