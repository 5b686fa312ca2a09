/*
 * Builds the display text for a match in a request or response header, with the label chosen by
 * the _response flag. With a non-negative _value_index, the column is shown and only the value is
 * trimmed around that position after the header name. Otherwise the header's whole string form is
 * trimmed from its start.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A match within a web page's headers.
 */
public class HeaderHit extends SearchHit {

	public HeaderHit(WebPage page, HttpTransaction transaction, boolean response, Header header, int value_index) {
		super(page, transaction, response);
		_header = header;
		_value_index = value_index;
	}

	public void getDisplaySnippet(int preferred_length, StringBuffer buffer) {
		if (_response) {
			buffer.append(TextFactory.getText("response_header"));
		} else {
			buffer.append(TextFactory.getText("request_header"));
		}
		if (_value_index >= 0) {
			buffer.append(" (").append(TextFactory.getText("col")).append(" ")
			        .append(_value_index).append(")");
		}
		buffer.append(" : ");
		// Passing -1 makes trimForDisplay cut from the beginning rather than centre on a position.
		if (_value_index < 0) {
			buffer.append(trimForDisplay(_header.toString(), -1, preferred_length));
		} else {
			buffer.append(_header.getName()).append("=")
			        .append(trimForDisplay(_header.getValue(), _value_index, preferred_length));
		}
	}

	public Header _header;
	public int _value_index;

}
