package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.parsing.html.HtmlConstants;

import java.io.Serializable;

/**
 * Locates "name=value" query parameters within URLs and extracts the value.
 * <p>
 * The search key parameter specifies the "name" portion
 */
public class ContentUrlParameterExtractor
extends BaseContentUrlExtractor
	implements Serializable
{

	public ContentUrlParameterExtractor(
			byte[] search_key,
			boolean variable_decoder,
			String user_variable)
	{
		super(user_variable, variable_decoder);
		_search_key = search_key;
	}

	@Override
	public byte[] getSearchKey()
	{
		return _search_key;
	}
	
	@Override
	public byte[] extract(byte[] source, int start, int location_stop)
	{
		// The URL is parsed from start up to location_stop, so location_stop is exclusive.
		HttpUrl url = new HttpUrl(source, start, location_stop - start, null);
		return url.getQueryParameterValue(_search_key);
	}

	@Override
	protected boolean isExtractable(byte[] source, int start, int stop)
	{
		// Only the key length is needed, because start already points at the key.
		return locationIsQueryParameter(source, start, stop, _search_key.length);
	}

	/**
	 * Determines if the search key is located within source and whether the
	 * location within source contains a query parameter.
	 * @param source byte[] containing source text (entire URL)
	 * @param start index of start of key within source[]
	 * @param stop index of end of the text containing the key
	 * @param key_length number of bytes in search key
	 * @return true if key is within a query parameter, and not just contained within another word
	 */
	public static boolean locationIsQueryParameter(byte[] source, int start, int stop, int key_length)
	{
		/*  locate the name after ? or & -- could be otherwise embedded within / or . or text
		 */
		int key_end_index = start + key_length;
		// The key needs one byte before it and one byte after it. In "?id=5", key "id" starts at
		// 1, key_end_index is 3, and source[3] must be '='.
		if ( (start > 0)
				&& (stop > key_end_index) )
		{
			// see if the prior character is ?, & or &amp; (the start of a query parameter) ...
			// and the key is followed directly by =
			return isQueryStart(source, start) && (source[key_end_index] == '=');
		}
		return false;
	}

	private static boolean isQueryStart(byte[] source, int start)
	{
		byte before_char = source[start - 1];
		if ( (before_char == '?') || (before_char == '&') )
		{
			return true;
		}
		else
		{
			// check for &amp;
			int amp_start = start - HtmlConstants.AMPERSAND_ENTITY_BYTES.length;
			// This accepts a key preceded by the HTML entity, as in "a=1&amp;id=2". The entity
			// must begin after index 0.
			return ( (amp_start > 0)
					&& ByteArrayUtils.startsWith(source, amp_start, HtmlConstants.AMPERSAND_ENTITY_BYTES) );
		}
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("ContentUrlParameterExtractor.description",
				new Object[] { getLocationDescription(), new String(_search_key), getVariableName() });
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext replContext)
	{
		return this;
	}

	private byte[] _search_key;

	static final long serialVersionUID = 4640583557398720466L;

}
