/*
 * Finds a URL-style value in a response body and stores it as a URL segment in the user state. The
 * UserState form of extractData calls the three-argument form. That form scans the body for each
 * hit of the subclass's search key and lets isExtractable veto a hit. It then asks
 * TextContentParser for the attribute value around the hit and passes those bounds to the
 * subclass's extract. The scan stops at the first non-null result or at the end of the data, and a
 * null result becomes ExtractorSourceNotFoundException.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

public abstract class BaseContentUrlExtractor extends BaseExtractor implements Serializable
{
	static final long serialVersionUID = 7671221566550043302L;
	
	/**
	 * Key of the URL segment the result is written to; getVariableName also returns it.
	 */
	private String _variable_name;
	
	/**
	 * Passed to TextContentParser to restrict matches to quoted attribute values; it also selects
	 * the location description text.
	 */
	protected final boolean _quoted_attributes_only;
	
	protected BaseContentUrlExtractor(String variable_name, boolean quoted_attrib)
	{
		_variable_name = variable_name;
		_quoted_attributes_only = quoted_attrib;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.extractor.HttpExtractor#requiresContent()
	 */
	public boolean requiresContent()
	{
		return true;
	}
	
	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		byte[] result = extractData(request, response, assembler);
		if(result == null)
		{
			// getSearchKey is evaluated again to build the message, so an assembler-backed key can
			// throw OutOfDataError here too.
			throw new ExtractorSourceNotFoundException("Could not locate URL with query parameter " + new String(getSearchKey(assembler)));
		}
		if(_debug_show_extraction)
		{
			Debug.log.out("BaseContentUrlExtractor.extractData(): "+_variable_name+"="+new String(result)+"\n  from: "+request.getHostPathQuery());
		}
		user.setUrlSegment(_variable_name, result);
	}
	
	/**
	 * Hook that lets a subclass reject a hit by its surroundings; the default accepts every hit.
	 */
	protected boolean isExtractable(byte[] content, int location, int content_length, byte[] search_key)
	{
	   return true;
	}
	
	public byte[] extractData(HttpRequest request, HttpResponse response, DataSourceAssembler assembler) throws OutOfDataError
	{
		ByteArrayBuffer content_buffer = response.getContent();
		if(content_buffer == null)
		{
			return null;
		}
		final byte[] content = content_buffer.peekByteArray();
		if(content == null)
		{
			return null;
		}
		// The scan is bounded by the buffer's data length, not by the peeked array's length.
		final int length = content_buffer.getDataLength();
		final byte[] searchKey = getSearchKey(assembler);
		// Starts at -1 so the first increment searches from offset 0. Each later pass resumes one
		// byte past the previous hit, so a hit at 40 that yields nothing restarts the search at 41
		// over length-41 bytes.
		int found = -1;
		byte[] result = null;
		do
		{
			found++;
			found = ByteArrayUtils.findSubarray(content, found, (length - found), searchKey);
			if(found < 0)
			{
				// result is always null here, because the loop only repeats while it is null.
				return result;
			}
			if(isExtractable(content, found, length, searchKey))
			{
			   // At the start of searchKey within content, attempt to retrieve an attribute value
			   SearchResult url_pos = TextContentParser.getAttributeValue(content, length, found, searchKey.length, _quoted_attributes_only);
			   if(url_pos != null)
			   {
				   // A null from extract, for example from a subclass that skips earlier matches,
				   // keeps the loop going.
				   result = extract(content, url_pos._match_start, url_pos._match_end, searchKey);
			   }
			   // Keep searching unless we found something to return
			}
		}
		while(result == null);
		return result;
	}
	
	protected abstract byte[] getSearchKey(DataSourceAssembler assembler) throws OutOfDataError;
	
	protected abstract byte[] extract(byte[] content, int start, int end, byte[] searchKey);
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.extractor.HttpExtractor#getVariableName()
	 */
	@Override
	public String getVariableName()
	{
		return _variable_name;
	}
	
	/**
	 * Picks the localised text key suffix "quoted" or "unrestricted" from the quoting flag.
	 */
	protected String getLocationDescription()
	{
   	String prefix;
   	if(_quoted_attributes_only)
   	{
   		prefix = "quoted";
   	}
   	else
   	{
   		prefix = "unrestricted";
   	}
   	return TextFactory.getText("BaseContentUrlExtractor." + prefix);
	}
	
}//end class
