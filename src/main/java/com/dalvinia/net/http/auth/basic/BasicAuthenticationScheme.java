/*
 * Handles Basic authentication: the authenticator built for an identity serves as its own state
 * factory. An identity is read back from a base64 "user:password" token by splitting at the first
 * colon. A request counts as a valid follow-up when its token decodes and contains a colon,
 * whatever the response was.
 */
package com.dalvinia.net.http.auth.basic;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class BasicAuthenticationScheme extends HttpAuthenticationScheme
{
	public BasicAuthenticationScheme(String name)
	{
		super(name);
	}
	
	@Override
	public AuthenticationStateFactory createStateFactory(Identity id) throws OutOfDataError
	{
		return new BasicAuthenticator(this, id);
	}

	@Override
	public FixedIdentity extractIdentity(ByteBuffer token)
	{
		try
		{
			token = ConversionOfBaseEncoder.BASE64.decode(token);
			int namestart = token.position();
			// On success the position lies just past the first colon. So "ab:c:d" gives the user
			// "ab" and the password "c:d".
			if(!ByteBufferUtils.find((byte) ':', token))
				return null;
			int nameend = token.position() - 1;
			// Malformed or unmappable bytes in the platform default charset become replacement
			// characters instead of raising an error.
			CharsetDecoder decoder = Charset.defaultCharset().newDecoder().onUnmappableCharacter(CodingErrorAction.REPLACE).onMalformedInput(CodingErrorAction.REPLACE);
			String password = decoder.decode(token).toString();
			// Rewinds to the name and stops before the colon, so the name is decoded second.
			token.position(namestart).limit(nameend);
			String username = decoder.decode(token).toString();
			return new FixedIdentity(username, password, null, null);
		}
		catch(TransformationException te)
		{
			return null;
		}
		catch(CharacterCodingException cce)
		{
			//This should never happen.
			return null;
		}
	}
	
	@Override
	public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken)
	{
		// A request without a token never counts as a follow-up.
		if(requesttoken == null)
			return false;
		try
		{
			ByteBuffer usernamepassword = ConversionOfBaseEncoder.BASE64.decode(requesttoken);
			return ByteBufferUtils.find((byte) ':', usernamepassword);
		}
		catch(TransformationException te)
		{
			return false;
		}
	}	
}
