/*
 * Runs one connection's NTLM handshake as a small state machine. beginAuthentication clears
 * earlier progress and has the interceptor resend the request, and getNextToken then supplies a
 * Base64-encoded Type 1 message. processToken decodes the server's Type 2 challenge, builds a Type
 * 3 response from identity values resolved through the assembler, and resends, so that the next
 * getNextToken returns the Type 3 message. After handleResponseWithoutAuthentication the state
 * counts as complete and no further tokens are produced.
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

class NtlmAuthenticator implements ConnectionAuthenticationState {
	
	NtlmAuthenticator(NtlmConnectionStateFactory factory,
			AuthenticationInterceptor interceptor) {
		_factory = factory;
		_interceptor = interceptor;
	}

	/**
	 * Checks run in order: a completed handshake yields null, a built Type 3 takes priority, and
	 * otherwise the Type 1 message is built once and cached.
	 */
	public ByteBuffer getNextToken(DataSourceAssembler assembler)
			throws OutOfDataError {
		if (_auth_complete) {
			return null;
		}
		if (_msg3 != null) {
			return 	ConversionOfBaseEncoder.BASE64.encode(
					ByteBuffer.wrap(
							_msg3.toByteArray()));
		}
		if (_msg1 == null) {
			try {
				Identity id = _factory.getIdentity();
				
				_msg1 = new Type1Message(0,
						resolveSource(id.getDomainSource(), assembler), 
						resolveSource(id.getWorkstationSource(), assembler));
			} catch (RuntimeException x) {
				// Runtime failures while resolving the domain and workstation or building the Type
				// 1 message reach the caller as OutOfDataError, with the original failure kept as
				// the cause.
				OutOfDataError oe = new OutOfDataError();
				oe.initCause(x);
				throw oe;
			}
		}
		return ConversionOfBaseEncoder.BASE64.encode(
				ByteBuffer.wrap(_msg1.toByteArray()));
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.auth.ConnectionAuthenticationState#getScheme()
	 */
	public HttpAuthenticationScheme getScheme() {
		return _factory.getScheme();
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.auth.ConnectionAuthenticationState#isAuthenticationComplete()
	 */
	public boolean isAuthenticationComplete() {
		return _auth_complete;
	}

	public RequestDataSource beginAuthentication(RequestDataSource source,
			DataSourceAssembler assembler) throws OutOfDataError,
			AuthenticationException {
		// Clearing the Type 3 makes getNextToken fall back to the cached Type 1, which is not
		// rebuilt.
		_auth_complete = false;
		_msg3 = null;
		return _interceptor.resendRequest(source, this, true);
	}

	public RequestDataSource processToken(RequestDataSource source,
			ByteBuffer token, DataSourceAssembler assembler)
			throws OutOfDataError, AuthenticationException {
		try {
			Identity id = _factory.getIdentity();
			
			// The token holds the server challenge in Base64. The decoded bytes are parsed as Type
			// 2 and combined with the password, domain, username and workstation; sources that are
			// null pass null.
			Type2Message msg2 = new Type2Message(ByteBufferUtils.toByteArray(
					ConversionOfBaseEncoder.BASE64.decode(token)));
			
			_msg3 = new Type3Message(msg2,
					resolveSource(id.getPasswordSource(), assembler),
					resolveSource(id.getDomainSource(), assembler),
					resolveSource(id.getUsernameSource(), assembler),
					resolveSource(id.getWorkstationSource(), assembler),
					0);
		} catch (TransformationException x) {
			// Decoding, I/O and runtime failures are all reported as AuthenticationException.
			throw new AuthenticationException(x);
		} catch (IOException x) {
			throw new AuthenticationException(x);
		} catch (RuntimeException x) {
			throw new AuthenticationException(x);
		}
		// The request is resent only after _msg3 is stored, so the resend picks up the Type 3
		// token.
		return _interceptor.resendRequest(source, this, false);
	}

	/**
	 * A null source gives null, so identity parts that are not configured are left out of the
	 * message.
	 */
	private static String resolveSource(DataSource s, DataSourceAssembler a)
		throws OutOfDataError {
		if (s == null) {
			return null;
		}
		else {
			return a.getValueAsString(s);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.auth.ConnectionAuthenticationState#handleResponseWithoutAuthentication(com.dalvinia.net.http.HttpResponse)
	 */
	public void handleResponseWithoutAuthentication(HttpResponse resp) {
		// From here on getNextToken returns null until beginAuthentication resets the state.
		_auth_complete = true;
	}
	
	public AuthenticationStateFactory getFactory() {
		return _factory;
	}

	private boolean _auth_complete = false;
	private final NtlmConnectionStateFactory _factory;
	private final AuthenticationInterceptor _interceptor;
	private Type1Message _msg1;
	private Type3Message _msg3;
}
