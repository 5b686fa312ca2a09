package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.StatusLineParser;

/**
 * The offsets of the parts (version, status code, reason phrase) of a status line. A value of -1
 * means the part was not found.
 */
public class StatusLineMap {

	/** Map the given status line. */
	public void map(StatusLine status) {
		// The parser fills these fields through setMapping.
		StatusLineParser.parseStatusLine(status, this);
	}

	public void setMapping(short version_start, short version_len, HttpVersion version, short code_start, short code_len,
			short reason_start, short reason_len) {
		_version_start = version_start;
		_version_len = version_len;
		_version = version;
		_code_start = code_start;
		_code_len = code_len;
		_reason_start = reason_start;
		_reason_len = reason_len;
	}

	protected short _version_start = -1;
	protected short _version_len = -1;
	protected HttpVersion _version = null;
	protected short _code_start = -1;
	protected short _code_len = -1;
	protected short _reason_start = -1;
	protected short _reason_len = -1;
}
