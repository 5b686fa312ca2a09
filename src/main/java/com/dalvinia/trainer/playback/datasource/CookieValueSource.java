/*
 * Supplies the value of the cookie with an exact byte name from the user's cookie jar, and reports
 * that cookie as a dependency.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Collection;
import java.util.Collections;

public class CookieValueSource
extends BaseVUDataSource
implements CookieSource
{
	public CookieValueSource(DataSourceInitializer init, String name)
	{
		// The name is converted to bytes with the platform default charset.
		this(init, name.getBytes());
	}
	
	public CookieValueSource(DataSourceInitializer init, byte[] name)
	{
		super(init);
		
		_cookie_name = name;
	}
	
	public String getCookieName()
	{
		// Decodes the stored name with the platform default charset.
		return new String(_cookie_name);
	}
	
	@Override
	public byte[] getDecodedValue(ContextualUserStateFacade state)
	throws OutOfDataError
	{
		@SuppressWarnings("deprecation")
		byte[] value =  state.dubiousGetBackingUserState().getCookieJar().peekValue(_cookie_name);
		// A missing cookie raises MissingCookieError carrying the name, rather than returning
		// null.
		if (value == null)
			throw new MissingCookieError(new String(_cookie_name));
		return value;
	}
	
	@Override
	public Collection<Cookie> getDependantCookies(CookieJar available)
	{
		// Returns an empty set or a single cookie, never more than one.
		Cookie cookie = available.findCookieByName(_cookie_name);
		if (cookie == null)
			return Collections.emptySet();
		
		return Collections.singleton(cookie);
	}

	@Override
	protected Object getFormatArgument()
	{
		return new String(_cookie_name);
	}
	
	   public String toString()
	    {
		   return TextFactory.getText("Cookie_X_value", new Object[]{getFormatArgument()});
	    }

	private final byte[] _cookie_name;
	private static final long serialVersionUID = -5443089350866033596L;
}
