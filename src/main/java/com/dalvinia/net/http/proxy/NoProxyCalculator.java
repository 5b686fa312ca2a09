package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.Serializable;

/**
 * A class that always returns "null" for all proxy querys
 * This is thread safe
 */
public class NoProxyCalculator implements iProxyAddressFactory, Serializable {

    /**
     * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyAddress(java.lang.String, java.lang.String)
     * @return always null
     */
    public String getProxyAddress(String host, String url) throws Exception {
        // Null from every lookup means connect directly, the same value the ignore calculators
        // return for ignored hosts.
        return null;
    }

    /**
     * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyAddressAndPort(java.lang.String, java.lang.String)
     * @return always null
     */
    public String getProxyAddressAndPort(String host, String url) throws Exception {
        return null;
    }

    /**
     * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyPort(java.lang.String, java.lang.String)
     * @return always -1 the port if it isn't set and there isn't a default port number <br>
     */
    public int getProxyPort(String host, String url) throws Exception {
        return -1;
    }

    /**
     * Always return false - not using a proxy
     */
    public boolean useProxy() {
        return false;
    }

    /**
     * return true is this passed in object is the same
     * class as this object
     *
     * @param o the object to compare to
     */
    public boolean equals(Object o) {
        // Every instance equals every other, since there is no state. Subclasses are accepted too.
        return (o instanceof NoProxyCalculator);
    }

    /**
     * Return a hash code for this object
     */
    public int hashCode() {
        //just make something up
        return (getClass().hashCode() ^ 0xA35E79F6);
    }

    /**
     * This returns nothing - the "no"-proxy has no authentication requirements
     */
    public FixedIdentity getProxyCredentials() {
        // Null means no authentication, matching the other factories when they have no sub
        // factory.
        return null;
    }

    private static final long serialVersionUID = -4040677067235362314L;
}
