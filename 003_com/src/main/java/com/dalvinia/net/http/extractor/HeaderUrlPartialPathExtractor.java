/*
 * Extracts one path segment from a response header without reading the body. It finds a prefix
 * inside the header's value and stores the bytes after it, up to the next delimiter, into a user
 * variable as raw bytes.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class HeaderUrlPartialPathExtractor extends BaseExtractor implements Serializable
{
	public HeaderUrlPartialPathExtractor( HeaderID header_id, byte[] prefix, String user_variable )
	{
		_header_id = header_id;
		_prefix    = prefix;
		_variable_name = user_variable;
	}

	public boolean requiresContent()
	{
		return false;
	}

	public void extractData( HttpRequest req, HttpResponse resp, UserState state, DataSourceAssembler source_assembler ) throws ExtractorSourceNotFoundException
	{
		HeaderSet headers = resp.getHeaders();
		int header_index  = headers.findHeaderByID( _header_id );
		if ( header_index == -1 ) throw new ExtractorSourceNotFoundException("Header "+_header_id+" not present in response");

		int hdr_start = headers.getHeaderValueStart( header_index );
		int hdr_end   = hdr_start + headers.getHeaderValueLength( header_index );
		byte[] bytes  = headers.peekBytes();
		// The prefix search is bounded to this header's value within the shared header byte array.
		int prefix_start = ByteArrayUtils.findSubarray(bytes,hdr_start,hdr_end-hdr_start,_prefix);
		if ( prefix_start == -1 ) throw new ExtractorSourceNotFoundException("Header "+_header_id+" did not contain anchor "+new String(_prefix));
		int start = prefix_start+_prefix.length;
		// The first byte after the prefix is always taken, even if it is a delimiter. The one
		// exception is a prefix that ends the header, which leaves start equal to hdr_end and
		// gives an empty value.
		int end = Math.min( start+1, hdr_end );
		// Example: header value "/app/sess123/page" with prefix "/app/" captures "sess123",
		// stopping at the next '/'; a space, '?', ';', CR, LF or '"' also ends the scan.
		scan:
		while( end < hdr_end )
		{
			switch( bytes[end] )
			{
				case ' ' :
				case '/' :
				case '?' :
				case ';' :
				case '\n':
				case '\r':
				case '"' : break scan;
				default:
					end++;
			}
		}
		byte[] value = ByteArrayUtils.copy(bytes,start,end-start);

		if ( _debug_show_extraction )
			Debug.log.out("HeaderUrlPartialPathExtractor.extractData(): "+_variable_name+"="+new String(value)+"\n  from header: "+headers.getHeader( header_index ));
		state.setVariable( _variable_name, value );
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText( "HeaderUrlPartialPathExtractor.description", _header_id, new String(_prefix), _variable_name );
	}

	public String getVariableName() { return _variable_name; }

	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		return this;
	}

	private byte[] _prefix;
	private String _variable_name;
	private HeaderID _header_id;

	static final long serialVersionUID = 5358392850367805318L;
}
