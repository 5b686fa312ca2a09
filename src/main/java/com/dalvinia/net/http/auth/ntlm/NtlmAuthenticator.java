/*
 * Holds one NTLM handshake. beginAuthentication clears any earlier outcome and resends the
 * request, so getNextToken then supplies a type 1 message. processToken parses the server's base64
 * type 2 challenge, builds a type 3 message from the identity's sources, and resends. getNextToken
 * returns the stored type 3 while one exists. A response received without authentication marks the
 * handshake complete, after which no token is produced.
 */
package com.dalvinia.net.http.auth.ntlm;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.auth.AuthenticationException;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.ConnectionAuthenticationState;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.IOException;
import java.nio.ByteBuffer;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

class NtlmAuthenticator implements ConnectionAuthenticationState
{		
	NtlmAuthenticator(NtlmConnectionStateFactory factory, AuthenticationInterceptor interceptor)
	{
		_factory = factory;
		_interceptor = interceptor;
	}
	
	@Override
	public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError
	{
		// Order matters: a completed handshake yields null, and a stored type 3 takes precedence
		// over type 1. The type 1 message is built once and reused, because beginAuthentication
		// clears only the completion flag and the type 3 message.
		if(_auth_complete)
			return null;
		else if(_msg3 != null)
			return ConversionOfBaseEncoder.BASE64.encode(ByteBuffer.wrap(_msg3.toByteArray()));
		else if(_msg1 == null)
		{
			//Initialization and no message. So do type1 message.
			try
			{
				Identity id = _factory.getIdentity();
				// Domain and workstation are null when the identity has no such source.
				_msg1 = new Type1Message(DEFAULT_FLAGS | NTLM2_SUPPORT,
						resolveSource(id.getDomainSource(), assembler),
						resolveSource(id.getWorkstationSource(), assembler)
					);
			}
			catch(RuntimeException re)
			{
				// Runtime failures while building the message surface as OutOfDataError, with the
				// original cause attached.
				OutOfDataError ood = new OutOfDataError();
				ood.initCause(re);
				throw ood;
			}
		}
		return ConversionOfBaseEncoder.BASE64.encode(ByteBuffer.wrap(_msg1.toByteArray()));
	}

	@Override
	public HttpAuthenticationScheme getScheme()
	{
		return _factory.getScheme();
	}

	@Override
	public boolean isAuthenticationComplete()
	{
		return _auth_complete;
	}

	@Override
	public RequestDataSource beginAuthentication(RequestDataSource baserequest, DataSourceAssembler assembler) throws OutOfDataError, AuthenticationException
	{
		_auth_complete = false;
		// Without this reset, the resent request would carry the previous handshake's type 3
		// instead of a type 1.
		_msg3 = null;
		return _interceptor.resendRequest(baserequest, this, true);
	}

	@Override
	public RequestDataSource processToken(RequestDataSource baserequest, ByteBuffer token, DataSourceAssembler assembler) throws OutOfDataError, AuthenticationException
	{
		try
		{
			Identity id = _factory.getIdentity();
			// Invalid base64 raises TransformationException, and an unparsable message raises
			// IOException. Both are wrapped as AuthenticationException.
			Type2Message msg2 = new Type2Message(ByteBufferUtils.toByteArray(ConversionOfBaseEncoder.BASE64.decode(token)));
			// For example, server flags 0xa0088000 masked with 0xa0008000 give 0xa0008000. Both
			// NTLM2 bits are present, so the result is 0xa0088000.
			int flags = DEFAULT_FLAGS & msg2.getFlags();
			// The NTLM2 flags are only carried over when the server offers both of them.
			if((msg2.getFlags() & NTLM2_SUPPORT) == NTLM2_SUPPORT)
				flags |= NTLM2_SUPPORT;
			_msg3 = new Type3Message(msg2,
					resolveSource(id.getPasswordSource(), assembler),
					resolveSource(id.getDomainSource(), assembler),
					resolveSource(id.getUsernameSource(), assembler),
					resolveSource(id.getWorkstationSource(), assembler),
					flags);			
		}
		catch(TransformationException te)
		{
			throw new AuthenticationException(te);
		}
		catch(IOException ex)
		{
			throw new AuthenticationException(ex);
		}
		catch(RuntimeException re)
		{
			// Any unexpected runtime exception is treated as an authentication failure.
			throw new AuthenticationException(re);
		}
		// The new type 3 is now stored, so the resent request's token comes from it.
		return _interceptor.resendRequest(baserequest, this, false);
	}
	
	private static String resolveSource(DataSource source, DataSourceAssembler assembler) throws OutOfDataError
	{
		// A missing source passes null to the message, so that field is treated as absent rather
		// than read.
		if(source == null)
			return null;
		return DataSourceAssembler.getValueAsString(assembler, source);
	}

	@Override
	public void handleResponseWithoutAuthentication(HttpResponse response)
	{
		// After this, getNextToken returns null and isAuthenticationComplete reports true until
		// authentication begins again.
		_auth_complete = true;		
	}

	@Override
	public AuthenticationStateFactory getFactory()
	{
		return _factory;
	}

	private boolean _auth_complete = false;
	private Type1Message _msg1;
	private Type3Message _msg3;
	private final NtlmConnectionStateFactory _factory;
	private final AuthenticationInterceptor _interceptor;
	private static final int DEFAULT_FLAGS = 0xa0008000;
	private static final int NTLM2_SUPPORT = 0x88000;
}
