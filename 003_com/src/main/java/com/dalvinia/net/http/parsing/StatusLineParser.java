package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.StatusLineMap;

public class StatusLineParser {
	
	/**
	 * Populates the specified response map object with the response line offsets of the specified response line
	 * @param sl - the response line
	 * @param map - if this is null, then a new response line map is constructed; otherwise the specified response line map is updated and returned
	 * @return the updated map
	 */
	public static StatusLineMap parseStatusLine(StatusLine sl, StatusLineMap map) {
		// -1 marks a token that was not found and is passed on as is.
		int version_start = -1;
		int version_len = -1;
		int status_code_start = -1;
		int status_code_len = -1;
		int reason_start = -1;
		int reason_len = -1;
		// index
		short i = 0;
		byte[] bytes = sl.peekBytes();
		// Capped so the short index cannot overflow while scanning; bytes past 32767 are ignored.
		int length = Math.min(sl.getLength(), Short.MAX_VALUE);
		// skip whitespace, then measure each token
		version_start = i;
		while (i < length && HttpConstants.isWhitespace(bytes[i])) version_start = ++i;
		for (; i < length && !HttpConstants.isWhitespace(bytes[i]); i++) version_len = (short)(i - version_start + 1);
		status_code_start = i;
		while (i < length && HttpConstants.isWhitespace(bytes[i])) status_code_start = ++i;
		for (; i < length && !HttpConstants.isWhitespace(bytes[i]); i++) status_code_len = (short)(i - status_code_start + 1);
		reason_start = i;
		while (i < length && HttpConstants.isWhitespace(bytes[i])) reason_start = ++i;
		// The reason phrase runs to the line terminator, not the next whitespace, so "Not Found"
		// is one token.
		for (; i < length && !HttpConstants.isLineTerminator(bytes[i]); i++) reason_len = (short)(i - reason_start + 1);
		// create the return value
		StatusLineMap slmap = null;
		// A given map is updated in place and returned.
		if (map == null) slmap = new StatusLineMap();
		else slmap = map;
		slmap.setMapping(
			(short)version_start,
			(short)version_len,
			HttpVersionParser.parseVersion(bytes, (short)version_start, (short)version_len),
			(short)status_code_start,
			(short)status_code_len,
			(short)reason_start,
			(short)reason_len
		);
		// return the map
		return slmap;
	}
	
}
