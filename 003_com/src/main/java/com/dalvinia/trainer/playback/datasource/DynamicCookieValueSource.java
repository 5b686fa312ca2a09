package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingCookieError;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * <P>Data source for extracting value of cookies where the cookie name may
 * be dynamically generated. However typically the test engineer knows the
 * static portion of the cookie name including the common prefix or suffix,
 * however the unique portion cannot be known in advance but matching cookies
 * may be retrieved using a regular expression where a wildcard is used to match
 * the variant portion.</P>
 * 
 */
public class DynamicCookieValueSource
	extends BaseVUDataSource
	implements CookieSource
{
	/**
	 * Creates a data source that will retrieve the value of the first cookie
	 * whose name matches a particular pattern, as cookies are retrieved from
	 * the cookie jar on the {@link UserState}.
	 * 
	 * @param name Cannot be null. Must be a valid regular expression pattern. If
	 * exactly one cookie will match this pattern use {@link CookieValueSource}
	 * instead. */
	public DynamicCookieValueSource(DataSourceInitializer tag,Pattern name)
	{
		super(tag);
		if (name == null)
			throw new NullPointerException("name");
		_cookie_name_match = name;
	}

	private Cookie findCookie(CookieJar jar)
	{
		// Scans in jar order and the first match wins, so with several matching cookies the result
		// depends on jar order.
		for (int pos = 0; pos < jar.getTotalCookies(); pos ++)
		{
			Cookie cookie = jar.getCookie(pos);
			// Cookies with a null value are skipped even when the name matches, so a later match
			// can still be found. matches() needs the whole name to match: "SESS.*" matches
			// "SESS12" but not "XSESS12". Names are decoded with the default charset.
			if (cookie.getValue() != null &&
				_cookie_name_match.matcher(new String(cookie.getName())).matches())
			{
				return cookie;
			}
		}
		return null;
	}

	/**
	 * @see CookieSource#getDecodedValue(UserState)
	 */
	@Override
	public byte[] getDecodedValue(UserState user)
		throws MissingCookieError
	{
		Cookie cookie = findCookie(user.getCookieJar());
		if (cookie == null)
			throw new MissingCookieError(_cookie_name_match.pattern());
		return cookie.getValue();
	}
	@Override
	public Collection<Cookie> getDependantCookies(CookieJar jar)
	{
		// Uses the same findCookie as getDecodedValue, keeping the two consistent as CookieSource
		// requires.
		Cookie cookie = findCookie(jar);
		if (cookie == null)
			return Collections.emptySet();
		return Collections.singleton(cookie);
	}
	@Override
	protected Object getFormatArgument()
	{
		return _cookie_name_match;
	}

	private final Pattern _cookie_name_match;
	private static final long serialVersionUID =  -2026817595007261337L;
}
