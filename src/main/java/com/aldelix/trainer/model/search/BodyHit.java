package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A match within a page's body.
 */
public class BodyHit extends SearchHit {

	/**
	 * line_number is stored as the row and row_number as the column.
	 */
	public BodyHit(WebPage page, HttpTransaction transaction, boolean response, int line_number, int row_number, String line) {
		super(page, transaction, response);
		_row_number = line_number;
		_col_number = row_number;
		_line = line;
	}
	
	/**
	 * The message key follows the request or response side; the text is trimmed around the hit
	 * column.
	 */
	public void getDisplaySnippet(int preferred_length, StringBuffer buffer) {
		if (_response) {
			buffer.append(TextFactory.getText("BodyHit.response",
			        new Object[] {Integer.valueOf(_row_number), Integer.valueOf(_col_number),
			        trimForDisplay(_line, _col_number, preferred_length)}));
		} else {
			buffer.append(TextFactory.getText("BodyHit.request",
			        new Object[] {Integer.valueOf(_row_number), Integer.valueOf(_col_number),
			        trimForDisplay(_line, _col_number, preferred_length)}));
		}
	}

	/**
	 * The row number within the web page body text.
	 */
	public int _row_number;
	
	/**
	 * The column number within the web page body text.
	 */
	public int _col_number;
	
	/**
	 * The line of text where the match occurred.
	 */
	public String _line;

}
