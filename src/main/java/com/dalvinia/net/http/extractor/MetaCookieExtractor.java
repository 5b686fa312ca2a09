package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.HtmlConstants;

import java.io.IOException;
import java.io.Serializable;

/**
	Extracts cookies set by META http-equiv tags in the HTML head.
*/

public class MetaCookieExtractor
	extends AbstractCookieProcessor
	implements Serializable
	{
	public MetaCookieExtractor()
		{
		}

	/**
	 * Return whether or not the extractor requires or wants the content of the HTTP response body.
	 *
	 * @return <tt>true</tt> always; requires HTML content to find META tags.
	 */
	public boolean requiresContent()
		{
		return true;
		}

	/**
	 * Extract all cookies from <tt>META http-equiv="Set-Cookie"</tt> tags in the HTML head into the specified cookie jar.
	 *
	 * @param request The request that generated the response.
	 * @param response The HTTP response to extract from.
	 * @param cookies A non-null cookie jar to store cookies in.
	 * @param assembler Data source assembler used to determine the cookie domain.
	 */
	public void extractCookies(HttpRequest request, HttpResponse response, CookieJar cookies, DataSourceAssembler assembler )
		{
		// Resolved only when the first Set-Cookie META tag is found, so pages without one never
		// compute a domain.
		byte[] domain = null;

		ByteArrayBuffer content = response.getContent();
		// A response with no content, or with no backing array, sets no cookies.
		if( content == null || content.peekByteArray() == null )
			return;
		// Only META tags inside HEAD are examined. Without a HEAD element, nothing is extracted.
		Element head_element = ElementType.HEAD.find(content.peekByteArray(), 0, content.getDataLength());
		if( head_element == null )
			return;

		Element meta_tag = null;
		while( (meta_tag = head_element.getNextChild(meta_tag, ElementType.META)) != null )
			{
			Region equiv_attribute = meta_tag.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_HTTP_EQUIV);
			if( equiv_attribute == null )
				continue;

			// The http-equiv value is compared ignoring case.
			if( !equiv_attribute.contentEqualsIgnoreCase(HtmlConstants.ELEMENT_ATTRIBUTE_VALUE_SET_COOKIE) )
				continue;

			Region content_attribute = meta_tag.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_CONTENT);
			if( content_attribute == null )
				continue;

			if( domain == null )
				domain = getDomain(request, assembler);

			try
				{
				// HTML entities in the content attribute are decoded before parsing the cookie.
				byte[] decoded_content = getDecoder().capture(content_attribute._content, 
											content_attribute._start, content_attribute.length());
				cookies.parseSetCookieHeader(decoded_content, 0, decoded_content.length, domain);
				}
			catch(IOException ex)
				{
				// The flag is static, so this message is logged at most once across all instances.
				if( _error_message_enable )
					{
					Debug.log.out("MetaCookieExtractor - unable to load HTML entity table", ex);
					_error_message_enable = false;
					}
				// If the entity table cannot be loaded, the raw, undecoded attribute bytes are
				// parsed instead.
				cookies.parseSetCookieHeader(content_attribute._content, 
											content_attribute._start, content_attribute.length(), domain);
				}
			}
		}

	/**
	 * Return the lazily-instantiated decoder used to decode keys and values.
	 *
	 * @return The lazily-instantiated decoder used to decode keys and values.
	 */
	private synchronized IVariableDecoder getDecoder() throws IOException
		{
		// Transient, so it is rebuilt lazily after deserialization. Synchronized so that
		// concurrent first calls share one decoder.
		if( _decoder == null )
			_decoder = EntityDecoder.getHtmlEntityDecoder(EntityDecoder.NULL_DECODER);
		return _decoder;
		}

	public CharSequence getDescription()
		{
		return TextFactory.getText("MetaCookieExtractor.description");
		}

	public Actor replaceReferences(DataSourceReplacementContext references)
		{
		return this; // no data sources, so no references to replace
		}

	/**
	 * Decoder to use for processing.
	 */
	private transient IVariableDecoder _decoder;

	/**
	 * Enabled by default, set to false when the error message is dumped.
	 */
	private static boolean _error_message_enable =true;

	/**
	 * Changing this breaks deserialization of previously serialized extractors.
	 */
	private static final long serialVersionUID = 6462286534344829217L;
	}
