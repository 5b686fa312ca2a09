package com.dalvinia.net;

import com.dalvinia.net.hostname.HostnameResolver;

/**
 * A proxy connection end point adds a proxy route (or end point) to a basic end point.<p>
 *
 * This is an implementation of the Decorator design pattern to decorate an end point with a
 * proxy.
 * 
 * @see ConnectionEndPoint
 * @see HostnameResolver
 */
public class ProxyConnectionEndPoint extends ConnectionEndPoint {

    /*****************************************************************************************
     *   C L A S S    F I E L D S
     ****************************************************************************************/
    
    private final ConnectionEndPoint _proxy_end_point;
    
    
    /*****************************************************************************************
     *   C O N S T R U C T O R S
     ****************************************************************************************/
    
    /**
     * Constructor.  This constructor must have both the hostname and the proxy route because
     * both form the equals/hashcode/toString of the object.
     * 
     * @param hostname <code>String</code>
     * @param proxyroute <code>ConnectionEndPoint</code> containing proxy information.
     * @throws NullPointerException if the proxy route is null.
     */
    public ProxyConnectionEndPoint(String hostname, ConnectionEndPoint proxyroute) {
        super(hostname);
        // Checked after super because the proxy route takes part in equals, hashCode and toString
        // and may never be null.
        if (proxyroute == null) throw new NullPointerException("proxy route");
        _proxy_end_point = proxyroute;
    }
    
    
    /*****************************************************************************************
     *   I N S T A N C E   M E T H O D S
     ****************************************************************************************/
    
    /**
     * Gets the end point of the proxy.
     * 
     * @return <code>ConnectionEndPoint</code> of the proxy.  This will never be null.
     */
    public ConnectionEndPoint getProxyEndPoint() {
        return (_proxy_end_point);
    }
    
    /**
     * Overridden to resolve the proxy end point's hostname.
     * 
     * @return <code>HostnameResolver</code>.
     */
    @Override
    public HostnameResolver createDirectResolver() {
        // Connections go to the proxy, so its host is the one resolved, not this end point's
        // hostname.
        return (_proxy_end_point.createDirectResolver());
    }
    
    /**
     * Overridden to also check for equality of the proxy end points.
     * 
     * @param obj <code>Object</code> to compare to for equality.
     * @return <code>boolean</code>.
     */
    @Override
    public boolean equals(Object obj) {
        // The cast assumes super.equals returns true only for another ProxyConnectionEndPoint.
        // Otherwise it throws ClassCastException.
        if (super.equals(obj) == false) return (false);
        return (_proxy_end_point.equals(((ProxyConnectionEndPoint)obj)._proxy_end_point));
    }
    
    /**
     * Overridden to also consider the proxy end point when generating the hashcode.
     * 
     * @return <code>int</code>.
     */
    @Override
    public int hashCode() {
        // Mixes in the proxy hash so that end points equal under equals, which also compares the
        // proxy, also hash equally.
        return (super.hashCode() ^ _proxy_end_point.hashCode());
    }
    
    /**
     * Overridden to indicate that this is being accessed through a proxy.
     * 
     * @return <code>String</code>
     */
    @Override
    public String toString() {
        // Example: "host (through proxy " + the proxy's toString + ")".
        return (getHostname() + " (through proxy " + _proxy_end_point + ')');
    }

}
