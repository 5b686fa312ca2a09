package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;

/**
 * The state of a connection-based authentication handshake (e.g. NTLM).
 */
public interface ConnectionAuthenticationState extends AuthenticationTokenProvider {

	/** @return true when the handshake is over. */
	boolean isAuthenticationComplete();

	/** @return the request that starts the handshake. */
	RequestDataSource beginAuthentication(RequestDataSource baserequest, DataSourceAssembler assembler)
			throws OutOfDataError, AuthenticationException;

	/** @return the request that answers the token (challenge) of the server. */
	RequestDataSource processToken(RequestDataSource baserequest, ByteBuffer token, DataSourceAssembler assembler)
			throws OutOfDataError, AuthenticationException;

	/** The server answered without asking for authentication. */
	void handleResponseWithoutAuthentication(HttpResponse response);
}
