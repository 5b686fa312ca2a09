/*
 * Resolves proxy host and port by running the FindProxyForURL function of a proxy auto-config
 * script in a Rhino scope. getScope builds the scope lazily, once per instance. It first evaluates
 * a local helper script loaded through PreferenceFile, then fetches the configured URL directly
 * and evaluates that content, falling back to earlier fetched bytes if this fails.
 * getProxyAddressAndPort calls the function and keeps only a leading "PROXY host:port" entry,
 * which getProxyAddress and getProxyPort split. The scope and the logged-once flag are transient,
 * so a deserialized instance rebuilds its scope and can reuse the serialized script bytes.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.javascript.VuContextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class AutoProxyCalculator implements iProxyAddressFactory, Serializable {

  /**
   * No script is loaded here; the scope is built the first time it is needed.
   */
  public AutoProxyCalculator( URL url, FixedIdentity proxycredentials ) throws JavaScriptException {
    _url = url;
    _proxy_credentials = proxycredentials;
  }


  public boolean useProxy() {
    Scriptable scope = null;
    try {
      // getScope returns a scope even when the helper or downloaded script failed to load, so this
      // is false only when building the scope throws.
      scope = getScope();
    } catch ( Exception jse ) {
      Debug.log.out("AutoProxyCalculator.useProxy()", jse );
    }
    if ( scope != null )
      return true;
    else
      return false;
  }


  public FixedIdentity getProxyCredentials() {
    return _proxy_credentials;
  }


  public String getProxyAddress( String strHost, String strURL ) throws JavaScriptException {
    String strFullAddress = getProxyAddressAndPort( strHost, strURL );
    if ( strFullAddress == null ) {
      return null;
    } else {
      // For example "proxy:8080" gives "proxy", and a result without a colon is returned whole.
      int colon = strFullAddress.indexOf( ':' );
      return ( colon < 0 ) ? strFullAddress : strFullAddress.substring( 0, colon );
    }
  }


  public int getProxyPort( String strHost, String strURL ) throws JavaScriptException {
    String strFullAddress = getProxyAddressAndPort( strHost, strURL );
    if ( strFullAddress == null ) {
      return -1;
    } else {
      // Each call runs the script again; "proxy:8080" gives 8080, "proxy" gives -1, and a
      // non-numeric port throws NumberFormatException.
      StringTokenizer st1 = new StringTokenizer( strFullAddress , ":" );
      st1.nextToken();
      if ( !st1.hasMoreTokens() )
        return -1;
      String strPort = st1.nextToken();
      return Integer.parseInt( strPort );
    }
  }


  /** The JavaScript rules attempt to determine if a proxy should be used or not.  Since
      our use for autoproxy is primarily for the default proxy, we will ignore that
      situation.  For now, we will return null in the situation where a proxy should not
      be used.  Otherwise, we return the HOST:PORT.
   */
  public String getProxyAddressAndPort( String strHost, String strURL ) {
    Scriptable scope = getScope();

    Object fObj = scope.get( "FindProxyForURL", _scope );
    if ( !( fObj instanceof Function ) ) {
      // Synchronizing around the flag makes the missing-function diagnostic appear once, until
      // loadContent evaluates new content and clears the flag.
      synchronized( this ) {
        if (!_autoconfig_omitted) {
          StringBuilder buf = new StringBuilder( "AutoProxyCalculator - unable to locate function \"FindProxyForURL\":" );

          if ( _script_content != null ) {
            buf.append( '\n' );
            buf.append( toString( _script_content, _script_charset ) );
          } else {
            buf.append( " no content" );
          }
          Debug.log.out( buf.toString() );
          _autoconfig_omitted = true;
        }
      }
      return null;
    }

    /*
    * Call the "FindProxyForURL" function with the args url,host
    */
    Object[] functionArgs = { strURL, strHost };

    Function f = (Function) fObj;
    String host_port;
    Context context = VuContextFactory.enterVuContext();
    try {
      // The scope serves both as the call's scope and as its this object.
      Object result = f.call( context, scope, scope, functionArgs );
      host_port = Context.toString( result ).trim();
    } finally {
      VuContextFactory.exitVuContext();
    }

    if ( _debug_lookup )
      Debug.log.out( "AutoProxyCalculator lookup=" + strURL + " (host=" + strHost + ") result=" + host_port );

    // For example "PROXY p:3128; DIRECT" gives "p:3128", since only the first entry is kept;
    // "DIRECT" or any other result gives null, and the prefix must match case and its trailing
    // space.
    if ( ( host_port != null ) && ( host_port.startsWith( PROXY ) ) ) {
      int separator = host_port.indexOf( ';' );
      if ( separator < 0 )
        separator = host_port.length();
      host_port = host_port.substring( PROXY.length(), separator );
    } else {
      host_port = null;
    }

    return host_port;
  }


  /**
   * Get the proxy auto-configuration scope.
   */
  private synchronized Scriptable getScope() {

    // The scope is built once and kept; only deserialization, which clears the transient field,
    // causes a rebuild.
    if ( _scope != null )
      return _scope;

    Context context = VuContextFactory.enterVuContext();
    try {

      _scope = context.initStandardObjects(null);

      /* Read in and evaluate the JS config file. */

      try {
        // The helper script is evaluated before the downloaded one, so whatever it defines is
        // already in scope when that script runs.
        PreferenceFile source = new PreferenceFile( NSPROXYAUTOCONFIGFILE );
        Reader in = new BufferedReader(new InputStreamReader( source.getSource().openStream() ));

        try {
          context.evaluateReader(_scope, in, "proxyconfig", 1, null);
        } finally {
          in.close();
        }
      } catch (IOException ie) {
        Debug.log.out("AutoProxyCalculator - unable to load initialization file", ie);
        // With the helper missing, the scope is cached without the downloaded script, so lookups
        // find no FindProxyForURL and return null with no retry.
        return _scope;
      }

      /*
       * If the reloading fails for any reason, just re-use the old one.
       */
      try {
        // The script is fetched directly, bypassing any proxy.
        URLConnection connection = _url.openConnection( Proxy.NO_PROXY );
        String charset = StreamUtils.getCharset( connection );
        byte[] reloaded = StreamUtils.readAndSaveAvailableBytes( connection.getInputStream(), null, false );
        loadContent( context, toString( reloaded, charset ) );
        // The bytes are stored only after loadContent succeeds, because a failed evaluation throws
        // before these assignments.
        _script_content = reloaded;
        _script_charset = charset;
      } catch ( Exception e ) {
        Debug.log.out( "AutoProxyCalculator - unable to load autoconfig for " + _url, e );
        if ( _script_content != null ) {
          // Because the scope is cached, saved content can exist here only in a deserialized
          // instance; without it, the scope keeps just the helper script.
          loadContent( context, toString( _script_content, _script_charset ) );
        }
      }
    } finally {
      VuContextFactory.exitVuContext();
    }
    return _scope;
  }

  private void loadContent( Context c, String content ) throws JavaScriptException {
    if ( _debug_autoconfig_trap )
      Debug.log.out( content );
    c.evaluateString( _scope, content, "proxyconfig", 1, null);
    // Clearing the flag lets a missing function be reported again for newly evaluated content.
    _autoconfig_omitted = false;
  }


  /** @param encoding may be null
   *  @throws NullPointerException if the byte array is null.
  */
  private static String toString( byte[] bts, String encoding ) {
    String str = null;
    // A null or unsupported encoding falls back to the platform default charset.
    if ( encoding != null ) {
      try {
        str = new String( bts, encoding );
      } catch ( UnsupportedEncodingException uee ) {
        Debug.log.out("AutoProxyCalculator - no encoding " + encoding, uee );
      }
    }
    if ( str == null )
      str = new String( bts );
    return str;
  }


  private transient Scriptable _scope = null;
  private transient boolean _autoconfig_omitted = false;
  private String _script_charset = null;
  private byte[] _script_content = null;
  private final URL _url;
  private final FixedIdentity _proxy_credentials;
  /**
   * These public, non-final flags are read from the debug properties when the class loads.
   */
  public static boolean _debug_autoconfig_trap = DebugProperties.getDebugState( "AutoProxy.trap" );
  public static boolean _debug_lookup = DebugProperties.getDebugState( "AutoProxyCalculator.lookup" );

  private static final String NSPROXYAUTOCONFIGFILE = "nsProxyAutoConfig.js";
  /**
   * The trailing space belongs to the prefix and is stripped together with it.
   */
  private static final String PROXY = "PROXY ";
  static final long serialVersionUID = -5428371378346724521L;
}
