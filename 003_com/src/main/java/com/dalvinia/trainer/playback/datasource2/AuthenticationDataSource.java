package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.nio.ByteBuffer;

/** A token-based authentication data source.
 * The associated data is the header containing information created during
 * the processing of authentication according to one of the HTTP
 * authentication schemes.
 */
public class AuthenticationDataSource extends AbstractDataSource {
	
	private final HttpAuthenticationType _type;
	/**
	 * This field is transient, so after deserialization the provider is null and write falls back
	 * to the assembler's connection authentication state.
	 */
	private final transient AuthenticationTokenProvider _token_provider;
	private static final long serialVersionUID = 3100662404307509285L;
	
	/** Creates a new instance that will retrieve the current authentication data
	 * from the assembler's connection authentication state.
	 */
	public AuthenticationDataSource(DataSourceInitializer context, HttpAuthenticationType type) {
		this(context, type, null);
	}
	
	/** Creates a new instance that will retrieve the authentication data
	 * from the <code>token_provider</code>, if not null.
	 */
	public AuthenticationDataSource(DataSourceInitializer context, HttpAuthenticationType type, AuthenticationTokenProvider token_provider) {
		super(context);
		// The type must never be null, because write and toString both depend on it.
		if (type == null)
			throw new NullPointerException("type");
		_type = type;
		_token_provider = token_provider;
	}
	
	/** Creates a copy of the <code>source</code> using
	 * the <code>token_provider</code>.
	 * @param source the source to copy
	 * @param token_provider the provider to use
	 */
	public AuthenticationDataSource(AuthenticationDataSource source, AuthenticationTokenProvider token_provider) {
		super(source);
		_type = source._type;
		_token_provider = token_provider;
	}
	
	/** Returns the authentication type.
	 * @return the authentication type
	 */
	public HttpAuthenticationType getAuthenticationType() {
		return _type;
	}
	
	@Override
	public void write(DataSourceAssembler target) throws OutOfDataError {
		// An explicitly supplied provider takes precedence over the connection's authentication
		// state.
		AuthenticationTokenProvider p = _token_provider;
		if (p == null) {
			p = target.getConnectionAuthenticationState(_type);
			// p may still end up being null, in which case nothing is written
			if (p == null)
				return;
		}
		ByteBuffer token = p.getNextToken(target);
		// A null token writes nothing, not even the header name.
		if (token == null)
			return;
		// Header name with prefix, then token, then CRLF, in this order, form one complete header
		// line.
		target.write(p.getScheme().getRequestHeaderNameAndPrefix(_type));
		target.write(token);
		target.write(HttpConstants.CRLF);
	}
	
	@Override
	public String toString() {
		switch(_type) {
			case SERVER:
				return TextFactory.getText("Server_auth_header");
			case PROXY:
				return TextFactory.getText("Proxy_auth_header");
			default:
				break;
		}
		return super.toString();
	}
}
