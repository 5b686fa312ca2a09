package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Extracts the value of the query parameter named by the search key, using only the
 * Nth extractable occurrence given in the object's constructor (where 1 refers to the
 * first occurrence).
 */
public class ContentIndexedUrlExtractor
extends ContentUrlParameterExtractor
{

	public ContentIndexedUrlExtractor(byte[] search_key, int match_index, boolean variable_decoder, String user_variable)
	{
		super(search_key, variable_decoder, user_variable);
		// The index is 1 for the first extractable occurrence.
		_match_on_iteration = match_index;
	}

	/**
	 * This method has been overridden to initialize _matches_remaining so that the extract(byte[], int, int)
	 * method can determine if the correct index has been found.
	 */
	@Override
	public synchronized byte[] extractData(HttpRequest request, HttpResponse response)
	{
		// The counter is instance state, which is why this method is synchronized. It is reset to
		// -1 afterwards so that direct calls to extract outside this method are not counted.
		_matches_remaining = _match_on_iteration;
		byte[] results = super.extractData(request, response);
		_matches_remaining = -1;
		return results;
	}
	
	/**
	 * Searches for the correct ordinal count of the extracted value; if the current count
	 * is not correct, null will be returned.
	 */
	@Override
	public byte[] extract(byte[] source, int start, int length)
	{
		// Each extractable occurrence decrements the counter, and only the one reaching zero is
		// extracted. With index 3, the first two return null, and later ones go negative and also
		// return null.
		_matches_remaining--;
		if (_matches_remaining != 0)
		{
			return null;
		}
		else
		{
			return super.extract(source, start, length);
		}
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("ContentIndexedUrlExtractor.description",
				new Object[] { getLocationDescription(), new String(getSearchKey()), getVariableName(), _match_on_iteration });
	}
	
	/** A counter used to decrement on each iteration until we reach the correct count. **/
	private transient int _matches_remaining = -1;
	
	private final int _match_on_iteration;
	
	private static final long serialVersionUID = -6738377771683815400L;

}
