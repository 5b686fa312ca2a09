/*
 * Records one match of the search text inside a request or response body line, keeping its line
 * number, its column and the whole line.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class BodyHit extends SearchHit
{
	public BodyHit(WebPage page, HttpTransaction txn, boolean resp, int row_num, int col_num, String line)
	{
		super(page, txn, resp);
		_row_number = row_num;
		_col_number = col_num;
		_line = line;
	}
	
	/**
	 * Picks the response or request text template and fills it with the line, the column and the
	 * line trimmed around the match column to max characters.
	 */
	public void getDisplaySnippet(int max, StringBuffer buf) 
	{
		if(_response)
			buf.append(TextFactory.getText("BodyHit.response", new Object[] {_row_number, _col_number, SearchHit.trimForDisplay(_line, _col_number, max) })); 
		else
			buf.append(TextFactory.getText("BodyHit.request", new Object[] {_row_number, _col_number, SearchHit.trimForDisplay(_line, _col_number, max) }));
	}
	
	public int	  _row_number;
	public int	  _col_number;
	public String _line;
}
