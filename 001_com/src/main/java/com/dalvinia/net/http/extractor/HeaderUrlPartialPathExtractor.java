/*
 * Copies part of a response header value into a user variable. The header is found by ID and the
 * anchor is searched only within its value. The bytes after the anchor are taken up to the first
 * space, quote, semicolon, question mark, slash, CR, LF or the end of the value. A missing header
 * or anchor fails the extraction, and the variable is set only when both are found.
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

public class HeaderUrlPartialPathExtractor extends BaseExtractor implements Serializable {

	/**
	 * HeaderUrlPartialPathExtractor.
	 * @param header_id           HeaderID to look in
	 * @param prefix anchor to find in the header value
	 * @param user_variable_name  user-state target
	 */
	public HeaderUrlPartialPathExtractor (HeaderID header_id, byte[] prefix, String user_variable_name) {
		_header_id = header_id;
		_prefix = prefix;
		_variable_name = user_variable_name;
	}

	/**
	 * Only headers are read, so the body is not needed.
	 */
	@Override
	public boolean requiresContent() {
		return false;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
			throws ExtractorSourceNotFoundException {
		HeaderSet headers = response.getHeaders ();
		int header_num = headers.findHeaderByID (_header_id);
		if (header_num == -1)
			throw new ExtractorSourceNotFoundException ("Header " + _header_id + " not present in response");

		int start = headers.getHeaderValueStart(header_num);
		int length = headers.getHeaderValueLength(header_num);
		byte[] data = headers.peekBytes ();
		// The search is confined to this header's value within the shared header bytes.
		int target_start = ByteArrayUtils.findSubarray (data, start, length, _prefix);
		if (target_start == -1)
			throw new ExtractorSourceNotFoundException ("Header " + _header_id + " did not contain anchor " + new String (_prefix));
		target_start += _prefix.length;
		// The first byte after the anchor, if any, is always taken, even if it is a delimiter. For the
		// value "/app/x/y", the anchor "/app/" gives "x" and the anchor "/app" gives "/x".
		int target_end = Math.min (target_start + 1, start + length);
		// scan up to the first path delimiter
		scan: for (; target_end < start + length; ++target_end)
			switch (data[target_end]) {
			case ' ':
			case '"':
			case ';':
			case '?':
			case '/':
			case '\r':
			case '\n':
				break scan;
			default:
				continue;
			}
		// The delimiter that stops the scan is excluded, so only the forced first byte can ever be
		// a delimiter.
		byte[] result = ByteArrayUtils.copy(data, target_start, target_end - target_start);
		if (_debug_show_extraction)
			Debug.log.out ("HeaderUrlPartialPathExtractor.extractData(): " + _variable_name + '=' + new String (result) + '\n' +
					"  from header: " + headers.getHeader (header_num));
		user.setVariable (_variable_name, result);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText ("HeaderUrlPartialPathExtractor.description", new Object[] { _header_id,
				new String(_prefix), _variable_name });
	}

	@Override
	public String getVariableName() {
		return _variable_name;
	}


	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		return this;
	}

	private byte[] _prefix;
	private String _variable_name;
	private HeaderID _header_id;

	static final long serialVersionUID = 5358392850367805318L;
}
