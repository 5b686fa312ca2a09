/*
 * Holds the network settings that connection code reads when it opens TCP/IP connections: proxy
 * routing and proxy authentication, the local address to bind, the hostname resolver, redirect
 * targets, timeouts, buffer sizes, bandwidth limits, connection limits, SSL options and DNS
 * defaults. Every constructor chains into the resolver-taking one, which installs the proxy
 * through setProxyCalculator and then stores a resolver that must not be null. The proxy
 * calculator and its authentication state factory are always set together. If no proxy is in use,
 * the calculator becomes a NoProxyCalculator and the factory becomes null. Some defaults are read
 * from SystemProperties when each instance is built, and the DNS record type is worked out from
 * the bound address the first time it is read.
 */
package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.RecordType;
import com.dalvinia.net.hostname.RefreshMode;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.InteractiveIdentitySupplier;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.io.BandwidthThrottle;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.trainer.playback.SslConnectionPreferences;
import com.dalvinia.util.Duration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Specifies network parameters for performing TCP/IP network I/O.
 *
 */
public class NetworkContext
{

    /**
     * Builds a context that uses no proxy and otherwise has the same defaults as the
     * single-argument constructor.
     */
    @Deprecated
	public NetworkContext() {
		this(new NoProxyCalculator());
	}

	public NetworkContext(iProxyAddressFactory proxyCalculator) {
        // Binds to whatever local address NetworkAddressFactory.getNextAddress returns at
        // construction time.
        this(proxyCalculator, NetworkAddressFactory.getNextAddress());
    }

    public NetworkContext(iProxyAddressFactory proxyCalculator,
                          InetAddress network_interface)
    {
        this(proxyCalculator, network_interface, LocalHostnameResolverFactory.INSTANCE);
    }

	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress network_interface,
			HostnameResolverFactory hostnamefactory) {
		// The factory is asked for a resolver once, here, and that resolver is kept for the life
		// of the context unless setHostnameResolver replaces it.
		this(proxyCalculator, network_interface, hostnamefactory.createResolver());
	}

	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress network_interface,
			HostnameResolver resolver) {
		// Going through the one-argument setter builds the proxy authentication factory from the
		// calculator's credentials.
		setProxyCalculator(proxyCalculator);
		_networkInterface = network_interface;
		if(_debug_address) {
			Debug.log.out("NetworkContext using address: " + _networkInterface);
		}
		// A null resolver throws NullPointerException here, after the proxy and interface fields
		// have already been assigned.
		setHostnameResolver(resolver);
	}

	public iProxyAddressFactory getProxyCalculator() {
		// Falls back to a NoProxyCalculator, so callers never receive null.
		if( _proxyCalculator == null ) {
			_proxyCalculator = new NoProxyCalculator();
		}
		return _proxyCalculator;
	}

    /**
     * Null whenever no proxy is in use, because both setProxyCalculator overloads clear it in that
     * case.
     */
    public ProxyAuthenticationStateFactory getProxyAuthenticationStateFactory() {
        return _proxy_authentication_state_factory;
    }

    /** Creates an identity supplier for the proxy credentials when a proxy is used. */
	public void setProxyCalculator(iProxyAddressFactory proxyCalculator) {
        ProxyAuthenticationStateFactory proxyauth = null;
        if( proxyCalculator != null && proxyCalculator.useProxy() ) {
            FixedIdentity id = proxyCalculator.getProxyCredentials();
            InteractiveIdentitySupplier supplier = new InteractiveIdentitySupplier();
            // Without fixed credentials the supplier starts with no identity registered.
            if( id != null ) {
                supplier.addIdentity(null, id);
            }
            // The authentication registry is built only for a calculator that reports useProxy()
            // true.
            proxyauth = new UncachedAuthenticationStateRegistry(supplier);
        }
        setProxyCalculator(proxyCalculator, proxyauth);

	}

    /**
     * The passed factory is kept only when the calculator is non-null and useProxy() is true.
     * Otherwise it is discarded and replaced with null, and the calculator becomes a
     * NoProxyCalculator. For example, passing a calculator whose useProxy() is false along with a
     * non-null factory leaves getProxyAuthenticationStateFactory() returning null.
     */
    public void setProxyCalculator(iProxyAddressFactory proxyCalculator,
                                   ProxyAuthenticationStateFactory proxyauth) {
        if( proxyCalculator != null && proxyCalculator.useProxy() ) {
			_proxyCalculator = proxyCalculator;
            _proxy_authentication_state_factory = proxyauth;
		}
		else {
            _proxyCalculator = new NoProxyCalculator();
            _proxy_authentication_state_factory = null;
		}
	}

	public void setPreserveRawContent(boolean preserve) {
		_preserve_content = preserve;
	}

	public boolean willPreserveRawContent() {
		return _preserve_content;
	}

	/**
	 * Until setContentSaveDelegate is called, RECORDING_SAVE_DELEGATE answers true for every
	 * transaction.
	 */
	public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response) {
		return _save_delegate.checkSaveContentFor(txn, parsed_response);
	}

	public void setContentSaveDelegate(ContentSaveDelegate delegate) {
		// Rejecting null keeps checkSaveContentFor from dereferencing a missing delegate.
		if (delegate == null)
			throw new NullPointerException();

		_save_delegate = delegate;
	}

	public boolean connectionsUseStream() {
		// Constant: this context always reports stream-based connections.
		return true;
	}

    public InetAddress getNetworkInterface() {
        return _networkInterface;
    }

    /**
     * Limit incoming bandwidth.
     *
     * @param setting
     */
    public void setIncomingBandwidthLimit(NetworkSpeedSetting setting) {
        // Changes the limit on the one throttle object this context owns, which is the same object
        // getIncomingBandwidthThrottle hands out, rather than replacing it.
        _incoming_bandwidth_throttle.setBandwidthLimit(setting);
    }

    public BandwidthThrottle getIncomingBandwidthThrottle() {
        return _incoming_bandwidth_throttle;
    }

    public int getMaxConnectionsPerHost() {
        return _max_connections_per_host;
    }


    public void setMaxConnectionsPerHost(int max_connections_per_host) {
        // No range check; the default is 2.
        _max_connections_per_host = max_connections_per_host;
    }

	/**
	 * May be zero, indicating all resolved IP addresses until one that succeeds is found.
	 */
	public int getMaxIPConnectionAttemptsPerHostname() {
		return _max_connection_address_attempts_per_host;
	}


	public void setMaxIPConnectionAttemptsPerHostname(int attempts) {
		// No range check. The default comes from SystemProperties, and zero means every resolved
		// address is tried.
		_max_connection_address_attempts_per_host = attempts;
	}


    public void setHostRedirect(String hostname, int port, int ssl_port) {
        // Builds separate plain and SSL targets. For example, ("proxy.local", 8080, 8443) gives
        // "proxy.local:8080" and "proxy.local:8443".
        _redirect_host = hostname + ':' + port;
        _redirect_host_ssl = hostname + ':' + ssl_port;
    }


    public void setHostRedirect(String hostname) {
        // A null or empty hostname clears both targets, so getHostRedirect then returns null.
        if(null == hostname || hostname.length()<=0) {
            _redirect_host = null;
            _redirect_host_ssl = null;
        }
        else if(hostname.indexOf(':') != hostname.lastIndexOf(':') && hostname.charAt(0) != '[') {
            // A bare IPv6 address literal has several colons and no port, so it is bracketed and
            // given the standard ports.
            setHostRedirect("[" + hostname + "]", 80, 443);
        }
        else if(hostname.indexOf(':')>0) { // host:port
            // The same host:port is used for both plain and SSL traffic. A bracketed literal such
            // as "[::1]:8080" also ends up here, because its first colon comes after index 0.
            _redirect_host = hostname;
            _redirect_host_ssl = hostname;
        }
        else { // host
            // A bare host gets the HttpConstants default ports for plain and SSL.
            setHostRedirect(hostname, HttpConstants.DEFAULT_PORT, HttpConstants.DEFAULT_SSL_PORT);
        }
    }

    /**
     * Milliseconds; 0 means no timeout.
     */
    public long getSocketTimeout() {
		return _socket_timeout;
	}

    /**
     * Set the amount of time to wait for an IO event on a socket.
     * By default this value is set to 0 (zero) meaning timeout is disabled.
     *
     * @see java.net.Socket#setSoTimeout(int)
     *
     * @param timeout The socket timeout, in milliseconds.  A value of 0 (zero) disables timeout.
     */
    public void setSocketTimeout(long timeout) {
		_socket_timeout = timeout;
	}

	public void setSocketTimeout(Duration timeout) {
		// Stores the Duration converted to milliseconds.
		_socket_timeout = timeout.toMilliSeconds();
	}

	public void setSocketTimeout(long timeout, TimeUnit unit) {
		// Converts to milliseconds first. For example, (30, SECONDS) stores 30000.
		// TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing.
		setSocketTimeout(unit.toMillis(timeout));
	}

	public boolean willUseStrictSSLSecurityChecks() {
		// The default comes from SystemProperties at construction.
		return _strict_ssl_security_checks;
	}

	public void setUseStrictSSLSecurityChecks(boolean enable) {
		_strict_ssl_security_checks = enable;
	}

    public String getHostRedirect(boolean secure) {
        // Both targets are null until setHostRedirect is given a non-empty hostname.
        if(secure)
            return _redirect_host_ssl;
        else
            return _redirect_host;
    }
    
    public void setHostnameResolver(HostnameResolver resolver) {
    	// Keeps the resolver non-null at all times, since the constructors also go through this
    	// setter.
    	if(null==resolver)
    		throw new NullPointerException("resolver");
    	_hostname_resolver = resolver;
    }
    
    public HostnameResolver getHostnameResolver() {
    	return _hostname_resolver;
    }
    
    public boolean getDisableSNI() {
    	return _disable_sni;
    }
    
    public void setDisableSNI(boolean disable) {
    	_disable_sni = disable;
    }
    
    public RecordType getDefaultDnsRecordType() {
    	// Computed lazily and then cached. An IPv4 bound address gives IPv4 records, an IPv6 one
    	// gives IPv6 records, and a null or other address falls back to
    	// RecordType.selectDefaultType(). Setting null through setDefaultDnsRecordType makes the
    	// next call compute the value again.
    	if(null == _default_dns_record_type) {
			if(_networkInterface instanceof Inet4Address) {
				_default_dns_record_type = RecordType.IPv4;
			}
			else if(_networkInterface instanceof Inet6Address) {
				_default_dns_record_type = RecordType.IPv6;
			}
			else {
				_default_dns_record_type = RecordType.selectDefaultType();
			}
    	}

    	return _default_dns_record_type;
    }
    
    public void setDefaultDnsRecordType(RecordType type) {
    	_default_dns_record_type = type;
    }
    
    public RefreshMode getDefaultDnsRefreshMode() {
    	return _default_dns_entry_refresh_mode;
    }
    
    public void setDefaultDnsRefreshMode(RefreshMode mode) {
    	// The refresh mode must never be null; it starts as RefreshMode.DEFAULT_REFRESH_MODE.
    	if(null == mode)
    		throw new NullPointerException("mode");
    	_default_dns_entry_refresh_mode = mode;
    }
    
    public int getSocketReceiveBufferSize() {
    	return _socket_receive_buffer_size;
    }
    
    /**
     * Specify the size of an individual socket's receive buffer on the client.
     * 
     * Set to zero (default) if you want to use OS/system default.
     * 
     * @param size
     */
    public void setSocketReceiveBufferSize(int size) {
    	// Negative sizes are rejected. Zero, the default, leaves the system buffer size in place.
    	if(size<0) {
    		throw new IllegalArgumentException(Integer.toString(size));
    	}
		_socket_receive_buffer_size = size;
    }
    
    public SslConnectionPreferences getSslConnectionPreferences() {
    	return _ssl_connection_prefs;
    }
    
    public void setSslConnectionPreferences(SslConnectionPreferences prefs) {
    	// Null is rejected, so getSslConnectionPreferences always returns a value.
    	if(null == prefs)
    		throw new NullPointerException("prefs");
    	
    	_ssl_connection_prefs = prefs;
    }

	/**
	 * Called for each transaction to decide whether its response content should be saved.
	 */
	public static interface ContentSaveDelegate {
		boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response);
	}

    private iProxyAddressFactory _proxyCalculator = null;
    private ProxyAuthenticationStateFactory _proxy_authentication_state_factory = null;
    private HostnameResolver _hostname_resolver;
    private InetAddress _networkInterface;
    private BandwidthThrottle _incoming_bandwidth_throttle = new BandwidthThrottle();
    private String _redirect_host = null;
    private String _redirect_host_ssl = null;
	private boolean _preserve_content = true;
	private ContentSaveDelegate _save_delegate = RECORDING_SAVE_DELEGATE;
	/**
	 * Read from the SystemProperties singleton once per instance, when the instance is created.
	 */
	private boolean _strict_ssl_security_checks = SystemProperties.getInstance().willUseStrictSslSecurityChecks();
	private int _max_connections_per_host = 2;
	private int _max_connection_address_attempts_per_host = SystemProperties.getInstance().getMaxIpConnectionAttemptsPerHostname();
	private boolean _disable_sni = false;
	/**
	 * Null until getDefaultDnsRecordType fills it in, or until it is set explicitly.
	 */
	private RecordType _default_dns_record_type;
	private RefreshMode _default_dns_entry_refresh_mode = RefreshMode.DEFAULT_REFRESH_MODE;
	private int _socket_receive_buffer_size = 0;
	private SslConnectionPreferences _ssl_connection_prefs = SslConnectionPreferences.DEFAULT_CONNECTION_PREFERENCES;
	
	public static final int MAX_SOCKET_RECEIVE_BUFFER_SIZE = 1073741823;
	/**
	 * Timeout value of 0 means timeout is disabled, which is the default.
	 */
	private long _socket_timeout = 0;
    public static final String LOCALHOST = "127.0.0.1";
    /**
     * Encoded with the platform default charset. Every character of the address is ASCII, so the
     * array holds 9 bytes.
     */
    public static final byte[] LOCALHOST_BYTES = LOCALHOST.getBytes();

	public static final ContentSaveDelegate RECORDING_SAVE_DELEGATE = new ContentSaveDelegate() {
		public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response) {
			return true;
		}
	};
	
	/**
	 * Read once, when the class loads. The field is public and not final, so it can be changed at
	 * runtime; it controls the address logging in the constructor.
	 */
	public static boolean _debug_address = DebugProperties.getDebugState("NetworkContext.debug");

}
