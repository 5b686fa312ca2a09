/*
 * Like a fixed-name cookie source, but the cookie is picked by a regular expression over cookie
 * names. Value lookup and dependency reporting share findCookie, so both choose the same cookie
 * from a given jar.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

public class DynamicCookieValueSource
extends BaseVUDataSource
implements CookieSource
{
	public DynamicCookieValueSource(DataSourceInitializer init, Pattern name)
	{
		super(init);
		if (name == null)
			throw new NullPointerException("name");
		
		_cookie_name_match = name;
	}
	
	private Cookie findCookie(CookieJar cookies)
	{
		// Scans in jar order and returns the first cookie that has a value and whose whole name
		// matches; pattern "SESS.*" matches "SESSIONID" but not "MYSESSION".
		for (int c = 0; c < cookies.getTotalCookies(); c++) {
			Cookie cookie = cookies.getCookie(c);
			if (cookie.getValue() != null && _cookie_name_match.matcher(new String(cookie.getName())).matches())
				return cookie;
		}
		return null;
	}
	
	@Override
	public byte[] getDecodedValue(ContextualUserStateFacade state)
	throws OutOfDataError
	{
		@SuppressWarnings("deprecation")
		Cookie cookie = findCookie(state.dubiousGetBackingUserState().getCookieJar());
		if (cookie == null)
			throw new MissingCookieError(_cookie_name_match.pattern());
		return cookie.getValue();
	}
	
	@Override
	public Collection<Cookie> getDependantCookies(CookieJar available)
	{
		Cookie cookie = findCookie(available);
		if (cookie == null)
			return Collections.emptySet();
		
		return Collections.singleton(cookie);
	}

	@Override
	protected Object getFormatArgument()
	{
		// The format argument is the Pattern itself, used in the inherited description lookup.
		return _cookie_name_match;
	}

	private final Pattern _cookie_name_match;
	private static final long serialVersionUID = -2026817595007261337L;
}
