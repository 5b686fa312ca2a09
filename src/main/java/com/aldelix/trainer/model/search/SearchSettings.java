package com.aldelix.trainer.model.search;

/**
 * This class holds the input to the search operation: the text to search for
 * and the options that select which parts of the transactions are searched.
 */
public class SearchSettings 
{
	/**
	 * Create a search settings object without enabling searching in any part;
	 * the options may be set directly.
	 */
	public SearchSettings(String search_text)
	{
		// Every option starts false, so a search made with these settings finds nothing until
		// options are set.
		_search_text = search_text;
	}
	
	
	/**
	 * Create a search settings object that will search all of the supported
	 * parts or none of them, depending upon the set-all parameter.
	 * 
	 * @param search_text The entire search string as the user typed it in.
	 * @param set_all True if searching in all of the supported sub-component
	 * types is to be enabled.
	 */
	public SearchSettings(String search_text, boolean set_all)
	{
		_search_text = search_text;
		if (set_all)
		{
			_search_request_body = true;
			_search_response_body = true;
			_search_request_headers = true;
			_search_response_headers = true;
			_search_cookies = true;
			_search_urls = true;
		}
	}

	
	/**
	 * SearchResult matches this with String.indexOf, as a plain substring that is case-sensitive,
	 * with no pattern syntax.
	 */
	public String _search_text;
	
	public boolean _search_request_body;
	
	public boolean _search_response_body;
	
	public boolean _search_request_headers;
	
	public boolean _search_response_headers;
	
	public boolean _search_cookies;
	
	/**
	 * Search in the full request URLs.
	 */
	public boolean _search_urls;
}
