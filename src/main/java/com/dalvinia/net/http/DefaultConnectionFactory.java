package com.dalvinia.net.http;

/**
 * Creates stream-based connection objects when the network context calls
 * for stream connections; otherwise no connection is created.
 */
public class DefaultConnectionFactory implements HttpConnectionFactory
{
    /**
     * Always returns the same instance, created when the class is loaded.
     */
    public static HttpConnectionFactory getDefaultFactory()
    {
        return(FACTORY);
    }

    /**
     * Create an SslStreamConnection if the context uses stream connections,
     * otherwise return null.
     * @param address
     * @param port
     * @param context
     * @return HttpClientConnection
     */
    public HttpClientConnection createSslConnection(String address, int port, NetworkContext context)
    {
        // Callers must handle null, which is returned whenever the context does not use stream
        // connections.
        if (context.connectionsUseStream())
        {
            return(new SslStreamConnection(address, port));
        }
        return(null);
    }

    /**
     * Create a StreamConnection if the context uses stream connections,
     * otherwise return null.
     * @param address
     * @param port
     * @param context
     * @return HttpClientConnection
     */
    public HttpClientConnection createConnection(String address, int port, NetworkContext context)
    {
        // Same rule as createSslConnection: null unless the context uses stream connections.
        if(context.connectionsUseStream())
        {
            return(new StreamConnection(address, port));
        }
        return(null);
    }

    private static final HttpConnectionFactory FACTORY = new DefaultConnectionFactory();
}
