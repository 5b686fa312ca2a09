package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Looks for the specified prefix within the path of a URL and extracts the text following it up
 * to the next delimiter: a space, ?, ", ', &lt; or &gt;, or the end of the URL.
 * <p>
 * This object is designed to extract specific components of a URL such as "/appID/a16d/image16.jpg".
 */
public class ContentUrlPartialPathExtractor
	extends BaseContentUrlExtractor
	implements Serializable
{
	public ContentUrlPartialPathExtractor(byte[] search_key, String variable)
	{
		super(variable, false);
		_prefix = search_key;
	}
	
	@Override
	public byte[] getSearchKey()
	{
		return _prefix;
	}

	@Override
	public byte[] extract(byte[] source, int start, int stop)
	{
		// limit our search to the part before the query string
		int query_char = ByteArrayUtils.findChar((byte)'?', source, start, stop - start);
		if (query_char >= 0)
		{
			stop = query_char;
		}
		// Returning null means the prefix is not in the path, and this location is skipped.
		int index = ByteArrayUtils.findSubarray(source, start, stop - start, _prefix);
		if (index == -1)
		{
			return null;
		}
		index += _prefix.length;
		// split up to the next delimiter (space, ?, ", ', < or >) or the end of the URL
		int stop_index = index;
		
		while ( (stop_index < stop)
				&& (source[stop_index] != ' ')
				&& (source[stop_index] != '?')
				&& (source[stop_index] != '\"')
				&& (source[stop_index] != '\'')
				&& (source[stop_index] != '<')
				&& (source[stop_index] != '>'))
		{
			stop_index++;
		}
		byte[] result = ByteArrayUtils.copy(source, index, stop_index - index);
		if (_debug_show_extraction)
		{
			Debug.log.out("ContentUrlPartialPathExtractor.extractData(): " + new String(result) + "\n  from: " + new String(source, start, stop - start));
		}
		return result;
	}

	/**
	 * Returns description of this object, including URL embedded text and variable name.
	 * <p>
	 * @return ContentUrlPartialPathExctractor -- url-part -> variable-name
	 */
	@Override
	public String toString()
	{
		return "ContentUrlPartialPathExctractor extracting prefix=" + new String(_prefix) + " into user variable " + getVariableName() + ' ' + getSuperString();
	}
	

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("ContentUrlPartialPathExtractor.description",
				new Object[] { getLocationDescription(), new String(_prefix), getVariableName() });
	}
	
	@Override
	public Actor replaceReferences(DataSourceReplacementContext replContext)
	{
		return this;
	}
	
	/** Text to locate within the URL * */
	private byte[] _prefix;

	static final long serialVersionUID = 6136916327017773776L;
	
}
