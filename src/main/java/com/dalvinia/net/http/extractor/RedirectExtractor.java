package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
	For the extracted Http data, get the redirect information from the response header.
**/

public class RedirectExtractor extends BaseExtractor implements Serializable
	{
	/**
	 * Return whether or not the extractor requires or wants the content of the HTTP response body.
	 *
	 * @return <tt>false</tt> always; we extract the redirect from the header line.
	 */
	public boolean requiresContent()
		{
		return false;
		}

	/**
		Copy the redirect URL data in the data stream into a byte array.
		We get the header value for it.
		@param request The request that generated the response.
		@param response The HTTP response to extract from.
		@param user The user who owns the response.
		@exception ExtractorSourceNotFoundException When there is no redirect to be found.
	**/
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
		{
		HeaderSet headers = response.getHeaders();
		int num_headers = headers.getNumberHeaders();
		for( int i = 0; i < num_headers; i++)
			{
			// Only the first Location header is used.
			if( headers.getHeaderType(i) == HeaderID.LOCATION )
				{
				// Pull out the bytes we're interested in
				byte[] field = ByteArrayUtils.copy(headers.peekBytes(), headers.getHeaderValueStart(i)
					, headers.getHeaderValueLength(i)
					);
				// Stored as a URL segment rather than a plain user variable, under the fixed name
				// "#redirect".
				user.setUrlSegment(REDIRECT_VARIABLE_NAME, field);
				return;
				}
			}
		// A response without a Location header is reported as a failed extraction.
		throw new ExtractorSourceNotFoundException("Response did not contain redirect location header");
		}

	public CharSequence getDescription()
		{
		return TextFactory.getText("RedirectExtractor.description", new Object[] { HeaderID.LOCATION, REDIRECT_VARIABLE_NAME });
		}

	@Override
	public String getVariableName()
		{
		return REDIRECT_VARIABLE_NAME;
		}
	
	public Actor replaceReferences(DataSourceReplacementContext references)
		{
		return this;
		}

	/**
	 * Name of the user variable to write to.
	 */
	static public final String REDIRECT_VARIABLE_NAME = '#'+ "redirect";

	/**
	 * Changing this breaks deserialization of previously serialized extractors.
	 */
	static final long serialVersionUID = 1123823503321303910L;
	}
