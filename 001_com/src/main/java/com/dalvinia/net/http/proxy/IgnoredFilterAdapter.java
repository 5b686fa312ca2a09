package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;

/**  
  * Use the given filter to decide if the proxy should be used.  This "filter" should be applied at the lowest level and just
  * return true for any url that should be ignored.<br>
  * Immutable
  */
public class IgnoredFilterAdapter implements iProxyAddressFactory, iProxyIgnoreCalculator, Serializable
{
   /**
     * Use the given filter to decide if the proxy should be used.  If the filter class returns false, then
     * go the proxy calculator for the url, else return null<br>
     * This is thread safe once initialized with the ignore filter
     * @param iptfIgnoreFilter the filter to decide if we ignore the url host
     * @param ipcProxyCalculator the proxy address calculator to use for the url 
     */
    public IgnoredFilterAdapter (iProxyIgnoreCalculator iptfIgnoreFilter, iProxyAddressFactory ipcProxyCalculator)
    {
      // The filter is always consulted before the factory. The factory may be null: useProxy,
      // getProxyCredentials and hashCode allow for that.
      _sub_factory = ipcProxyCalculator;
      _sub_ignore_filter = iptfIgnoreFilter;
    }
    
    /**
     * Return the proxy name for the given host (HTTP version), null if the host is in the allowed list<br>
     * This is thread safe
     * @param strHost the host to test the proxy name for
     * @param strURL the url to check... this maybe needed for more complex proxy calculations - i.e. autoproxy
     * @return the proxy name for the given host (without the port) HTTP version
     * @throws Exception. 
     */
    public String getProxyAddress (String strHost, String strURL)
      throws Exception
    {
      // An ignored host returns null, meaning a direct connection, and the sub factory is never
      // asked.
      if (ignore (strHost))
      {
        return null; 
      }
      return _sub_factory.getProxyAddress (strHost, strURL);
    }
    
    /**
     * Return the proxy name and port for the given host (HTTP version), null if the host is in the allowed list<br>
     * This is thread safe
     * @param strHost the host to test the proxy name for
     * @param strURL the url to check... this maybe needed for more complex proxy calculations - i.e. autoproxy
     * @return the proxy name for the given host (with the port) HTTP version
     * @throws Exception. 
     */
    public String getProxyAddressAndPort (String strHost, String strURL)
      throws Exception
    {
      if (ignore (strHost))
      {
        return null; 
      }
      return _sub_factory.getProxyAddressAndPort (strHost, strURL);
    }
    

    /**
     * find the poxy's port (if any)<br>
     * This is thread safe
     * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyPort(java.lang.String, java.lang.String)
     * @return -1 if no port or a port
     */
    public int getProxyPort(String strHost, String strURL)
      throws Exception
    {
      if (ignore (strHost))
      {
        // -1 is the same no-port value NoProxyCalculator gives, so an ignored host looks like
        // having no proxy.
        return -1; 
      }
      return _sub_factory.getProxyPort (strHost, strURL);
    }

    /**
     * Returns true if this object can actually return a valid proxy
     * @return is there a proxy 
     */
    public boolean useProxy()
    {
      // The filter plays no part here, so this can be true even when the filter ignores every
      // host.
      if (_sub_factory != null)
      {
        return _sub_factory.useProxy();
      }
      return false;
    }

    /**
     * returns true if this host should be ignored - use a direct connection - 
     * don't use the proxy
     * @param strHost the host to check without any port numbers
     * @return if the host should be ignored
     */
    public boolean ignore (String strHost)
    {
      // Forwarding lets this adapter stand in wherever an ignore calculator is expected, giving
      // the same answer as the filter it wraps.
      return _sub_ignore_filter.ignore (strHost);
    }


    /**
     * Get the proxy's credentials for this object.
     * @return a userid and password if the proxy has authentication enabled 
     * or null if no authentication
     */
    public FixedIdentity getProxyCredentials()
    {
    	if (_sub_factory == null)
      {
    		return null;
    	}
    	return _sub_factory.getProxyCredentials();
    }
   
    /**
     * Are these the same filter and sub-calculator
     * @param o the object to compare to
     * @return are these equal
     */
    public boolean equals (Object o)
    {
      if (o == this )
      {
        return true;
      }
      if ((o instanceof IgnoredFilterAdapter) == false)
      {
        return false;
      }
      IgnoredFilterAdapter ifacf = (IgnoredFilterAdapter) o;
      // Two adapters are equal only when both the filter and the factory match.
      return (Utils.equal (_sub_factory, ifacf._sub_factory) && Utils.equal (_sub_ignore_filter, ifacf._sub_ignore_filter));
    }
    
    /**
     * Return a hashCode for this object - this will be the same if they are equal
     * @return the hashCode 
     */
    public int hashCode()
    {
      // Uses the same two fields as equals, so equal adapters hash equal. A null factory leaves
      // only the class and filter hashes.
      int base = (getClass().hashCode() ^ _sub_ignore_filter.hashCode()); 
      if (_sub_factory != null)
      {
        base = (base ^ _sub_factory.hashCode());
      }
      return base;
    }
    
    
    //*************************************************************************
    // private instance data
      //*************************************************************************
      private final iProxyAddressFactory _sub_factory;
      private final iProxyIgnoreCalculator _sub_ignore_filter;

      /**
       * Fixed so that serialized adapters stay readable; changing it makes older streams fail to
       * load.
       */
      static final long serialVersionUID = -7223596043604177930L;


}
