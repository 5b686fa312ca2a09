package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Exception that is thrown if a dataset cookie dataset parameter is used and the cookie does not exist.
 *
 */
public class MissingCookieError extends OutOfDataError
{
    String _cookie_name;

    public MissingCookieError( String cookie_name )
    {
        // No message reaches Exception, so getMessage() is null. toString() gives the localized
        // text with the cookie name.
        super();
        _cookie_name = cookie_name;
    }

    public String toString()
    {
        return TextFactory.getText( "MissingCookieError", new Object[] { _cookie_name } );
    }

    private static final long serialVersionUID = -139002513956477056L;
}
