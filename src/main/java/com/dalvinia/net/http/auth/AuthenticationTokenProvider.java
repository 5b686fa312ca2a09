package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;

/**
 * Provides the authentication tokens sent with requests.
 */
public interface AuthenticationTokenProvider {

	HttpAuthenticationScheme getScheme();

	/** @return the factory that created this provider. */
	AuthenticationStateFactory getFactory();

	/** @return the next token to send, or null when none is to be sent. */
	ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError;
}
