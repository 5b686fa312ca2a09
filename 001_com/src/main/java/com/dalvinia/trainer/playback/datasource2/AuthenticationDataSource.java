package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.nio.ByteBuffer;

public class AuthenticationDataSource extends AbstractDataSource<Http> {

	private final HttpAuthenticationType _type;
	/**
	 * The provider is not serialized. A deserialized instance has null here and falls back to the
	 * connection's authentication state.
	 */
	private final transient AuthenticationTokenProvider _token_provider;

	private static final long serialVersionUID = 3100662404307509285L;

	/**
	@param type the type of authentication (i.e. proxy or server)
	 */
	public AuthenticationDataSource(DataSourceInitializer init, HttpAuthenticationType type) {
		this(init, type, null);
	}
	/**
	@param type the type of authentication (i.e. proxy or server)
	@param provider The authentication token provider to use when
	generating the authentication; if <code>null</code> the connection's
	authentication state is used
	 */
	public AuthenticationDataSource(
		DataSourceInitializer init, 
		HttpAuthenticationType type, 
		AuthenticationTokenProvider provider) 
	{
		super(init);
		if(type == null) throw new NullPointerException("type");
		_type = type;
		_token_provider = provider;
	}
	/**
	 * Keeps copy's metadata and type but takes the given provider, which may be null.
	 */
	public AuthenticationDataSource(AuthenticationDataSource copy, AuthenticationTokenProvider provider) {
		super(copy);
		_type = copy._type;
		_token_provider = provider;
	}
	/**
	@return the type of authentication (i.e. proxy server or target server)
	 */
	public HttpAuthenticationType getAuthenticationType() { return _type; }
	@Override
	public void write(Http assembler) throws OutOfDataError {
		AuthenticationTokenProvider authstate = _token_provider;
		if(authstate == null) {
			authstate = assembler.getAssembler().getConnectionAuthenticationState(_type);

			// With no provider and no connection state, nothing at all is written for this header.
			if(authstate == null) return;
		}
		ByteBuffer token = authstate.getNextToken(assembler.getAssembler());

		// A null token suppresses the whole header. The name, token and CRLF are written together
		// or not at all.
		if(token == null) return;

		assembler.getAssembler().write(authstate.getScheme().getRequestHeaderNameAndPrefix(_type));
		assembler.getAssembler().write(token);
		assembler.getAssembler().write(ByteUtils.CRLF);
	}
	@Override
	public String toString() {
		switch(_type) {
			case SERVER:
				return TextFactory.getText("Server_auth_header");
			case PROXY:
				return TextFactory.getText("Proxy_auth_header");
			default:
				return super.toString();
		}
	}
}
