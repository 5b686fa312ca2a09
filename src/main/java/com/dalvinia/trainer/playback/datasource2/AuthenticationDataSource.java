/*
 * Writes an HTTP authentication request header for proxy or server authentication. The token comes
 * from the given token provider, or from the connection's own authentication state when no
 * provider was given. Each write asks for the next token; if one exists it emits the scheme's
 * header name and prefix, then the token, then CRLF, and otherwise it writes nothing.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.nio.ByteBuffer;

public class AuthenticationDataSource extends AbstractDataSource<Http>
{
    private final HttpAuthenticationType _type;
    /**
     * This field is transient, so a deserialized instance has a null provider and always falls
     * back to the connection's state.
     */
    private final transient AuthenticationTokenProvider _token_provider;
    private static final long serialVersionUID = 3100662404307509285L;

    public AuthenticationDataSource(DataSourceInitializer init, HttpAuthenticationType type)
    {
        this(init, type, null);
    }

    public AuthenticationDataSource(DataSourceInitializer init, HttpAuthenticationType type, AuthenticationTokenProvider provider)
    {
        super(init);
        if (type == null) throw new NullPointerException("type");
        _type = type;
        _token_provider = provider;
    }

    /**
     * Keeps the metadata and type of copy but swaps in a different provider, which may be null.
     */
    public AuthenticationDataSource(AuthenticationDataSource copy, AuthenticationTokenProvider provider)
    {
        super(copy);
        _type = copy._type;
        _token_provider = provider;
    }

    public HttpAuthenticationType getAuthenticationType()
    {
        return _type;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError
    {
        AuthenticationTokenProvider authstate = _token_provider;

        if (authstate == null) {
            authstate = assembler.getAssembler().getConnectionAuthenticationState(_type);
            // With no authentication state for this type, no header is written.
            if (authstate == null) return;
        }

        ByteBuffer token = authstate.getNextToken(assembler.getAssembler());

        if (token == null) return;
        assembler.getAssembler().write(authstate.getScheme().getRequestHeaderNameAndPrefix(_type));
        assembler.getAssembler().write(token);
        assembler.getAssembler().write(ByteUtils.CRLF);
    }

    @Override
    public String toString()
    {
        switch (_type) {
            case PROXY:
                return TextFactory.getText("Proxy_auth_header");
            case SERVER:
                return TextFactory.getText("Server_auth_header");
            default:
                return super.toString();
        }
    }
}
