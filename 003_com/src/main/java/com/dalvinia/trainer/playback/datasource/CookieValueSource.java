/*
 * Supplies a playback value taken from a single cookie, found by exact name in the virtual user's
 * cookie jar. The name is held as bytes, and its String forms use the platform default charset.
 * getDecodedValue and getDependantCookies look up the same name, the first through peekValue and
 * the second through findCookieByName.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingCookieError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Collection;
import java.util.Collections;

public class CookieValueSource
	extends BaseVUDataSource
	implements CookieSource
{
	/**
	 * Creates a data source that will retrieve the value of a single named
	 * cookie.
	 * 
	 * @param cookie_name Cannot be null. 
	 */
	public CookieValueSource(
		DataSourceInitializer initializer,
		String cookie_name)
	{
		this(initializer,cookie_name.getBytes());
	}
	public CookieValueSource(
			DataSourceInitializer initializer,
			byte[] cookie_name)
	{
		super(initializer);
		_cookie_name = cookie_name;
	}
	public String getCookieName() { return new String(_cookie_name); }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getDecodedValue(UserState user)
		throws MissingCookieError
	{
		byte[] value = user.getCookieJar().peekValue(_cookie_name);
		// A missing cookie raises MissingCookieError carrying the cookie name instead of returning
		// null.
		if (value == null)
			throw new MissingCookieError(new String(_cookie_name));
		return value;
	}

	public Collection<Cookie> getDependantCookies(CookieJar jar)
	{
		Cookie cookie = jar.findCookieByName(_cookie_name);
		// Returns an empty set rather than null when the jar lacks the cookie.
		if (cookie == null)
			return Collections.emptySet();
		return Collections.singleton(cookie);
	}

	protected Object getFormatArgument() { return new String(_cookie_name); }
	public String toString()
	{
		return TextFactory.getText("Cookie_X_value",getFormatArgument());
	}

	private final byte[] _cookie_name;
	private static final long serialVersionUID = -5443089350866033596L;
}
