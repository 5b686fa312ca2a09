package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.util.ArrayList;

/**
 * Proxy address factory that bypasses the proxy for hosts on an ignore list,
 * matched either exactly or by host suffix, and otherwise delegates to a sub factory.
 */

public class IgnoreListProxyCalculator implements iProxyIgnoreCalculator, 
	iProxyAddressFactory, java.io.Serializable
{
	private ArrayList _list = null;
	private iProxyAddressFactory _sub_factory;
	
	//match the whole host? or end of host items
	private boolean _exact_match;
	
	/**
	 * exact_match true compares whole hostnames; false matches any hostname ending with an entry.
	 */
	public IgnoreListProxyCalculator(ArrayList ignore_list ,boolean exact_match)
	{
		_list = ignore_list;
		_exact_match = exact_match;
	}
	
	/**
	 * set the sub factory that will be used when calculating the proxy addresses
	 */
	public void setSubFactory(iProxyAddressFactory factory)
	{
		_sub_factory = factory;
	}
	
	/**
	 * Checks to see if the hostname should be ignored
	 */
	public boolean ignore(String hostname)
	{
		if ( hostname == null) return false;
		// A null list ignores nothing, so every host goes to the sub factory.
		if ( _list == null ) return false; 
		
		for(int i=0;i<_list.size();i++)
		{
			// Every list entry must be a String, or the cast throws ClassCastException.
			String ignore = (String)_list.get(i);
			if ( _exact_match )
			{
				if (hostname.compareTo(ignore) == 0) return true;
			}
			else if ( hostname.endsWith(ignore))
			{
				return true;
			}
		}
		
		return false;
	}
	

	//***************************************************
	//java.io.Serializable
	//************************************************
	static final long serialVersionUID = 8818306453451119963L;
	
	/**
	 * get the proxy address to be used to fetch the specified url
	 */
	public String getProxyAddress(String hostname,String url) throws Exception
	{
		// A null address means connect directly. For hosts that are not ignored, setSubFactory
		// must already have been called.
		if ( ignore(hostname) ) return null;
		return _sub_factory.getProxyAddress(hostname, url);
	}
	
	/**
	 * get the proxy address to be used to fetch the specified url. returned value is 
	 * a combination of address and port (ip:port)
	 */
	public String getProxyAddressAndPort(String host, String url)
		throws Exception
	{
		if ( ignore(host) ) return null;
		return _sub_factory.getProxyAddressAndPort(host,url);
	}
	
	/**
	 * get the proxy port to be used to fetch the specified url
	 */
	public int getProxyPort(String hostname,String url) throws Exception
	{
		// -1 is the port reported for a bypassed host.
		if ( ignore(hostname) ) return -1;
		return _sub_factory.getProxyPort(hostname, url);
	}
	
	/**
	 * Indicates if the existing settings require a proxy
	 */
	public boolean useProxy()
	{
		//sub factory might not be there yet
		if ( _sub_factory == null ) return false;
		
		// True once a sub factory is set, even though single hosts may still bypass it.
		return true;
	}
	
	/**
	 * get the username/password to use for proxy authentication (if any)
	 */
	public FixedIdentity getProxyCredentials()
	{
		if ( _sub_factory == null ) return null;
		
		return _sub_factory.getProxyCredentials();
	}
	
	
	/**
	 * Indicates whether some other object is "equal to" this one.
	 * 
		 * @param obj the reference object with which to compare.
		 * 
		 * @return     <code>true</code> if this object is the same as the obj
		 *             argument; <code>false</code> otherwise.
		 * 
		 * @see        #hashCode()
	 */
	public boolean equals(Object obj)
	{
	   if( obj == this ) 
	   	  return true;
		  
	   if( ! (obj instanceof IgnoreListProxyCalculator ) ) 
	   	  return false;
		  
	   IgnoreListProxyCalculator calc = (IgnoreListProxyCalculator)obj;
	   // _exact_match takes part in equality, so the same list in the two match modes gives
	   // unequal calculators.
	   return (Utils.equal(this._sub_factory, calc._sub_factory ) 
            && this._exact_match == calc._exact_match
	   	    && Utils.collectivelyEqual(this._list,calc._list) )? true: false; 
	   
	}
	
	
	public int hashCode()
	{
	   // _exact_match is left out of the hash. This keeps equal objects hashing equal; calculators
	   // that differ only by mode share a hash.
	   return this.getClass().hashCode()
             ^ Utils.lookupHash(this._sub_factory)
             ^ Utils.generateHash(this._list);
	}
}
