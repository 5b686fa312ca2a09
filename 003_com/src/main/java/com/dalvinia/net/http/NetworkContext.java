package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.InteractiveIdentitySupplier;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.io.BandwidthThrottle;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Manager class for holder network communicatino parameter settings, like the IP network interface to be used, bandwidth limits, etc.
 */
public class NetworkContext {

	@Deprecated
	public NetworkContext() {
		this(new NoProxyCalculator());
	}

	public NetworkContext(iProxyAddressFactory proxyCalculator) {
		// Each context built this way takes whatever address
		// NetworkAddressFactory.getNextAddress() hands out at construction.
		this(proxyCalculator, NetworkAddressFactory.getNextAddress());
	}

	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress networkInterface) {
		this(proxyCalculator, networkInterface, LocalHostnameResolverFactory.INSTANCE);
	}

	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress networkInterface, HostnameResolverFactory hostnameResolverFactory) {
		// Every context gets its own resolver created by the factory.
		this(proxyCalculator, networkInterface, hostnameResolverFactory.createResolver());
	}

	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress networkInterface, HostnameResolver hostnameResolver) {
		// A null calculator, or one that does not use a proxy, is stored as a NoProxyCalculator.
		setProxyCalculator(proxyCalculator);

		_networkInterface = networkInterface;
		if(_debug_address){
			Debug.log.out("NetworkContext using address: " + _networkInterface);
		}

		// Throws NullPointerException when the resolver is null, so construction fails without
		// one.
		setHostnameResolver(hostnameResolver);
	}

	/**
	 * Returns the current proxy calculator in use by this network context.
	 * </p>This may not return null, a NoProxyCalculator is returned instead if one has not been explicitly set.
	 * @return the current proxy calculator in use.
	 */
	public iProxyAddressFactory getProxyCalculator(){
		// setProxyCalculator never stores null, so this fallback only matters if the field is read
		// before a calculator has been set.
		if(_proxyCalculator == null){
			_proxyCalculator = new NoProxyCalculator();
		}

		return _proxyCalculator;
	}

	/**
	 * Returns the current proxy authentication state factory in use by this network context.
	 * </p>This may be null if no proxy authentication is in use.
	 * @return the current proxy authentication state factory.
	 */
	public ProxyAuthenticationStateFactory getProxyAuthenticationStateFactory() {
		return _proxy_authentication_state_factory;
	}

	/**
	 * Sets the network context behavior for determining if the given statrt line requires use of a proxy.
	 * </p>If a proxy is used, an authentication state factory is created that supplies the proxy credentials, if any.
	 * @param proxyCalculator
	 * @see {@link #setProxyCalculator(iProxyAddressFactory, ProxyAuthenticationStateFactory)}
	 */
	public void setProxyCalculator(iProxyAddressFactory proxyCalculator) {
		ProxyAuthenticationStateFactory proxyAuthenticationFactory = null;
		// A credential supplier is only built when a proxy is actually used. Otherwise the
		// two-argument overload receives null.
		if(proxyCalculator != null && proxyCalculator.useProxy()) {
			// set up supplier to respond to proxy domain authentications
			FixedIdentity cachedProxyCredentials = proxyCalculator.getProxyCredentials();
			InteractiveIdentitySupplier proxyIdentitySupplier = new InteractiveIdentitySupplier();

			// Credentials already known to the calculator are preloaded into the supplier before
			// it is wrapped in the registry.
			if(cachedProxyCredentials != null){
				proxyIdentitySupplier.addIdentity(null, cachedProxyCredentials);
			}

			proxyAuthenticationFactory = new UncachedAuthenticationStateRegistry(proxyIdentitySupplier);
		}
		setProxyCalculator(proxyCalculator, proxyAuthenticationFactory);
	}
	/**
	 * Sets the network context behavior for determining if the given statrt line requires use of a proxy.
	 * @param proxyCalculator
	 * @param proxyAuthenticationFactory
	 */
	public void setProxyCalculator(iProxyAddressFactory proxyCalculator, ProxyAuthenticationStateFactory proxyAuthenticationFactory) {
		// With no active proxy, any supplied authentication factory is discarded. A non-null
		// factory therefore exists only alongside a proxy that is in use.
		if(proxyCalculator == null || !proxyCalculator.useProxy()) {
			_proxyCalculator = new NoProxyCalculator();
			_proxy_authentication_state_factory = null;
		}else{
			_proxyCalculator = proxyCalculator;
			_proxy_authentication_state_factory = proxyAuthenticationFactory;
		}
	}

	/**
	 * Sets whether this network context save raw response content bytes on received messages.
	 * @param b
	 */
	public void setPreserveRawContent(boolean b){
		_preserve_content = b;
	}

	/**
	 * Indicates whether this network context will preserve raw response content by default.
	 */
	public boolean willPreserveRawContent(){
		return _preserve_content;
	}

	public boolean checkSaveContentFor(HttpTransaction theTransaction, HttpResponse theResponse)
	{
		// The default delegate is RECORDING_SAVE_DELEGATE, which saves content for every response.
		return _save_delegate.checkSaveContentFor(theTransaction, theResponse);
	}

	public void setContentSaveDelegate(ContentSaveDelegate delegate)
	{
		// Null is rejected so that checkSaveContentFor can always delegate without a check.
		if(delegate == null){
			throw new NullPointerException();
		}
		_save_delegate = delegate;
	}

	public interface ContentSaveDelegate {
		public boolean checkSaveContentFor(HttpTransaction theTransaction, HttpResponse theResponse);
	}

	public boolean connectionsUseStream() { return true; }

	// -------------------------------------------------------
	// IP NETWORK INTERFACE
	// -------------------------------------------------------
	public static final String LOCALHOST = "127.0.0.1";
	public static final byte[] LOCALHOST_BYTES = LOCALHOST.getBytes();
	public static final ContentSaveDelegate RECORDING_SAVE_DELEGATE = new ContentSaveDelegate() {
		@Override
		public boolean checkSaveContentFor(HttpTransaction theTransaction, HttpResponse theResponse) {
			return true;
		}
	};

	/**
	 * Returns the IP address which this NetworkContext instance uses to open outgoing connections.
	 */
	public InetAddress getNetworkInterface()	{
		return _networkInterface;
	}

	public void setIncomingBandwidthLimit(NetworkSpeedSetting bandwidthLimit) {
		// The limit is changed on the one throttle this context owns, so anyone holding the result
		// of getIncomingBandwidthThrottle sees the new limit.
		_incoming_bandwidth_throttle.setBandwidthLimit(bandwidthLimit);
	}

	public BandwidthThrottle getIncomingBandwidthThrottle() {
		return _incoming_bandwidth_throttle;
	}

	public int getMaxConnectionsPerHost() { return _max_connections_per_host; }
	/**
	 * No range check is made here. The default is 2.
	 */
	public void setMaxConnectionsPerHost(int maxConnections) { _max_connections_per_host = maxConnections; }

	// -------------------------------------------------------
	// HOSTNAME REDIRECT
	// -------------------------------------------------------

	public void setHostRedirect(String hostname, int httpPort, int sslPort)	{
		// For example, ("host", 8080, 8443) gives "host:8080" and "host:8443".
		_redirect_host = hostname + ":" + httpPort;
		_redirect_host_ssl = hostname + ":" + sslPort;
	}

	/**
	 * Redirects all connections to the specified hostname.  Useful for load generation systems.
	 * @param hostname
	 */
	public void setHostRedirect(String hostname) {
		if (hostname != null && hostname.length() > 0) {
			// A colon after the first character is taken as an explicit port, and the same value
			// is used for both plain and SSL connections.
			if (hostname.indexOf(':') != hostname.lastIndexOf(':') && hostname.charAt(0) != '[') {
				// A bare IPv6 address literal has several colons and no port, so it is bracketed
				// and given the standard ports.
				setHostRedirect("[" + hostname + "]", 80, 443);
			} else if (hostname.indexOf(':') > 0) {
				_redirect_host = hostname;
				_redirect_host_ssl = hostname;
			} else {
				// With no port given, the standard ports 80 and 443 are used.
				setHostRedirect(hostname, 80, 443);
			}
		} else {
			// Null or empty turns redirection off, and getHostRedirect then returns null.
			_redirect_host = null;
			_redirect_host_ssl = null;
		}
	}

	public long getSocketTimeout() {
		return _socket_timeout;
	}

	/**
	 * Sets the length of time, in milliseconds, to allow socket connections to be idle before closing them because they've timed out.
	 * </p>If the value of this parameter is 0, the socket timeout is ignored.
	 * @param timeout the timeout length in milliseconds.
	 */
	public void setSocketTimeout(long timeout) {
		_socket_timeout = timeout;
	}

	/**
	 * Sets the length of time to allow socket connections to be idle before closing them because they've timed out.
	 */
	public void setSocketTimeout(Duration timeout) {
		_socket_timeout = timeout.toMilliSeconds();
	}

	public void setSocketTimeout(long timeout, TimeUnit units) {
		// For example, (30, SECONDS) is stored as 30000 milliseconds.
		setSocketTimeout(units.toMillis(timeout));
	}

	public boolean willUseStrictSSLSecurityChecks() {
		return _strict_ssl_security_checks;
	}

	/**
	 * Sets whether HTTPS connections should conform to strict SSL security checks, such as hostname validation.
	 * @param useStrictSSLSecurityChecks if this is set to {@code true} certificate and signing checks will be performed against any
	 * certificate presented by the opposite end point in the course of establishing an SSL or TLS connection.  This includes ensuring
	 * that the host part of the URI matches the hostname in the certificate presented by the endpoint.  Turning this off means that
	 * verification will be turned off and the endpoint will not be validated.
	 */
	public void setUseStrictSSLSecurityChecks(boolean useStrictSSLSecurityChecks) {
		_strict_ssl_security_checks = useStrictSSLSecurityChecks;
	}

	public String getHostRedirect(boolean ssl)
	{
		if(ssl){
			return _redirect_host_ssl;
		}
		return _redirect_host;
	}

	/**
	 * Sets the hostname resolver used by this connection to resolve hostname components of a URI to byte arrays.
	 * <br>For example, when preparing to open a connection, the hostname needs to be translated into a byte array network address.
	 * @param hostnameResolver
	 */
	public void setHostnameResolver(HostnameResolver hostnameResolver){
		if(hostnameResolver == null){
			throw new NullPointerException("resolver");
		}

		_hostname_resolver = hostnameResolver;
	}

	/**
	 * Returns the hostname resolver used by this connection to resolver hostname components of a URI to byte arrays.
	 */
	public HostnameResolver getHostnameResolver(){
		return _hostname_resolver;
	}

	/**
	 * Returns true if the SNI TLS extension is disabled, false otherwise.
	 * @return whether the SNI TLS extension is disabled or not.
	 */
	public boolean getDisableSNI(){
		return _disable_sni;
	}

	/**
	 * disables the SNI TLS extension.
	 *
	 * @param disable disabled state of the SNI TLS extension.
	 */
	public void setDisableSNI(boolean disable){
		_disable_sni = disable;
	}

	private HostnameResolver _hostname_resolver;
	private InetAddress	_networkInterface;
	private BandwidthThrottle _incoming_bandwidth_throttle = new BandwidthThrottle();
	private String _redirect_host = null;
	private String _redirect_host_ssl = null;
	private boolean	_preserve_content = true;
	private ContentSaveDelegate _save_delegate = RECORDING_SAVE_DELEGATE;
	/**
	 * The default comes from the system properties when the context is constructed, not when the
	 * value is read.
	 */
	private boolean _strict_ssl_security_checks = SystemProperties.getInstance().willUseStrictSslSecurityChecks();
	private int _max_connections_per_host = 2;
	private boolean _disable_sni = false;

	// zero is ignored
	private long _socket_timeout = 0;

	private iProxyAddressFactory _proxyCalculator = null;
	private ProxyAuthenticationStateFactory _proxy_authentication_state_factory = null;

	
	/** JVM parameter to enable printout of source NetworkAddress handing out value. */
	public static boolean _debug_address = DebugProperties.getDebugState("NetworkContext.debug");
}
