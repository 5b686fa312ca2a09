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
 * NetworkContext
 */
public class NetworkContext {
	/**
	 * Decides per transaction whether the response content is kept. The context always has one of
	 * these, and RECORDING_SAVE_DELEGATE is the default.
	 */
	public interface ContentSaveDelegate {
		boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response);
	}

	/**
	 * Main default constructor. Used to create a NetworkContext using an Address from the {@link NetworkAddressFactory}
	 */
	@Deprecated
	public NetworkContext() {
		// Starts with no proxy. The chain then takes the next address from NetworkAddressFactory
		// and uses the local hostname resolver.
		this(new NoProxyCalculator());
	}

	/**
	 * Main constructor. Note: Uses an Address from the {@link NetworkAddressFactory}.
	 * @param proxyCalculator - iProxyAddressFactory.
	 */
	public NetworkContext(iProxyAddressFactory proxyCalculator) {
		// Each call takes the next address from NetworkAddressFactory, so contexts built this way
		// may bind different source addresses.
		this(proxyCalculator, NetworkAddressFactory.getNextAddress());
	}

	/**
	 * Constructor.
	 * @param proxyCalculator - iProxyAddressFactory.
	 * @param network_interface - InetAddress.
	 */
	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress network_interface) {
		this(proxyCalculator, network_interface, LocalHostnameResolverFactory.INSTANCE);
	}

	/**
	 * Constructor.
	 * @param proxyCalculator - iProxyAddressFactory.
	 * @param network_interface - InetAddress.
	 * @param hostnamefactory - HostnameResolverFactory.
	 */
	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress network_interface, HostnameResolverFactory hostnamefactory) {
		// Each context gets its own resolver from the factory.
		this(proxyCalculator, network_interface, hostnamefactory.createResolver());
	}

	/**
	 * Main constructor.
	 * @param proxyCalculator - iProxyAddressFactory.
	 * @param network_interface - InetAddress.
	 * @param resolver - HostnameResolver.
	 */
	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress network_interface, HostnameResolver resolver) {
		// The proxy and interface fields are assigned before the resolver check. A null resolver
		// then throws NullPointerException from setHostnameResolver.
		setProxyCalculator(proxyCalculator);
		_networkInterface = network_interface;
		if (_debug_address) {
			Debug.log.out("NetworkContext using address: " + _networkInterface);
		}
		setHostnameResolver(resolver);
	}

	/**
	 * Never returns null. A missing calculator is replaced by a NoProxyCalculator, and that
	 * replacement is kept.
	 */
	public iProxyAddressFactory getProxyCalculator() {
		if(_proxyCalculator == null) {
			 _proxyCalculator=new NoProxyCalculator();
		}

		return _proxyCalculator;
	}

	/**
	 * Null whenever no proxy is in use.
	 */
	public ProxyAuthenticationStateFactory getProxyAuthenticationStateFactory() {
		return _proxy_authentication_state_factory;
	}

	/**
	 * Proxy authentication state is built only when the calculator reports useProxy(). Fixed
	 * credentials, if any, are added to the supplier with a null first argument.
	 */
	public void setProxyCalculator(iProxyAddressFactory proxyCalculator) {
		ProxyAuthenticationStateFactory proxyauth = null;
		if (proxyCalculator != null && proxyCalculator.useProxy()) {
			FixedIdentity id = proxyCalculator.getProxyCredentials();
			InteractiveIdentitySupplier supplier = new InteractiveIdentitySupplier();
			if (id != null) {
				supplier.addIdentity(null, id);
			}
			proxyauth = new UncachedAuthenticationStateRegistry(supplier);
		}

		setProxyCalculator(proxyCalculator, proxyauth);
	}

	/**
	 * A null calculator, or one whose useProxy() is false, becomes a NoProxyCalculator and the
	 * given auth factory is dropped. So the auth factory is non-null only alongside a proxy that
	 * is in use.
	 */
	public void setProxyCalculator(iProxyAddressFactory proxyCalculator, ProxyAuthenticationStateFactory proxyauth) {
		if (proxyCalculator != null && proxyCalculator.useProxy()) {
			_proxyCalculator = proxyCalculator;
			_proxy_authentication_state_factory = proxyauth;
		} else {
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
	 * The delegate is never null, because the setter rejects null and the field starts as
	 * RECORDING_SAVE_DELEGATE.
	 */
	public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response) {
		return _save_delegate.checkSaveContentFor(txn, parsed_response);
	}

	public void setContentSaveDelegate(ContentSaveDelegate delegate) {
		if (delegate == null) {
			throw new NullPointerException();
		}
		_save_delegate = delegate;
	}

	/**
	 * Check if connections use stream data.
	 * @return True.
	 */
	public boolean connectionsUseStream() {
		return true;
	}

	public InetAddress getNetworkInterface() {
		return _networkInterface;
	}

	public void setIncomingBandwidthLimit(NetworkSpeedSetting setting) {
		_incoming_bandwidth_throttle.setBandwidthLimit(setting);
	}

	public BandwidthThrottle getIncomingBandwidthThrottle() {
		return _incoming_bandwidth_throttle;
	}

	public int getMaxConnectionsPerHost() {
		return _max_connections_per_host;
	}

	public void setMaxConnectionsPerHost(int max_connections_per_host) {
		_max_connections_per_host = max_connections_per_host;
	}

	public int getMaxIPConnectionAttemptsPerHostname() {
		return _max_connection_address_attempts_per_host;
	}

	public void setMaxIPConnectionAttemptsPerHostname(int attempts) {
		_max_connection_address_attempts_per_host = attempts;
	}

	/**
	 * Builds "host:port" strings. For example, ("h", 8080, 8443) gives "h:8080" for plain
	 * connections and "h:8443" for SSL.
	 */
	public void setHostRedirect(String hostname, int port, int ssl_port) {
		_redirect_host = hostname + ":" + port;
		_redirect_host_ssl = hostname + ":" + ssl_port;
	}

	/**
	 * A null or empty hostname clears both redirects.
	 */
	public void setHostRedirect(String hostname) {
		if ((hostname != null) && (hostname.length() > 0)) {
			if (hostname.indexOf(':') != hostname.lastIndexOf(':') && hostname.charAt(0) != '[') {
				// A bare IPv6 address literal has several colons and no port, so it is bracketed
				// and given the standard ports.
				setHostRedirect("[" + hostname + "]", 80, 443);
			} else if (hostname.indexOf(':') > 0) {
				// Port specified
				_redirect_host = hostname;
				_redirect_host_ssl = hostname;
			} else {
				// Without a port, the defaults are 80 for plain and 443 for SSL.
				setHostRedirect(hostname, 80, 443);
			}

		} else {
			_redirect_host = null;
			_redirect_host_ssl = null;
		}
	}

	public long getSocketTimeout() {
		return _socket_timeout;
	}

	public void setSocketTimeout(long timeout) {
		_socket_timeout = timeout;
	}

	/**
	 * Stored in milliseconds. Zero means no timeout.
	 */
	public void setSocketTimeout(Duration timeout) {
		_socket_timeout = timeout.toMilliSeconds();
	}

	/**
	 * Converted to milliseconds, e.g. (2, SECONDS) stores 2000.
	 */
	public void setSocketTimeout(long timeout, TimeUnit unit) {
		setSocketTimeout(unit.toMillis(timeout));
	}

	public boolean willUseStrictSSLSecurityChecks() {
		return _strict_ssl_security_checks;
	}

	public void setUseStrictSSLSecurityChecks(boolean value) {
		_strict_ssl_security_checks = value;
	}

	/**
	 * Returns null when no redirect is set.
	 */
	public String getHostRedirect(boolean secure) {
		if (secure) {
			return _redirect_host_ssl;
		}
		return _redirect_host;
	}

	public void setHostnameResolver(HostnameResolver resolver) {
		if(resolver == null) {
			throw new NullPointerException("resolver");
		}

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

	/**
	 * Derived lazily from the bound address family and cached. An Inet4Address gives IPv4 records
	 * and an Inet6Address gives IPv6. Anything else, including a null interface, defers to
	 * RecordType. Setting null through the setter makes the next call derive it again.
	 */
	public RecordType getDefaultDnsRecordType() {
		if (_default_dns_record_type == null) {
			if (_networkInterface instanceof Inet4Address) {
				_default_dns_record_type = RecordType.IPv4;
			} else if (_networkInterface instanceof Inet6Address) {
				_default_dns_record_type = RecordType.IPv6;
			} else {
				_default_dns_record_type = RecordType.selectDefaultType();
			}
		}

		return _default_dns_record_type;
	}

	public void setDefaultDnsRecordType(RecordType r) {
		_default_dns_record_type = r;
	}

	public RefreshMode getDefaultDnsRefreshMode() {
		return _default_dns_entry_refresh_mode;
	}

	public void setDefaultDnsRefreshMode(RefreshMode mode) {
		if (mode == null) {
			throw new NullPointerException("mode");
		}

		_default_dns_entry_refresh_mode = mode;
	}

	public int getSocketReceiveBufferSize() {
		return _socket_receive_buffer_size;
	}

	/**
	 * Zero is allowed and means the platform default. Negative sizes throw
	 * IllegalArgumentException.
	 */
	public void setSocketReceiveBufferSize(int size) {
		if (size < 0) {
			throw new IllegalArgumentException(Integer.toString(size));
		}

		_socket_receive_buffer_size = size;
	}

	public SslConnectionPreferences getSslConnectionPreferences() {
		return _ssl_connection_prefs;
	}

	public void setSslConnectionPreferences(SslConnectionPreferences prefs) {
		if (prefs == null) {
			throw new NullPointerException("prefs");
		}

		_ssl_connection_prefs = prefs;
	}

	/**
	 * The proxy calculator, to determine where to send requests.
	 */
	private iProxyAddressFactory _proxyCalculator = null;

	private ProxyAuthenticationStateFactory _proxy_authentication_state_factory = null;

	private HostnameResolver _hostname_resolver;

	/**
	 * The Source InetAddress of User's machine.
	 */
	private InetAddress _networkInterface;

	/**
	 * Incoming bandwidth should be throttled to at this value.
	 */
	private BandwidthThrottle _incoming_bandwidth_throttle = new BandwidthThrottle();

	/**
	 * If non-null, redirect all outbound connections to this host.
	 */
	private String _redirect_host = null;

	/**
	 * If non-null, redirect all outbound SSL connections to this host.
	 */
	private String _redirect_host_ssl = null;

	/**
	 * Exactly what it sounds like, controls whether or not to save the raw content of the incoming data.
	 */
	private boolean _preserve_content = true;

	/**
	 * Delegate for determining if response data should be saved
	 */
	private ContentSaveDelegate _save_delegate = RECORDING_SAVE_DELEGATE;

	/**
	 * Flag for control whether to perform strict SSL security checks.
	 */
	private boolean _strict_ssl_security_checks = SystemProperties.getInstance().willUseStrictSslSecurityChecks();

	/**
	 * Determines the maximum number of concurrent connections able to be made through this NetworkContext to any given host/port combination.
	 */
	private int _max_connections_per_host = 2;

	/**
	 * Determines the maximum number of connection attempts that should be made to any given hostname repectively.
	 */
	private int _max_connection_address_attempts_per_host = SystemProperties.getInstance().getMaxIpConnectionAttemptsPerHostname();

	/**
	 * Flag for controlling whether or not Server Name Indication is used.
	 */
	private boolean _disable_sni = false;

	/**
	 * The DNS record type to try to retrieve by default.
	 */
	private RecordType _default_dns_record_type;

	/**
	 * For DNS entries, determines conditions under which they should be refreshed.
	 */
	private RefreshMode _default_dns_entry_refresh_mode = RefreshMode.DEFAULT_REFRESH_MODE;

	/**
	 * Byte buffer size for receive I/O operations. A value of zero indicates platform default.
	 */
	private int _socket_receive_buffer_size = 0;

	/**
	 * SSL connection preferences
	 */
	private SslConnectionPreferences _ssl_connection_prefs = SslConnectionPreferences.DEFAULT_CONNECTION_PREFERENCES;

	/**
	 * The maximum allowed socket receive buffer size.
	 */
	public static final int MAX_SOCKET_RECEIVE_BUFFER_SIZE = 1024 * 1024 * 1024 - 1;

	/**
	 * The number of milliseconds to set on the software socket in which I/O operations can sit idle without completing. A value of zero indicates an infinite timeout.
	 */
	private long _socket_timeout = 0;

	public static final String LOCALHOST = "127.0.0.1";
	public static final byte[] LOCALHOST_BYTES = LOCALHOST.getBytes();

	/**
	 * Trivial save delegate object
	 */
	public static final ContentSaveDelegate RECORDING_SAVE_DELEGATE = new ContentSaveDelegate() {
		// Keeps the content of every response.
		@Override
		public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response) {
			return true;
		}
	};

	/**
	 * Read once when the class loads. When true, every constructor logs the address it chose.
	 */
	public static boolean _debug_address = DebugProperties.getDebugState("NetworkContext.debug");
}
