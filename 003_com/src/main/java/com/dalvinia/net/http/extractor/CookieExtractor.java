/*
 * Passes the value of each Set-Cookie header in an HTTP response to a CookieJar to parse, together
 * with a domain taken from the request. The instance method finds Set-Cookie headers one after
 * another, each search continuing from the last one found, and gets the domain from the inherited
 * getDomain using the data source assembler. The deprecated static method checks every header in
 * order and uses the request's Host header bytes as the domain.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Looks for any Set-Cookie headers and processes them; this action updates
 * the CookieJar using the data sourced from the response.
 */
public class CookieExtractor
extends AbstractCookieProcessor
	implements Serializable
{
	public CookieExtractor()
	{
	}

	@Override
	public void extractCookies(HttpRequest request, HttpResponse response, CookieJar jar, DataSourceAssembler dsAssembler)
	{
		HeaderSet headers = response.getHeaders();
		int index = headers.findHeaderByID(HeaderID.SET_COOKIE);
		// With no Set-Cookie header the method returns before the domain is worked out.
		if (index < 0)
		{
			return;
		}
		byte[] domain = getDomain(request, dsAssembler);
		// Each header value is read as a start offset and length into this one byte array.
		byte[] content = headers.peekBytes();
		do
		{
			jar.parseSetCookieHeader(
					content, headers.getHeaderValueStart(index), headers.getHeaderValueLength(index),
					domain);
			// The search continues from the current header; a negative index ends the loop.
			index = headers.findHeaderByID(HeaderID.SET_COOKIE, index);
		} while (index >= 0);
	}
	
	/**
	 * @deprecated {@link #extractCookies(HttpRequest, HttpResponse, CookieJar, DataSourceAssembler)} should be used instead
	 */
	@Deprecated
	public static void extractCookies(HttpRequest request, HttpResponse response, CookieJar jar)
	{
		HeaderSet headers = response.getHeaders();
		int total_headers = headers.getNumberHeaders();
		byte[] content = headers.peekBytes();
		for (int header_index = 0; header_index < total_headers; header_index++)
		{
			// Headers of any other type are skipped.
			if (headers.getHeaderType(header_index) == HeaderID.SET_COOKIE)
			{
				jar.parseSetCookieHeader(
					content, headers.getHeaderValueStart(header_index), headers.getHeaderValueLength(header_index),
					request.getHeaders().getHostBytes());
			}
		}
	}
	
	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("CookieExtractor.description", HeaderID.SET_COOKIE);
	}

	@Override
	public String toString()
	{
		return "CookieExtractor";
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext replContext)
	{
		// there is nothing in the state of this class that references other sources
		return this;
	}

	private static final long serialVersionUID = -3238716224153294336L;
}
