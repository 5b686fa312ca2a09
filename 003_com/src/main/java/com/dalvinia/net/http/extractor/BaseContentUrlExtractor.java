package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * There are several implementations of HttpExtractor that search the response 
 * content for various attributes.  These attributes appear in a similar manner
 * and therefore may be searched the same way.
 */
public abstract class BaseContentUrlExtractor 
extends BaseExtractor 
implements Serializable
{
	/**
	 * Subclasses supply the search key and the value extraction. This class walks every occurrence
	 * of the key in the response content.
	 */
	protected BaseContentUrlExtractor(
			final  String variable_name, 
			final boolean quoted_attributes_only
	)
	{
		_variable_name = variable_name;
		_quoted_attributes_only = quoted_attributes_only;
	}

	public boolean requiresContent()
	{
		return true;
	}
	
	/**
	 * Implementation of HttpExtractor.extractData(HttpRequest, HttpResponse, UserState, DataSourceAssembler).
	 * Invokes the framworks of this class's descendants to implement
	 * {@link #getSearchKey()} and {@link #extract(byte[], int, int)}
	 * 
	 * @throws ExtractorSourceNotFoundException
	 */
	@Override
	public void extractData(
			final HttpRequest request, 
			final HttpResponse response,
			final UserState user_state,
			final DataSourceAssembler assembler
	) throws ExtractorSourceNotFoundException
	{
		// Finding no usable occurrence is an error for this extractor, not an unset variable.
		byte [] value = extractData(request,response);
		if (value == null)
		{
			throw new ExtractorSourceNotFoundException(
					"Could not locate URL with query parameter "+ 
					new String(getSearchKey()));
		}
		if (_debug_show_extraction)
		{
			Debug.log.out("BaseContentUrlExtractor.extractData(): "+_variable_name+"="+
					new String(value)+"\n  from: "+request.getHostPathQuery());
		}
		user_state.setUrlSegment(_variable_name,value);
	}
	
	/**
	 * Indicate if this has been identified as the ideal binding location.
	 * 
	 * If it could be determined that this extractor did not qualify for
	 * some reason, false should be returned.
	 * 
	 * @param content
	 * @param offset
	 * @param length
	 */
	protected boolean isExtractable(
			final byte[] content, 
			final int offset, 
			final int length)
	{
		return true;
	}

	/**
	 * Extract data from the response content.  Expects {@link #getSearchKey()} to
	 * be implemented.
	 * 
	 * @param	request	the request that produced the response.
	 * @param	response	whose content is searched.
	 * @return	the extracted value, or null if none was found.
	 */
	public byte[] extractData(
			final HttpRequest request, 
			final HttpResponse response)
	{
		final ByteArrayBuffer content = response.getContent();
		if (content == null)
		{
			return null;
		}
		
		// Only the first getDataLength() bytes of this array are searched.
		final byte[] buffer = content.peekByteArray();
		if (buffer == null)
		{
			return null;
		}
		
		final int buffer_length = content.getDataLength();
		
		final byte [] search_key = getSearchKey();
		
		byte result[] = null;
		// The offset starts at -1 so the first increment searches from 0. Each later pass starts
		// one byte past the previous match, so the same occurrence is never found twice.
		int offset = -1;
		do 
		{
			offset++;
			// The length passed is the bytes remaining, e.g. a 100-byte body searched from offset
			// 30 gives 70.
			offset = ByteArrayUtils.findSubarray(
					buffer, 
					offset, 
					buffer_length - offset,
					search_key);
			
			if (offset < 0)
			{
				/*
				 * Reached end of search
				 */
				break;
			}
			
			/*
			 * We have the correct tag at this point
			 * - <a href="search_key"..."
			 */
			if (! isExtractable(buffer,offset,buffer_length))
			{
				/*
				 * This point might not qualify for extraction for some reason
				 */
				continue;
			}
			
			/*
			 * Find the boundaries of the value we are looking for
			 */
			SearchResult textcontent =
				TextContentParser.getAttributeValue(
						buffer, 
						buffer_length, 
						offset, 
						search_key.length,
						_quoted_attributes_only);
			
			if (textcontent == null)
			{
				// In a do-while, continue jumps to the condition. result is still null, so the
				// search moves on to the next occurrence.
				continue;
			}
			
			// extract may return null to reject this occurrence, and the loop then keeps
			// searching.
			result = extract (buffer, textcontent._match_start, textcontent._match_end);
		} while (result == null);
		
		return result;
	}

	/**
	 * The key that identifies what is being searched on, such as frame or URL.
	 */
	public abstract byte [] getSearchKey();
	public abstract byte [] extract (byte [] content, int first, int last);
	
	public String getVariableName()
	{
		return _variable_name;
	}

	protected String getLocationDescription()
	{
		// This selects the text key "BaseContentUrlExtractor.quoted" or
		// "BaseContentUrlExtractor.unrestricted".
		String key = _quoted_attributes_only ? "quoted" : "unrestricted";
		return TextFactory.getText("BaseContentUrlExtractor."+key);
	}
	
	/**
	 * Data given in response may be flexible.  This flag indicates that
	 * we should restrict our search to values that are surrounded
	 * by quotes (" or ').
	 */
	protected final boolean _quoted_attributes_only;
	private String _variable_name;
	
	static final long serialVersionUID = 7671221566550043302L;
}
