package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpConstants;

/** 
 * Find the host and port from the Host header value and locate the optional port.
 */
public class HostHeaderParser
{
    /**
     * Returns everything before the first ':' after any bracketed IPv6 address, the whole value
     * when there is no such ':', or "" for
     * null.
     */
    public static String getHost( String header_value )
    {
        if ( header_value == null )
            return "";
        
        int index = header_value.indexOf( ':', header_value.indexOf( ']' ) + 1 );
        if ( index == -1 )
            return header_value;
        else
            return header_value.substring( 0, index );
    }

    /**
     * For example, "host:8080" gives 8080. When there is no port ':', the port is not a number, or the
     * value is null, the scheme default is returned: 443 for SSL, otherwise 80.
     */
    public static int getPort( String header_value, boolean ssl )
    {
        try
        {
            int index = header_value.indexOf( ':', header_value.indexOf( ']' ) + 1 );
            if ( index == -1 )
            {
                if ( ssl )
                    return HttpConstants.DEFAULT_SSL_PORT;
                else
                    return HttpConstants.DEFAULT_PORT;
            }
            else
                return Integer.parseInt( header_value.substring( index + 1 ) );
        }
        catch ( Exception e )
        {
            if ( ssl )
                return HttpConstants.DEFAULT_SSL_PORT;
            else
                return HttpConstants.DEFAULT_PORT;
        }
    }
}
