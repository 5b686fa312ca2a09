package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * The "Bearer" scheme (RFC 6750): the token is sent as it is. The token is held in the
 * password field of the identity.
 */
public class BearerAuthenticationScheme extends HttpAuthenticationScheme {

	public BearerAuthenticationScheme(String name) {
		super(name);
	}

	@Override
	public EnumSet<IdentityField> getRequiredFields() {
		return EnumSet.of(IdentityField.PASSWORD);
	}

	@Override
	public AuthenticationStateFactory createStateFactory(final Identity identity) throws OutOfDataError {
		final DataSource token = identity.getPasswordSource();
		if (token == null)
			throw new OutOfDataError("Bearer token");
		return new AuthenticationStateFactory(this, identity) {
			@Override
			public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor) {
				final AuthenticationStateFactory factory = this;
				return new AuthenticationTokenProvider() {
					public HttpAuthenticationScheme getScheme() {
						return BearerAuthenticationScheme.this;
					}

					public AuthenticationStateFactory getFactory() {
						return factory;
					}

					public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError {
						return ByteBuffer.wrap(DataSourceAssembler.getValueAsByteArray(assembler, token));
					}
				};
			}
		};
	}

	@Override
	public FixedIdentity extractIdentity(ByteBuffer token) {
		if (token == null || !token.hasRemaining())
			return null;
		return new FixedIdentity(null, StandardCharsets.UTF_8.decode(token.duplicate()).toString(), null, null);
	}

	/** A request carrying a token follows up any challenge. */
	@Override
	public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken) {
		return requesttoken != null && requesttoken.hasRemaining();
	}
}
