/*
 * Resolves the proxy for a request by running a proxy auto-config script inside an embedded Rhino
 * JavaScript scope. The scope is built lazily on first use. First a helper script from a
 * preference file is evaluated, then the script at the configured URL is fetched and evaluated on
 * top of it. Each lookup calls the script's FindProxyForURL and keeps only a leading "PROXY "
 * entry, which getProxyAddress and getProxyPort then split at the colon. The script bytes and
 * charset are serialized but the scope is transient, so a deserialized instance rebuilds the scope
 * and can fall back to the saved script if the fetch fails.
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
	 * Built once by getScope under the instance lock; null until the first lookup or useProxy
	 * call.
	 */
	private transient       Scriptable _scope                  = null;
	private transient 		boolean    _autoconfig_omitted     = false; // whether the missing-function message was already logged.
	private                 String     _script_charset         = null;
	/**
	 * Bytes of the last script that evaluated without error, kept with their charset so a failed
	 * refetch can re-evaluate them and the missing-function message can show them.
	 */
	private                 byte[]     _script_content         = null;
	private final           URL        _url;
	private final FixedIdentity _proxy_credentials;
	public static boolean      _debug_autoconfig_trap = DebugProperties.getDebugState( "AutoProxy.trap" );
	public static boolean      _debug_lookup = DebugProperties.getDebugState( "AutoProxyCalculator.lookup" );
	private static final String NSPROXYAUTOCONFIGFILE = "nsProxyAutoConfig.js";
	
	private static final String PROXY  = "PROXY ";

	public AutoProxyCalculator( URL url, FixedIdentity credentials ) throws JavaScriptException {
		_url = url;
		_proxy_credentials = credentials;
	}
	
	/**
	 * Returns false only when building the scope throws; a scope that lacks FindProxyForURL still
	 * counts as usable here.
	 */
	public boolean useProxy() {
		Scriptable scope = null;
		try {
			scope = getScope();
		} catch ( Exception ex ) {
			Debug.log.out( "AutoProxyCalculator.useProxy()", ex );
		}
		return null != scope;
	}
	
	public FixedIdentity getProxyCredentials() {
		return _proxy_credentials;
	}
	
	static final long serialVersionUID = -5428371378346724521L;
	
	public String getProxyAddress( String host, String url) throws JavaScriptException {
		String addr_and_port = getProxyAddressAndPort( host, url );
		if ( null == addr_and_port ) { return null; }
		// Everything before the first colon is the host, e.g. "h:8080" gives "h"; a result with no
		// colon is returned whole.
		int colon = addr_and_port.indexOf( ':' );
		return ( colon < 0 ) ? addr_and_port : addr_and_port.substring( 0, colon );
	}

	public int getProxyPort( String host, String url ) throws JavaScriptException {
		String addr_and_port = getProxyAddressAndPort( host, url );		
		if ( addr_and_port == null ) { return -1; }
		StringTokenizer tokens = new StringTokenizer( addr_and_port, ":" );
		tokens.nextToken(); // skip the host
		if ( !tokens.hasMoreTokens()) { return -1; }
		// "h:8080" yields 8080, while "h" stops at the check above with -1; a non-numeric port
		// makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt( tokens.nextToken());
	}
	
	public String getProxyAddressAndPort(String host, String url) {  
		String proxyAddndPort = null;
		Scriptable scope = getScope();
		// find the naming context
		Object func_obj = scope.get( "FindProxyForURL", _scope );		

		// The message, with the script text if any, is logged once per loaded script; loadContent
		// clears the flag so a newly loaded script can report again.
		if(!(func_obj instanceof Function)) {
			// catch the case where we have a javascript file that doesn't define the autoproxy jump function. 
			synchronized( this ) {
				if ( !_autoconfig_omitted ) {
					StringBuilder message = new StringBuilder( "AutoProxyCalculator - unable to locate function \"FindProxyForURL\":" );				
					if ( null != _script_content ) {
						message.append( '\n' ).append( toString( _script_content, _script_charset ));
					} else {
						message.append( " no content" );
					}
					Debug.log.out( message.toString());
					_autoconfig_omitted = true;
				}					
			}
			return null;
		}
		String proxyStr = "";
		// call the FindProxyForURL function 
		Object[] args = new Object[] { url, host };
		Function f = (Function)func_obj;
		// Every enterVuContext here and in getScope is paired with exitVuContext in a finally
		// block, so the thread's context is released even if the script throws.
		Context cx = VuContextFactory.enterVuContext();
		try {
			Object result = f.call( cx, scope, scope, args);
	
			proxyStr = Context.toString(result);
			proxyStr = proxyStr.trim();

		} finally {
			VuContextFactory.exitVuContext();
		}	

		if ( _debug_lookup ) {
			Debug.log.out( new StringBuilder( "AutoProxyCalculator lookup=" ).append( url ).append( " (host=" ).append( host ).append( ") " ).append( "result=" ).append( proxyStr ).toString() );
		}

		// "PROXY h:8080; DIRECT" yields "h:8080", and a result not starting with "PROXY ", such as
		// "DIRECT" or an empty string, yields null.
		if(proxyStr!=null && proxyStr.startsWith(PROXY)) {
			int portsep = proxyStr.indexOf(';');
			if(portsep < 0) { portsep = proxyStr.length(); } // only the first entry is used
			proxyAddndPort = proxyStr.substring(PROXY.length(), portsep);
		}
		return proxyAddndPort;
	}
	
	private synchronized Scriptable getScope() {  
		if ( null != _scope ) { return _scope; }
       	Context cx = VuContextFactory.enterVuContext();
       	try {
       		_scope = cx.initStandardObjects(null);
        // load the helper functions used by autoconfig scripts
       		try {
       			Reader autoproxy_reader = new BufferedReader( new InputStreamReader( new PreferenceFile( NSPROXYAUTOCONFIGFILE ).getSource().openStream()));
	        	try {
	        		cx.evaluateReader(_scope, autoproxy_reader, "proxyconfig", 1, null);
	        	} finally {
	        		autoproxy_reader.close();
	        	}
	        } catch ( IOException ex ) {
	        	Debug.log.out( "AutoProxyCalculator - unable to load initialization file", ex );
	        	// If the helper script cannot be read, the scope holds only the standard objects
	        	// and is already cached in _scope, so later calls return it without retrying
	        	// either load.
	        	return _scope;
	        }

	        // fetch the autoconfig script; on failure reuse the last content obtained
	        try {	        	
	        	// Proxy.NO_PROXY makes this fetch connect directly instead of going through proxy
	        	// selection.
	        	URLConnection conn = _url.openConnection( Proxy.NO_PROXY );
	        	String charset = StreamUtils.getCharset( conn ); // the character set underlying the content.
	        	byte[] content = StreamUtils.readAndSaveAvailableBytes( conn.getInputStream(), null, false );
	        	
	        	String str = toString( content, charset );
	        	loadContent( cx, str );

	        	// Content and charset are saved only after loadContent succeeds, so the fallback
	        	// below never replays a script that failed to evaluate.
	        	_script_content = content;            
	        	_script_charset = charset;
	        } catch ( Exception ex ) {
	        	Debug.log.out( "AutoProxyCalculator - unable to load autoconfig for " + _url, ex );
	        	// With no earlier content the scope keeps only the helper functions.
	        	if ( null != _script_content ) {
	        		loadContent( cx, toString( _script_content, _script_charset ));
	        	}
	        }	       		        	
       	} finally {
       		VuContextFactory.exitVuContext();
       	}
        return _scope;
	}

	private void loadContent( Context cx, String str ) throws JavaScriptException {
		if ( _debug_autoconfig_trap ) {
			Debug.log.out( str );
		}
        cx.evaluateString(_scope, str, "proxyconfig", 1, null);
        _autoconfig_omitted = false;		
	}
	
	/**
	 * Decodes with the given charset when it is non-null and supported; otherwise it falls back to
	 * the platform default charset.
	 */
	private static String toString( byte[] content, String charset ) {
		String result = null;
		if ( null != charset ) {
	    	try {
	    		result = new String( content, charset );
	    	} catch ( UnsupportedEncodingException ex ) {
	    		Debug.log.out( "AutoProxyCalculator - no encoding " + charset, ex );
	    	}	    	
		}
		if ( null == result ) {
			// default conversion - get what we can. 
			result = new String( content );
		}
		return result;
	}
}
