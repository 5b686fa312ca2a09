package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This proxy calculator checks a list of strings.  Any entry that matches
 * a requested address, will be analyzed to not use the proxy.
 */
public class MozillaIgnoreListProxyCalculator implements iProxyIgnoreCalculator, iProxyAddressFactory, Serializable
{ static final long serialVersionUID = 2628688930098300549L;

	/**
	 * The list is kept by reference and must hold Strings. A null list ignores nothing.
	 */
	public MozillaIgnoreListProxyCalculator(ArrayList listIgnore)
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

		// uses suffix string match
		for (int i = 0; i < _list.size(); i++)
		{
			String strPart = (String) _list.get(i);

			// ignore if the host ENDS with this string
			if (strHost.endsWith(strPart))
				return true;
		}

		// no match - don't ignore
		return false;
	}

	public String getProxyAddress(String host, String url) throws Exception
	{
		if (ignore(host))
			return null;

		return _sub_factory.getProxyAddress(host,url);
	}

	public String getProxyAddressAndPort(String host, String url) throws Exception
	{
		if (ignore(host))
			return null;

		return _sub_factory.getProxyAddressAndPort(host, url);
	}

	/**
	 * -1 is the "no proxy" port. Hosts that are not ignored need setSubFactory() to have been
	 * called first.
	 */
	public int getProxyPort(String host, String url)throws Exception
	{
		if (ignore(host))
			return -1;

		return _sub_factory.getProxyPort(host, url);
	}

	public FixedIdentity getProxyCredentials()
	{
		if (_sub_factory == null)
			return null;
		else return _sub_factory.getProxyCredentials();
	}

	/**
	 * Reflects only whether a sub-factory is set, not the ignore list.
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

		if ((o instanceof MozillaIgnoreListProxyCalculator) == false)
			return false;

		MozillaIgnoreListProxyCalculator that = (MozillaIgnoreListProxyCalculator) o;

		if (Utils.equal(_sub_factory, that._sub_factory) == false)
			return false;

		// check the list
		if (Utils.collectivelyEqual(_list, that._list) == false)
			return false;

		return true;
	}// end: equals(object)


	////////////////////////////////////////////////
	// implementing the HASHCODE
	public int hashCode()
	{
		// create hash to include our *actual* class
		return getClass().hashCode() ^
				Utils.lookupHash(_sub_factory) ^
				Utils.generateHash(_list);
	}// end: hashCode()


	//////////////////////////////
	// member variables
	private ArrayList _list = null;
	private iProxyAddressFactory _sub_factory = null;
}// end: class MozillaIgnoreListProxyCalculator
