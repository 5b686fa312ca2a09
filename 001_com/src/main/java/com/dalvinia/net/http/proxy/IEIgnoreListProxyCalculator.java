package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Bypasses the proxy for hosts that exactly match an entry of the ignore list and hands every
 * other host to the sub factory.
 */
public class IEIgnoreListProxyCalculator 
	implements Serializable, iProxyIgnoreCalculator, iProxyAddressFactory
{
	private ArrayList _list = null;
	private iProxyAddressFactory _sub_factory;
	
	public IEIgnoreListProxyCalculator(ArrayList ignore_list)
	{
		_list = ignore_list;
	}
	
	/**
	 * set the sub factory that will be used when calculating the proxy addresses
	 */
	public void setSubFactory(iProxyAddressFactory factory)
	{
		_sub_factory = factory;
	}

	
	/**
	 * @see com.dalvinia.net.http.proxy.iProxyIgnoreCalculator#ignore(String)
	 */
	public boolean ignore(String hostname)
	{
		if ( hostname == null) return false;

		if ( _list == null ) return false; 
		
		for(int i=0;i<_list.size();i++)
		{
			// The match is exact and case-sensitive, so "Intranet" does not match "intranet".
			// Every list entry must be a String, or the cast throws ClassCastException.
			if ( hostname.compareTo((String)_list.get(i)) == 0) return true;
		}
		
		return false;
	}
	

	//***************************************************
	//java.io.Serializable
	//************************************************
	static final long serialVersionUID = -1889603319583407479L;
	
	/**
	 * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyAddress(String, String)
	 */
	public String getProxyAddress(String hostname,String url) throws Exception
	{
		// A null address means connect directly. For hosts that are not ignored, setSubFactory
		// must already have been called.
		if ( ignore(hostname) ) return null;
		return _sub_factory.getProxyAddress(hostname, url);
	}
	
	/**
	 * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyAddressAndPort(String, String)
	 */
	public String getProxyAddressAndPort(String host, String url)
		throws Exception
	{
		if ( ignore(host) ) return null;
		return _sub_factory.getProxyAddressAndPort(host,url);
	}
	
	/**
	 * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyPort(String, String)
	 */
	public int getProxyPort(String hostname,String url) throws Exception
	{
		// -1 is the port reported for a bypassed host.
		if ( ignore(hostname) ) return -1;
		return _sub_factory.getProxyPort(hostname, url);
	}
	
	/**
	 * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#useProxy()
	 */
	public boolean useProxy()
	{
		//sub factory might not be there yet
		if ( _sub_factory == null ) return false;
		
		// Returns true once a sub factory is set, even though single hosts may still bypass it.
		return true;
	}

	/**
	 * @see com.dalvinia.net.http.proxy.iProxyAddressFactory#getProxyCredentials()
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
		  
	   if( ! (obj instanceof IEIgnoreListProxyCalculator ) ) 
	   	  return false;
		  
	   IEIgnoreListProxyCalculator calc = (IEIgnoreListProxyCalculator)obj;
	   // The lists are compared through Utils.collectivelyEqual, not by reference.
	   return (Utils.equal(this._sub_factory, calc._sub_factory ) && Utils.collectivelyEqual(this._list,calc._list) )? true: false; 
	   
	}
	
	
	public int hashCode()
	{
	   // Class hash XOR list hash XOR sub factory hash. A null field is skipped, so it adds
	   // nothing.
	   int hash = this.getClass().hashCode();
	   if( this._list != null ) hash ^= _list.hashCode();
	   if( this._sub_factory != null) hash ^= _sub_factory.hashCode();
	   return hash;
	}
}
