/*
 * Builds Basic credentials from an identity. At construction the username source, a fixed ':' and
 * the password source are joined into one concatenated data source. Each getNextToken call
 * assembles that source's current value through the given assembler and Base64-encodes it. The
 * authenticator serves as its own token provider and factory, so it holds no per-interceptor
 * state.
 */
package com.dalvinia.net.http.auth.basic;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;

import java.nio.ByteBuffer;

/**
 * BasicAuthenticator implements the Basic, unencrypted authentication scheme
 */
public class BasicAuthenticator extends AuthenticationStateFactory implements AuthenticationTokenProvider {

    /**
     * Both the username and password sources must be present. If either is missing, the
     * constructor throws OutOfDataError naming that field before anything is built.
     */
    BasicAuthenticator(HttpAuthenticationScheme scheme, Identity identity) throws OutOfDataError {
        super(scheme, identity);
        final DataSourceInitializer init_context = DataSourceInitializer
                .createNewContext(AutomatedDataSourceAuthor.Authenticator);
        final DataSource username_source = identity.getUsernameSource();
        if (username_source == null) {
            throw new OutOfDataError(TextFactory.getText("Username"));
        }
        final DataSource password_source = identity.getPasswordSource();
        if (password_source == null) {
            throw new OutOfDataError(TextFactory.getText("Password"));
        }
        // With a username "user" and password "pass", this assembles to "user:pass".
        _decoded_credentials = new ConcatenatingDataSource(init_context, username_source, USERNAME_PASSWORD_SEPARATOR,
                password_source);
    }

    @Override
    public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor) {
        return this;
    }

    @Override
    public AuthenticationStateFactory getFactory() {
        return this;
    }

    @Override
    public ByteBuffer getNextToken(DataSourceAssembler dsa) throws OutOfDataError {
        // The credentials are re-assembled on every call, so changing username or password sources
        // are resolved per token; "user:pass" encodes to "dXNlcjpwYXNz".
        return ConversionOfBaseEncoder.BASE64.encode(dsa.getValue(_decoded_credentials));
    }

    /**
     * Means of concatenating the decoded username and password
     */
    private static final ConstantDataSource USERNAME_PASSWORD_SEPARATOR = new ByteArrayDataSource(DataSourceInitializer
            .createNewContext(AutomatedDataSourceAuthor.Authenticator), new byte[] { ':' });

    /** Composite string - username:password - that is Base64-encoded */
    private final DataSource _decoded_credentials;
}
