package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This proxy calculator checks a list of strings.  Any entry that exactly matches
 * a requested address, will be analyzed to not use the proxy.
 * <p/>
 * This class is not using regular expressions.
 */
public class IEIgnoreListProxyCalculator implements Serializable, iProxyIgnoreCalculator, iProxyAddressFactory
{ static final long serialVersionUID = -1889603319583407479L;

	/**
	 * The list is kept by reference, so later changes to it affect ignore(). Entries must be
	 * Strings or the cast in ignore() throws.
	 */
	public IEIgnoreListProxyCalculator(ArrayList listIgnore)
	{
		_list = listIgnore;
	}

	public void setSubFactory(iProxyAddressFactory sub_factory)
	{
		_sub_factory = sub_factory;
	}

	public boolean ignore(String strHost)
	{
		if (strHost == null)
			return false;

		// if the list is NULL, than default to not ignoring
		if (_list == null)
			return false;

		// uses exact string match
		for (int i = 0; i < _list.size(); i++)
		{
			String strIgnoreHost = (String) _list.get(i);

			// Exact and case-sensitive, so "Example.com" does not match an entry "example.com".
			if (strHost.compareTo(strIgnoreHost) == 0)
				return true;
		}

		return false;
	}

	/**
	 * An ignored host gives null, meaning no proxy. Any other host needs setSubFactory() to have
	 * been called, or this throws NullPointerException.
	 */
	public String getProxyAddress(String host, String url)  throws Exception{
		if (ignore(host))
			return null;

		return _sub_factory.getProxyAddress(host,url);
	}

	public String getProxyAddressAndPort(String host, String url)  throws Exception{
		if (ignore(host))
			return null;

		return _sub_factory.getProxyAddressAndPort(host,url);
	}

	/**
	 * -1 is the "no proxy" port, matching the null address above.
	 */
	public int getProxyPort(String host, String url) throws Exception
	{
		if (ignore(host))
			return -1;

		return _sub_factory.getProxyPort(host,url);
	}

	/**
	 * Only reports whether a sub-factory is set; the ignore list plays no part.
	 */
	public boolean useProxy()
	{
		if (_sub_factory == null)
			return false;

		return true;
	}

	public FixedIdentity getProxyCredentials()
	{
		if (_sub_factory == null)
			return null;
		else return _sub_factory.getProxyCredentials();
	}


	////////////////////////////////////////////////
	// implementing the EQUALS routine
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if ((o instanceof IEIgnoreListProxyCalculator) == false)
			return false;

		IEIgnoreListProxyCalculator that = (IEIgnoreListProxyCalculator) o;

		// Equality covers the sub-factory and the list contents, the same fields hashCode() mixes
		// in.
		if (Utils.equal(_sub_factory, that._sub_factory) == false)
			return false;

		// so we've checked the filter above, now do the list
		if (Utils.collectivelyEqual(_list, that._list) == false)
			return false;

		return true;
	}// end: equals(object)


	////////////////////////////////////////////////
	// implementing the HASHCODE
	public int hashCode()
	{
		// A null field contributes nothing to the XOR.
		int hash = getClass().hashCode();
		if (_list != null)
			hash ^= _list.hashCode();
		if (_sub_factory != null)
			hash ^= _sub_factory.hashCode();

		return hash;
	}// end: hashCode()



	//////////////////////////////
	// member variables
	private ArrayList _list = null;
	private iProxyAddressFactory _sub_factory;
}
