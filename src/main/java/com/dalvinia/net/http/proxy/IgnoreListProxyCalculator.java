package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This proxy calculator checks a list of strings.  Any entry that matches
 * a requested address, will be analyzed to not use the proxy.
 */
public class IgnoreListProxyCalculator implements iProxyIgnoreCalculator, iProxyAddressFactory, Serializable
{ static final long serialVersionUID = 8818306453451119963L;

	/**
	 * exact_match picks whole-string comparison; false picks suffix matching. The list is kept by
	 * reference and must hold Strings.
	 */
	public IgnoreListProxyCalculator(ArrayList listIgnore, boolean exact_match)
	{
		_list = listIgnore;
		_exact_match = exact_match;
	}

	public void setSubFactory(iProxyAddressFactory sub_factory)
	{
		_sub_factory = sub_factory;
	}

	public boolean ignore(String strHost)
	{
		if (strHost == null)
			return false;
		// if there is no list, then there are no ignores
		if (_list == null)
			return false;

		for (int i = 0; i < _list.size(); i++)
		{
			String strIgnoreHost = (String) _list.get(i);

			// check exact or suffix matching?
			if (_exact_match)
			{
				if (strHost.compareTo(strIgnoreHost) == 0)
					return true;
			}
			else
			{
				if (strHost.endsWith(strIgnoreHost))
					return true;
			}
		}

		return false;
	}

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
	 * -1 is the "no proxy" port for ignored hosts. Other hosts need a sub-factory to be set.
	 */
	public int getProxyPort(String host, String url) throws Exception
	{
		if (ignore(host))
			return -1;

		return _sub_factory.getProxyPort(host,url);
	}

	public FixedIdentity getProxyCredentials()
	{
		if (_sub_factory == null)
			return null;
		else return _sub_factory.getProxyCredentials();
	}

	/**
	 * True whenever a sub-factory exists, regardless of the ignore list.
	 */
	public boolean useProxy()
	{
		if (_sub_factory == null)
			return false;

		return true;
	}

	////////////////////////////////////////////////
	// implementing the EQUALS routine
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if ((o instanceof IgnoreListProxyCalculator) == false)
			return false;

		IgnoreListProxyCalculator that = (IgnoreListProxyCalculator) o;

		if (Utils.equal(_sub_factory, that._sub_factory) == false)
			return false;

		// The matching mode is part of equality because the same list ignores different hosts in
		// each mode.
		if (_exact_match != that._exact_match)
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
		return getClass().hashCode() ^
				Utils.lookupHash(_sub_factory) ^
				Utils.generateHash(_list);
	}// end: hashCode()



	//////////////////////////////
	// member variables
	private ArrayList _list = null;
	private iProxyAddressFactory _sub_factory;
	private boolean _exact_match;
}
