package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** A proxy calculator determines whether or not the controller should use an proxy.
 * <p>
 * Only kept so that serialized instances can be read; every deserialized instance is replaced
 * by a calculator for the default configuration.
 */
@Deprecated
public class ProxyAddressFactory implements iProxyAddressFactory, Serializable
{
	/**
	 * With the constructor private, the only instances come from deserialization, and readResolve
	 * replaces each of them.
	 */
	private ProxyAddressFactory()	{}     //	hide constructor
	
    /** When deserializing, replace this serial stub with a calculator built
     * from the default proxy configuration.
     * 
     * @return                               calculator for the default configuration
     * @throws ObjectStreamException
     */
	Object readResolve()
	throws ObjectStreamException
	{
		// Any stored state is discarded. The result follows whatever the manager's default is at
		// read time, and this may trigger the manager's own load from disk.
		return ProxyAddressFactoryFactory.create(ProxyConfigurationManager.getInstance().getDefaultConfiguration());
	}

    /** Determine if a proxy setting should be used by the controller.
     * @return boolean                      true if traffic to external resources should be done via proxy
     */
	public boolean useProxy()
	{
		// This and the methods below are unreachable in normal use, because no live instance
		// survives deserialization.
		throw new UnsupportedOperationException();
	}
    
    /** Get the IP address of the proxy relevant for use with this
     * URI and destination.
     * 
     *
     * @param uri           local URI of the web server in use (url for relative link resolution)
     * @param host          host name to use if the uri does not yield a host name
     * 
     * @return proxy address
     */
	public String getProxyAddress(String uri, String host)
    throws Exception
    {
		throw new UnsupportedOperationException();
    }

    /** Get the IP address and port number of the proxy relevant for use with this
     * URI and destination.
     * 
     *
     * @param uri           local URI of the web server in use (url for relative link resolution)
     * @param host          host name to use if the uri does not yield a host name
     * 
     * @return proxy address and port in ip:port format
     */
    public String getProxyAddressAndPort(String uri, String host)
    throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /** Get the port number of the proxy relevant for use with this
     * URI and destination.
     * 
     *
     * @param uri           local URI of the web server in use (url for relative link resolution)
     * @param host          host name to use if the uri does not yield a host name
     * 
     * @return proxy port
     */
    public int getProxyPort(String uri, String host)
    throws Exception
    {
        throw new UnsupportedOperationException();
    }
    
    
    /** Get the credentials that the proxy recognizes
     * 
     * @return credentials object holding username password settings
     */
    public FixedIdentity getProxyCredentials()
    {
        throw new UnsupportedOperationException();
    }
	
	/**
	 * Must keep this value so that old streams still resolve to this class.
	 */
	private static final long serialVersionUID = -3152097874436447611L;
	
}
