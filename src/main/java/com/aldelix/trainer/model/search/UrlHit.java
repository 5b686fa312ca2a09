package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * This subclass of SearchHit provides display text for a hit in a request URL.
 * 
 * @see BodyHit
 */
public class UrlHit extends SearchHit
{
	/**
	 * Create a new URL hit.
	 * <p>
	 * The hit is always marked as belonging to the request.
	 * 
	 * @param page The locus of the hit.
	 * @param transaction The locus of the hit.
	 * @param url The URL in which the hit was found.
	 * @param index Zero-based offset into the URL of the start of the hit.
	 */
	public UrlHit(WebPage page, HttpTransaction transaction, String url,
			int index)
	{
		// A URL belongs to the request, so the response flag is false.
		super(page, transaction, false);
		_url = url;
		_index = index;
	}

	
	public void getDisplaySnippet(int preferred_length, StringBuffer buffer)
	{
		// The URL subclass announces that the search string was found and
		// where it was found.
		buffer.append(TextFactory.getText("UrlHit.request", new Object[] { _index, trimForDisplay(_url, _index, preferred_length) }));
	}
	
	
	private String _url;
	
	private int _index;
}
