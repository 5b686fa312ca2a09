package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Missing Cookie Error
 *
 * @see OutOfDataError
 */
public class MissingCookieError
extends OutOfDataError
{
	String _cookie_name;
	/**
	 * @param cookie_name
	 * Name of Cookie that does not have corresponding data in Repository
	 */
	public MissingCookieError(String cookie_name)
	{
		// The name is only used in the message. OutOfDataError's fields stay unset.
		_cookie_name = cookie_name;
	}

	public String toString()
	{
		return TextFactory.getText("MissingCookieError", _cookie_name);
	}

	private static final long serialVersionUID = -139002513956477056L;
}
