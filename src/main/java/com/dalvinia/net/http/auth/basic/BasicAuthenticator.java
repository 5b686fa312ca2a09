/*
 * Builds Basic credentials from an identity's username and password sources. The constructor
 * chains them with a colon into one concatenated source. Each call to getNextToken asks the
 * assembler for that source's value and base64-encodes it, giving "user:pass" in encoded form. The
 * same object acts as factory and token provider for every interceptor, so it holds no handshake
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

public class BasicAuthenticator extends AuthenticationStateFactory implements AuthenticationTokenProvider
{
	private final DataSource _decoded_credentials;
	
	BasicAuthenticator(HttpAuthenticationScheme scheme, Identity id) throws OutOfDataError
	{
		super(scheme, id);
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
		DataSource username = id.getUsernameSource();
		// A missing source fails here, at construction, with the localised field name, not later
		// when a token is requested.
		if(username == null)
			throw new OutOfDataError(TextFactory.getText("Username"));
		DataSource password = id.getPasswordSource();
		if(password == null)
			throw new OutOfDataError(TextFactory.getText("Password"));
		// The order of username, separator and password gives the "user:password" layout that the
		// scheme splits at the first colon.
		_decoded_credentials = new ConcatenatingDataSource<>(dsinit, username, USERNAME_PASSWORD_SEPARATOR, password);
	}

	@Override
	public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor)
	{
		return this;
	}

	@Override
	public AuthenticationStateFactory getFactory()
	{
		return this;
	}

	@Override
	public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError
	{
		return ConversionOfBaseEncoder.BASE64.encode(DataSourceAssembler.getValue(assembler, _decoded_credentials));
	}

	/**
	 * A single shared colon byte, used by every instance.
	 */
	private static final ConstantDataSource USERNAME_PASSWORD_SEPARATOR = new ByteArrayDataSource<>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator), new byte[] {':'});
}
