package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

  /**  
  * if on the ignore list, then go directly, no proxy<br>
  */
  public class MozillaIgnoreListProxyCalculator implements iProxyIgnoreCalculator, iProxyAddressFactory, Serializable
  {
    
    /**
     * Create an ignore list proxy calculator from a list of hosts that should be ignored.<br>
     * This is thread safe once initialized with the ignore list
     * @param listIgnore the list of host that should be ignored - used a direct connection
     */
    public MozillaIgnoreListProxyCalculator (ArrayList listIgnore)
    {
      // The list is kept as passed, not copied, so later changes by the caller affect matching.
      // Entries must be Strings.
      _list = listIgnore;
    }
    
    /**
     * set the sub factory
     * @param sub_factory the sub factory - the default factory anyway
     */
    public void setSubFactory (iProxyAddressFactory sub_factory)
    {
      // Until this is set, useProxy returns false and getProxyCredentials returns null.
      this._sub_factory = sub_factory;
    }
    
    /**
     * returns true if this host should be ignored - use a direct connection - 
     * don't use the proxy<br>
     * A host is ignored if it ends with any entry of the list
     * @param strHost the host to check without any port numbers
     * @return if the host should be ignored
     */
    public boolean ignore (String strHost)
    {
      // A null host or a null list never counts as ignored, so the sub factory decides.
      if (strHost == null)
      {
        return false;
      }
      if (_list == null)
      {
        return false;
      }
      
      // This is a plain, case-sensitive suffix match and the first match wins. The entry
      // "corp.lan" matches "db.corp.lan" and "mycorp.lan" but not "DB.CORP.LAN". A non-String
      // entry throws ClassCastException.
      for (int i = 0; i < _list.size(); i++)
      {
        String strPart = (String) _list.get (i);
        if (strHost.endsWith (strPart))
        {  
          return true;
        }
      }  
      return false;
    }
    
    /**
     * Return the proxy name for the given host, null if the host is in the allowed list<br>
     * This is thread safe
     * @param host the host to check for the proxy name
     * @param url the url to check for the proxy name
     * @return the proxy name for the given host (without the port)
     * @throws Exception 
     */
    public String getProxyAddress (String host, String url)
      throws Exception
    {
      if (ignore (host))
      {
        return null;
      }
      return _sub_factory.getProxyAddress (host, url);
    }
    
    /**
     * Return the proxy name and port for the given host, null if the host is in the allowed list<br>
     * This is thread safe
     * @param host the host to check for the proxy name
     * @param url the url to check for the proxy name
     * @return the proxy name for the given host (with the port)
     * @throws Exception 
     */
    public String getProxyAddressAndPort (String host, String url)
      throws Exception
    {
      if (ignore (host))
      {
        return null;
      }
      return _sub_factory.getProxyAddressAndPort (host, url);
    }
    
    /**
     * find the poxy's port (if any)<br>
     * This is thread safe
     * @return -1 if no port
     */
    public int getProxyPort (String host, String url)
      throws Exception
    {
      if (ignore (host))
      {
        return -1;
      }
      return _sub_factory.getProxyPort (host, url);
    }


    /**
     * Get the proxy's credentials for this object.
     * @return a userid and password if the proxy has authentication enabled or null if no authentication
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
     * This is true whenever a sub factory is set. Unlike IgnoredFilterAdapter, it does not ask the
     * sub factory's own useProxy.
     */
    public boolean useProxy()
    {
      if (_sub_factory == null)
      {  
        return false;
      }
      return true;
    }
    
    /**
     * Are these the same calculator the same list and sub-calculator
     * @param o the object to compare to
     * @return are these equal
     */
    public boolean equals (Object o)
    {
      if (o == this)
      {  
        return true;
      }
      if ((o instanceof MozillaIgnoreListProxyCalculator) == false)
      {
        return false;
      }
      MozillaIgnoreListProxyCalculator ilpc = (MozillaIgnoreListProxyCalculator )o; 
      // Equality and hashCode both use exactly the sub factory and the list. Keep them in step if
      // fields are added.
      return (Utils.equal (_sub_factory, ilpc._sub_factory) && Utils.collectivelyEqual (_list, ilpc._list));
    }
    
    /**
     * Return a hashCode for this object
     * @return the hashCode for this object - if equal
     */
    public int hashCode()
    {
      return (getClass().hashCode() ^ Utils.lookupHash (_sub_factory) ^ Utils.generateHash (_list) );  
    }
    
    private ArrayList _list = null;
    private iProxyAddressFactory _sub_factory = null;
    
    static final long serialVersionUID = 2628688930098300549L;
    
  }
