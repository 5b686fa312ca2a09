/*
 * Chooses a proxy host, port and "host:port" string for each request by matching the URL prefix
 * against https, then http, using values copied in by setProxySettings. The strHost argument is
 * never read. Until settings are applied, addresses are null and ports -1, so useProxy reports
 * false.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.Serializable;

public class BasicProxyCalculator implements iProxyAddressFactory, Serializable {

  /**
   * settings must not be null. Ports and credentials are copied as given.
   */
  public void setProxySettings( BrowserProxySettings settings ) {
    _strHttpAddress = settings.getProxyHost( HTTP );
    _strHttpSSLAddress = settings.getProxyHost( HTTPS );
    _iHttpPort = settings.getProxyPort( HTTP );
    _iHttpSSLPort = settings.getProxyPort( HTTPS );
    _proxy_credentials = settings.getProxyCredentials();
    // Clearing the cached host:port strings makes the next getProxyAddressAndPort rebuild them
    // from the new values instead of returning stale ones.
    _strHttpAddressAndPort = null;
    _strHttpSSLAddressAndPort = null;
  }


  public String getProxyAddress( String strHost, String strURL ) {
    if ( strURL.startsWith( HTTPS ) ) {
      return _strHttpSSLAddress;
    } else if ( strURL.startsWith( HTTP ) ) {
      return _strHttpAddress;
    }
    return null;
  }


  public int getProxyPort( String strHost, String strURL ) {
    if ( strURL.startsWith( HTTPS ) ) {
      return _iHttpSSLPort;
    } else if ( strURL.startsWith( HTTP ) ) {
      return _iHttpPort;
    }
    // Same -1 as an unset port, so callers cannot tell an unknown scheme from a missing setting.
    return -1;
  }


  /**
   * Built on first use and cached, e.g. "host" and 8080 give "host:8080". Null when the scheme has
   * no address.
   */
  public String getProxyAddressAndPort( String strHost, String strURL ) {
    if ( strURL.startsWith( HTTPS ) ) {
      if (_strHttpSSLAddressAndPort == null && _strHttpSSLAddress != null) {
        _strHttpSSLAddressAndPort = _strHttpSSLAddress + ":" + _iHttpSSLPort;
      }
      return _strHttpSSLAddressAndPort;
    }
    else if ( strURL.startsWith( HTTP ) ) {
      if (_strHttpAddressAndPort == null && _strHttpAddress != null) {
        _strHttpAddressAndPort = _strHttpAddress + ":" + _iHttpPort;
      }
      return _strHttpAddressAndPort;
    }
    return null;
  }


  public boolean useProxy() {
    // No proxy only when neither scheme has a host. Ports are not checked.
    if (_strHttpAddress == null && _strHttpSSLAddress == null) {
      return false;
    } else {
      return true;
    }
  }


  public FixedIdentity getProxyCredentials() {
    return _proxy_credentials;
  }


  protected String _strHttpAddress = null;
  protected String _strHttpAddressAndPort = null;

  protected String _strHttpSSLAddress = null;
  protected String _strHttpSSLAddressAndPort = null;

  protected int _iHttpPort = -1;
  protected int _iHttpSSLPort = -1;

  private FixedIdentity _proxy_credentials;

  /**
   * Serve both as URL prefixes and as the keys passed to the settings lookups.
   */
  protected static String HTTP = "http";
  protected static String HTTPS = "https";
  static final long serialVersionUID = -8113143407132693809L;
}
