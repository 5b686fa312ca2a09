package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * This class is only here to support older serialized files, like config
 * files. Once initialized the methods are not usable.
 * 
 * @deprecated Use {@link ProxyAddressFactoryFactory} to create
 *             {@link iProxyAddressFactory} objects.
 */
@Deprecated
public class ProxyAddressFactory implements iProxyAddressFactory, Serializable {
    
    /**
     * Deserialization does not run this constructor, so instances only come from old serialized
     * streams.
     */
    private ProxyAddressFactory() {
        //not allowed to instantiate this directly.
    }
    
    Object readResolve() throws ObjectStreamException {
        // Every stored instance is swapped on load for a factory built from the current network
        // settings, not from anything it held.
        return ProxyAddressFactoryFactory.create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
    }

    @Override
    public boolean useProxy() {
        // Never reached on a deserialized object, because readResolve replaces it; any direct use
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getProxyAddress(String host, String url) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getProxyAddressAndPort(String host, String url) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProxyPort(String host, String url) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public FixedIdentity getProxyCredentials() {
        throw new UnsupportedOperationException();
    }
    
    private static final long serialVersionUID = -3152097874436447611L;
}
