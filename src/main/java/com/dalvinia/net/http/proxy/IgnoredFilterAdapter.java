/*
 * Wraps an ignore calculator around a proxy address factory. Each address or port query first asks
 * the ignore calculator about the host; when it says ignore, the answer is no proxy (null address,
 * port -1), and otherwise the wrapped factory answers. useProxy and the credentials come only from
 * the wrapped factory.
 */
package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;

public class IgnoredFilterAdapter implements iProxyAddressFactory, iProxyIgnoreCalculator, Serializable
{
	static final long serialVersionUID = -7223596043604177930L;

	/**
	 * useProxy, getProxyCredentials and hashCode tolerate a null proxy factory, while ignore and
	 * hashCode call the ignore calculator directly.
	 */
	public IgnoredFilterAdapter(iProxyIgnoreCalculator ignore, iProxyAddressFactory proxy)
	{
		_sub_factory = proxy;
		_sub_ignore_filter = ignore;
	}

	public String getProxyAddress(String strHost, String strURL) throws Exception
	{
		if (ignore(strHost))
			return null;
		else return _sub_factory.getProxyAddress(strHost,strURL);
	}

	public String getProxyAddressAndPort(String strHost, String strURL) throws Exception
	{
		if (ignore(strHost))
			return null;
		else return _sub_factory.getProxyAddressAndPort(strHost, strURL);
	}

	public int getProxyPort(String strHost, String strURL) throws Exception
	{
		if (ignore(strHost))
			return -1;
		else return _sub_factory.getProxyPort(strHost,strURL);
	}

	/**
	 * True only when a factory is present and it reports useProxy itself; the ignore calculator is
	 * not consulted here.
	 */
	public boolean useProxy()
	{
		if (_sub_factory != null)
			if (_sub_factory.useProxy())
				return true;

		return false;
	}

	public boolean ignore(String host)
	{
		return _sub_ignore_filter.ignore(host);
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

		if ((o instanceof IgnoredFilterAdapter) == false)
			return false;

		IgnoredFilterAdapter that = (IgnoredFilterAdapter) o;

		if (Utils.equal(_sub_factory, that._sub_factory) == false)
			return false;

		if (Utils.equal(_sub_ignore_filter, that._sub_ignore_filter) == false)
			return false;

		return true;
	}// end: equals(object)


	////////////////////////////////////////////////
	// implementing the HASHCODE
	public int hashCode()
	{
		// Mixes the class hash with both delegates' hashes, the same two fields that equals
		// compares.
		int hash = 	getClass().hashCode() ^
					_sub_ignore_filter.hashCode();

		if (_sub_factory != null)
			hash ^= _sub_factory.hashCode();

		return hash;
	}// end: hashCode()

	private final iProxyAddressFactory		        _sub_factory;
	private final iProxyIgnoreCalculator _sub_ignore_filter;
}
