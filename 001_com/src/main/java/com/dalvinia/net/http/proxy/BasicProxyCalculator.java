/*
 * Serves fixed HTTP and HTTPS proxy settings copied from BrowserProxySettings, choosing between
 * them by the request URL's scheme prefix. setProxySettings replaces every value and drops the
 * cached "host:port" strings that getProxyAddressAndPort builds on demand.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.Serializable;

/**
 * A simple implementation of a proxy calculator, which get configured for on/off/http/https proxies.
 * 
 */
public class BasicProxyCalculator implements iProxyAddressFactory, Serializable {
	protected String _strHttpAddress = null;
	protected String _strHttpAddressAndPort = null;

	protected String _strHttpSSLAddress = null;
	protected String _strHttpSSLAddressAndPort = null;

	protected int _iHttpPort = -1;
	protected int _iHttpSSLPort = -1;
	/**
	 * Credentials from the last setProxySettings call; null until it runs.
	 */
	private FixedIdentity _proxy_credentials; 

	protected static String HTTP  = "http";
	protected static String HTTPS = "https";

	static final long serialVersionUID = -8113143407132693809L;

	public void setProxySettings( BrowserProxySettings proxy ) {
		_strHttpAddress = proxy.getProxyHost( HTTP );
		_strHttpSSLAddress = proxy.getProxyHost( HTTPS );
		
		_iHttpPort = proxy.getProxyPort( HTTP );
		_iHttpSSLPort = proxy.getProxyPort( HTTPS );
		
		_proxy_credentials = proxy.getProxyCredentials();

		_strHttpAddressAndPort = null;
		_strHttpSSLAddressAndPort = null;
	}
	
	public String getProxyAddress(String host, String url) { 
		// HTTPS must be tested before HTTP because every "https" URL also starts with "http"; the
		// test is case-sensitive, and other schemes get null.
		return url.startsWith( HTTPS ) ? _strHttpSSLAddress : url.startsWith( HTTP ) ? _strHttpAddress : null;
	}

	public int getProxyPort(String host, String url) {
		// Uses the same prefix order as getProxyAddress; -1 means no port for the scheme.
		return url.startsWith( HTTPS ) ? _iHttpSSLPort : url.startsWith( HTTP ) ? _iHttpPort : -1;
	}
	
	public String getProxyAddressAndPort(String host, String url) {
		if ( url.startsWith( HTTPS )) {
			// The combined "host:port" string is built on first request and cached.
			// setProxySettings() clears it.
			if ( null == _strHttpSSLAddressAndPort && null != _strHttpSSLAddress ) {
				// E.g. host "h" and port 3128 give "h:3128"; with no host the result stays null.
				_strHttpSSLAddressAndPort = _strHttpSSLAddress + ":" + _iHttpSSLPort;
			}
			return _strHttpSSLAddressAndPort;
		} else if ( url.startsWith( HTTP )) {
			if ( null == _strHttpAddressAndPort && null != _strHttpAddress ) {
				_strHttpAddressAndPort = _strHttpAddress + ":" + _iHttpPort;
				}
			return _strHttpAddressAndPort;
		}
		return null;
	}
	
	public boolean useProxy() {
		// True when either scheme has a host, whatever the ports.
		return _strHttpAddress != null || _strHttpSSLAddress != null;
	}
	public FixedIdentity getProxyCredentials() {
		return _proxy_credentials;
	}	
	
}
