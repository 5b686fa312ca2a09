package com.dalvinia.net.http;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HttpRequestMethod
{
    public String getName()
    {
        return _name;
    }

    /**
     * Returns the internal array; callers must not modify it.
     */
    public byte[] getBytes()
    {
        return _bytes;
    }

    public String toString()
    {
        return _name;
    }

    public static List<HttpRequestMethod> getStandardMethods()
    {
        return VALUES;
    }

    @Deprecated
    public static List<HttpRequestMethod> getMethods()
    {
        return VALUES;
    }

    /**
     * Equality uses the name only, so a custom method named "GET" equals GET.
     */
    public boolean equals( Object obj )
    {
        if ( this == obj ) return true;
        if ( !(obj instanceof HttpRequestMethod) ) return false;
        if ( _name.equals( ((HttpRequestMethod) obj)._name ) )
            return true;
        else
            return false;
    }

    public int hashCode()
    {
        // All instances share one class name, so equal names always give equal hashes.
        return _name.hashCode() ^ getClass().getName().hashCode();
    }

    private HttpRequestMethod( String name )
    {
        _name = name;
        _bytes = _name.getBytes();
    }

    private HttpRequestMethod() {}

    /**
     * Create a HttpRequestMethod to correspond to the given
     * method bytes. The byte data is copied.
     */
    public static HttpRequestMethod newCustomMethod( final byte[] bytestring )
    {
        HttpRequestMethod result = new HttpRequestMethod();
        result._name = new String( bytestring );
        result._bytes = bytestring.clone();
        return result;
    }


    /** The HTTP GET method. */
    public final static HttpRequestMethod GET = new HttpRequestMethod( "GET" );


    /** The HTTP POST method. */
    public final static HttpRequestMethod POST = new HttpRequestMethod( "POST" );

    public final static HttpRequestMethod PATCH = new HttpRequestMethod( "PATCH" );


    /** The HTTP PUT method. */
    public final static HttpRequestMethod PUT = new HttpRequestMethod( "PUT" );


    /** The HTTP HEAD method. */
    public final static HttpRequestMethod HEAD = new HttpRequestMethod( "HEAD" );


    /** The HTTP DELETE method. */
    public final static HttpRequestMethod DELETE = new HttpRequestMethod( "DELETE" );


    /** The HTTP OPTIONS method. */
    public final static HttpRequestMethod OPTIONS = new HttpRequestMethod( "OPTIONS" );


    /** The HTTP TRACE method. */
    public final static HttpRequestMethod TRACE = new HttpRequestMethod( "TRACE" );


    /** The HTTP CONNECT method. */
    public final static HttpRequestMethod CONNECT = new HttpRequestMethod( "CONNECT" );

    private final static HttpRequestMethod EMPTY = new HttpRequestMethod( "" );


    /** The standard methods, used to build the VALUES list. */
    private final static HttpRequestMethod METHODS[] =
        {
            GET, POST, PUT, HEAD, DELETE, OPTIONS, TRACE, CONNECT
        };

    /** The immutable list of the standard methods. */
    private final static List<HttpRequestMethod> VALUES =
            Collections.unmodifiableList( Arrays.asList( HttpRequestMethod.METHODS ));


    /** The method name. */
    private String _name;

    private byte[] _bytes;
    
}
