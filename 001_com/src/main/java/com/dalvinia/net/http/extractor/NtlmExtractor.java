package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

@Deprecated
public class NtlmExtractor
	extends BaseExtractor
	implements NtlmActor, Serializable
	{

	/**
		Create a new NTLM extractor.
		@param id Used to distinguis multiple extractors on a single response.
	**/

	public NtlmExtractor(int id)
		{
		// For example, id 2 gives the variable name "#NTLM2". Each id yields its own variable on
		// the same response.
		_strNtlm = NTLM_USER_PREFIX + id;
		}

	/**
	 * Return whether or not the extractor requires or wants the content of the HTTP response body.
	 *
	 * @return <tt>false</tt> always; the value is extracted from a header line.
	 */
	public boolean requiresContent()
		{
		return false;
		}

	/**
		Copy the value following the "NTLM " scheme name in the WWW-Authenticate header into a user variable.
		@param request The request that generated the response.
		@param response The HTTP response to extract from.
		@param user The user who owns the response.
		@exception ExtractorSourceNotFoundException if the response has no WWW-Authenticate header carrying an NTLM token.
	**/
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
		{
		HeaderSet headers = response.getHeaders();
		int num_headers = headers.getNumberHeaders();
		for( int i = 0; i < num_headers; i++)
			{
			// Only the first WWW-Authenticate header carrying an NTLM token is used, and later ones are ignored.
			if( headers.getHeaderType(i) == HeaderID.WWW_AUTHENTICATE
				&& isNtlmValue(headers.peekBytes(), headers.getHeaderValueStart(i), headers.getHeaderValueLength(i)) )
				{
				// Pull out the bytes we're interested in
				byte[] field = ByteArrayUtils.copy(headers.peekBytes(), headers.getHeaderValueStart(i) + (NTLM.length()+1)
					, headers.getHeaderValueLength(i) - (NTLM.length()+1)
					);
				// The stored value is a copy, independent of the header buffer.
				user.setVariable(_strNtlm, field);
				return;
				}
			}
		// With no NTLM WWW-Authenticate header, extraction fails rather than leaving the
		// variable unset.
		throw new ExtractorSourceNotFoundException("NTLM: Unable to find the "
			+ HeaderID.WWW_AUTHENTICATE.toString() + " header.  (Running in parallel mode?)"
			);
		}

	private static boolean isNtlmValue(byte[] bytes, int start, int length)
		{
		int n = NTLM.length();
		if( length <= n )
			return false;
		for( int j = 0; j < n; j++)
			{
			if( Character.toUpperCase((char) bytes[start + j]) != NTLM.charAt(j) )
				return false;
			}
		return bytes[start + n] == ' ';
		}

	public CharSequence getDescription()
		{
		return TextFactory.getText("NtlmExtractor.description", new Object[] { _strNtlm });
		}

	@Override
	public String getVariableName()
		{
		return _strNtlm;
		}
	
	public Actor replaceReferences(DataSourceReplacementContext references)
		{
		return this;
		}

	/**
	 * Unique identifier for finding the variable stored by this action.
	 *
	 * @return unique identifier for finding the variable stored by this action.
	 */
	public String getNtlmIdentifier()
		{
		return _strNtlm;
		}

	/**
		NTLM ID used for identifying this extractor.
	**/
	public String _strNtlm = null;

	/**
	 * Changing this breaks deserialization of previously serialized extractors.
	 */
	static final long serialVersionUID = 7679601299303278615L;

	/**
	 * Name of the NTLM authentication scheme.
	 */
	public static final String NTLM = "NTLM";

	/**
	 * Prefix prepended to the name of this variable.
	 */
	static public final String NTLM_USER_PREFIX = '#'+ NTLM;
	}
