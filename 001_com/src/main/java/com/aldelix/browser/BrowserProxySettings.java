package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.PropertiesStore;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *  This class is used to store the browser settings, including the proxy settings.
 */
public class BrowserProxySettings implements Cloneable, Serializable
{
    /**
     * Leaves every field at its declared default: explicit proxy on, page refresh on, HTTP 1.1 to
     * both proxy and server, and no protocol or exception lists.
     */
    public BrowserProxySettings() {}


    public BrowserProxySettings(
        boolean use_proxy,
        ArrayList proxy_protocols,
        ArrayList exception_list,
        boolean exact_match,
        boolean bypass_local,
        String name)
    {
        // Auto-proxy is always off and has no location through this constructor.
        this(use_proxy, proxy_protocols, exception_list, exact_match, bypass_local, name, false, null);
    }

    /**
     * Only the system-settings flag and the name are set, so the explicit-proxy flag keeps its
     * default of true.
     */
    public static BrowserProxySettings newUsingSystemSettings(String name) {
        BrowserProxySettings bps = new BrowserProxySettings();
        bps.setUseSystemSettings(true);
        bps.setName(name);
        return bps;
    }


    /**
     * The host name doubles as the configuration name. The exceptions list stays null.
     */
    public BrowserProxySettings(
        String hostname,
        int http_port,
        int ssl_port)
    {
        setUseProxy(true);
        setName(hostname);
        setProxy("http", hostname, http_port);
        setProxy("https", hostname, ssl_port);
    }


    /**
     *  A convient constructor that uses the basic proxy sitting on the local machine with the given http and ssl ports.
     */
    public BrowserProxySettings(int http_port, int ssl_port) {
        // Sets an empty, non-null exceptions list. The page refresh call also clears any page
        // refresh resource.
        setUseProxy(true);
        setProxy("http", "127.0.0.1", http_port);
        setProxy("https", "127.0.0.1", ssl_port);
        setProxyExceptions(new ArrayList<String>());
        setPageRefresh(true);
    }

    /**
     * The lists are stored as given, not copied, so later edits by the caller show through here.
     */
    protected BrowserProxySettings(
        boolean use_proxy,
        ArrayList<String> proxy_protocols,
        ArrayList<String> exception_list,
        boolean exact_match,
        boolean bypass_local,
        String name,
        boolean use_autoconfig,
        String autoconfig)
    {
        _use_proxy = use_proxy;
        _proxy_protocols = proxy_protocols;
        _exception_list = exception_list;
        _exception_exact_match = exact_match;
        _bypass_local_addresses = bypass_local;
        _name = name;
        _use_auto_proxy = use_autoconfig;
        _auto_proxy = autoconfig;
    }


    /**
     *  Initialize a BrowserProxySettings from a {@link PropertiesStore}.
     *
     *  @deprecated
     */
    @SuppressWarnings({"deprecation"})
    @Deprecated
    public BrowserProxySettings(PropertiesStore store, String id) {
        // Keys take the form "ProxyConfiguration.<id>.<key>", e.g. id "a" gives
        // "ProxyConfiguration.a.http.port". A missing port falls back to 80 for http and 443 for
        // https. A missing host stores an entry such as "http=:80".
        String prefix = STORAGE_PREFIX + "." + id + ".";
        setName(store.getStringProperty(prefix + NAME_KEY, ""));
        setProxy("http",
                 store.getStringProperty(prefix + HTTP_HOST_KEY, ""),
                 store.getIntProperty(prefix + HTTP_PORT_KEY, 80));
        setProxy("https",
                 store.getStringProperty(prefix + SSL_HOST_KEY, ""),
                 store.getIntProperty(prefix + SSL_PORT_KEY, 443));
        setAutoProxy(store.getStringProperty(prefix + AUTOCONFIG_KEY, ""));
        setUseProxy(store.getBooleanProperty(prefix + USE_PROXY_KEY, false));
        setUseAutoProxy(store.getBooleanProperty(prefix + USE_AUTOPROXY_KEY, false));
        setPageRefresh(store.getBooleanProperty(prefix + PAGE_REFRESH_KEY, false));
        // The values are all read before any key is removed. When the debug flag is set, the
        // legacy keys stay in the store.
        if (!preserve_upgrade_settings) {
            try {
                // Picks only String fields whose name ends in "_KEY" and whose modifiers are
                // exactly private static final. STORAGE_PREFIX and serialVersionUID are therefore
                // never used as keys. A new key constant must follow the same pattern to be
                // cleared.
                for (Field f : BrowserProxySettings.class.getDeclaredFields()) {
                    if (f.getName().endsWith("_KEY") && f.getType() == String.class && f.getModifiers() == (Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL)) {
                        store.removeProperty(prefix + (String) f.get(null));
                    }
                }
            } catch(Exception e) {
                // A failure to clear is only logged; the values already read are kept.
                Debug.log.out("BrowserProxySettings<init>(PropertiesStore, id) - unable to clear legacy configuration settings", e);
            }
        }
    }


    /**
     * clone() is shallow. Only the two lists are copied. Maps, credentials, the calculator and
     * resource objects stay shared with this instance.
     */
    public BrowserProxySettings getClone() {
        try {
            BrowserProxySettings newSet = (BrowserProxySettings) this.clone();
            newSet._proxy_protocols = copyList(_proxy_protocols);
            newSet._exception_list = copyList(_exception_list);
            return newSet;
        } catch (CloneNotSupportedException cnse) {
            // Not expected, since this class implements Cloneable.
            throw new RuntimeException(cnse);
        }
    }


    /**
     *  Construct a new settings with the data from another.  The Arraylists are copied, but the proxy credentials are not.
     */
    public BrowserProxySettings(BrowserProxySettings bps) {
        // Exact-match exceptions are forced on whatever the source had. Resources, HTTP version
        // flags, page refresh, scope, alternate connections and browser preferences take the field
        // defaults.
        this(
                bps._use_proxy,
                copyList(bps._proxy_protocols),
                copyList(bps._exception_list),
                true,
                bps._bypass_local_addresses,
                bps.getName(), // Name may be null
                bps._use_auto_proxy,
                bps._auto_proxy);
    }


    private static <E> ArrayList<E> copyList(ArrayList<E> source) {
        return source == null ? null : new ArrayList<E>(source);
    }



    /**
     * True when auto-proxy is enabled and has a non-empty location, even if the explicit proxy
     * flag is off.
     */
    public boolean useProxy() {
        if (useAutoProxy() && isAutoProxy())
            return true;

        return _use_proxy;
    }

    /**
     *  Check if the settings will use an explicit proxy to route the requests.
     */
    public boolean hasExplicitProxy() {
        return _use_proxy;
    }


    public boolean getUseSystemSettings() {
        return _use_system_settings;
    }

    public void setUseSystemSettings(boolean _use_system_settings) {
        this._use_system_settings = _use_system_settings;
    }


    /**
     * Passing a null resource detaches the setting from any resource.
     */
    public void setUseProxy(boolean use_proxy) {
        setUseProxy(null, use_proxy);
    }

    /**
     *  Set the useProxy setting from the given (optional) resource.
     *
     *  @param  resource    the resource defining the use proxy setting.
     *
     *  @see    <code>useProxy</code>
     */
    void setUseProxy(Object resource, boolean use_proxy) {
        _use_proxy_resource = resource;
        _use_proxy = use_proxy;
    }


    /**
     *  Get the resource defining the use proxy setting.
     *
     *  @return the resource defining the use proxy setting, which will only be null if not originating from a resource.
     */
    Object getUseProxyResource() {
        return _use_proxy_resource;
    }


    /**
     *  Get the connection options these settings originated from, if any.
     */
    List<ConnectionOption<?>> getConnectionOptionsResource() {
        return _connection_options_resource;
    }

    void setConnectionOptionsResource(List<ConnectionOption<?>> options) {
        _connection_options_resource = options;
    }


    /**
     *  Get the resource defining the page refresh setting
     */
    Object getPageRefreshResource() {
        return _page_refresh_resource;
    }

    void setPageRefresh(Object resource, boolean willRefresh)
    {
        this._page_refresh_resource = resource;
        this._page_refresh = willRefresh;
    }

    /**
     *  Flag if the browser should refresh the pages again.
     */
    public boolean willRefresh() {
        return _page_refresh;
    }

    public void setPageRefresh(boolean willRefresh)
    {
        setPageRefresh(null, willRefresh);
    }

    /**
     *  Copy the page refresh setting from the given BrowserProxySettings
     *
     *  @see    willRefresh()
     */
    public void copyPageRefresh(BrowserProxySettings source) {
        // Copies the resource along with the value, so both stay paired.
        setPageRefresh(source._page_refresh_resource, source._page_refresh);
    }

    /**
     * Lists, the calculator and resource objects are copied by reference, so afterwards they are
     * shared with the source. Name, credentials, system-settings flag, auto-detect flag and
     * browser preferences are not copied.
     */
    public void copySettings(BrowserProxySettings source)
    {
        _use_proxy_resource = source._use_proxy_resource;
        _use_proxy = source._use_proxy;
        _bypass_local_addresses = source._bypass_local_addresses;
        _use_auto_proxy = source._use_auto_proxy;
        _proxy_protocols_resource = source._proxy_protocols_resource;
        _proxy_protocols = source._proxy_protocols;
        _exception_list_resource = source._exception_list_resource;
        _exception_list = source._exception_list;
        _exception_calculator = source._exception_calculator;
        _auto_proxy = source._auto_proxy;
        _proxy_version = source._proxy_version;
        _proxy_version_resource = source._proxy_version_resource;
        _http_version11 = source._http_version11;
        _http_version11_resource = source._http_version11_resource;
        _exception_exact_match = source._exception_exact_match;
        _page_refresh_resource = source._page_refresh_resource;
        _page_refresh = source._page_refresh;
        _configuration_scope_resource = source._configuration_scope_resource;
        _system_configuration_scope = source._system_configuration_scope;
        _connection_options_resource = source._connection_options_resource;

        Map<String, BrowserProxySettings> self_subcon = getAlternateConnections();
        Map<String, BrowserProxySettings> source_subcon = source.getAlternateConnections();

        // getAlternateConnections may return the immutable empty map, which must be swapped for a
        // modifiable one before entries can be added.
        if (self_subcon.isEmpty() && !source_subcon.isEmpty()) {
            self_subcon = new LinkedHashMap<String, BrowserProxySettings>();
            _alternate_connections = self_subcon;
        }

        // Drops alternate connections whose key the source lacks; removing through the key set
        // view removes the entries.
        self_subcon.keySet().retainAll(source.getAlternateConnections().keySet());

        for (Map.Entry<String, BrowserProxySettings> me : source_subcon.entrySet())
        {
            // Existing entries are updated in place, recursively. New entries are clones, so they
            // are not shared with the source.
            BrowserProxySettings self_sub_setting = self_subcon.get(me.getKey());
            if (self_sub_setting == null) {
                self_subcon.put(me.getKey(), me.getValue().getClone());
            } else {
                self_sub_setting.copySettings(me.getValue());
            }
        }
    }

    public boolean isAutoProxy()
    {
        // An empty string counts as no auto-proxy.
        return (_auto_proxy != null && _auto_proxy.length() > 0);
    }

    public boolean useAutoProxy()
    {
        return _use_auto_proxy;
    }

    public void setUseAutoProxy(boolean use_auto_proxy)
    {
        _use_auto_proxy = use_auto_proxy;
    }

    public void setAutoProxy(String auto_proxy_url)
    {
        _auto_proxy = auto_proxy_url;
    }


    /**
     *  Get the autoproxy location as it was set, which need not be fully qualified.
     */
    public String getAutoProxy()
    {
        return _auto_proxy;
    }


    /**
     *  Convenience method to fetch the autoproxy URL inside a {@link URL}.  The setAutoProxy method does not
     *  require the string be fully quallified, so this method simply fills that in (assuming http://) so the value
     *  can be returned a the URL.
     *
     *  @return the auto-proxy, or <code>null</code> if no auto-proxy is set
     */
    public URL getAutoProxyUrl() throws MalformedURLException {
        String autoproxy = getAutoProxy();
        if (autoproxy == null || autoproxy.length() == 0)
            return null;

        if (autoproxy.indexOf(":/") < 0) {
            autoproxy = "http://" + autoproxy;
        }

        // Throws MalformedURLException if the prefixed string is still not a valid URL.
        return new URL(autoproxy);
    }

    /**
     *  Get the list of "protocol=host:port" proxy entries, creating it if needed.
     *
     *  @see setProxy(protocol, host, port)
     */
    public ArrayList<String> getProxyProtocols()
    {
        // Created lazily, so this getter never returns null.
        if (_proxy_protocols == null)
            _proxy_protocols = new ArrayList<String>();

        return _proxy_protocols;
    }

    /**
     *  Replace the list of protocol proxy entries.
     *
     *  @see setProxy(protocol, host, port)
     */
    public void setProxyProtocols(ArrayList<String> protos) {
        setProxyProtocols(null, protos);
    }

    /**
     *  Set the list of protocols from the given (optional) resource.
     *
     *  @param  resource    the resource defining the protocol list
     *
     *  @see    <code>getProxyProtocols</code>
     */
    void setProxyProtocols(Object resource, ArrayList<String> protos) {
        _proxy_protocols_resource = resource;
        _proxy_protocols = protos;
    }

    /**
     *  Get the resource defining the protocol list
     *
     */
    Object getProxyProtocolsResource() {
        return _proxy_protocols_resource;
    }


    /**
     *  Get the list of exceptions to the proxy configuration.
     */
    public ArrayList<String> getProxyExceptions()
    {
        // May be null, e.g. after an ignore calculator replaces the list.
        return _exception_list;
    }

    public void setProxyExceptions(ArrayList<String> exceptions) {
        setProxyExceptions(null, exceptions);
    }

    /**
     *  Set the list of exceptions from the given (optional) resource.
     *
     *  @param  resource    the resource defining the exceptions list
     */
    void setProxyExceptions(Object resource, ArrayList<String> exceptions) {
        _exception_list_resource = resource;
        _exception_list = exceptions;
        // The exceptions list and the ignore calculator exclude each other. Setting one clears the
        // other, and both share one resource field.
        _exception_calculator = null;
    }

    /**
     *  Get the resource defining the exceptions list, which will only
     *  be null if the settings have no exceptions list or if the
     *  exceptions list didn't originate from a resource.
     *
     */
    Object getProxyExceptionsResource() {
        return _exception_list_resource;
    }


    /**
     *  Returns the calculator used for resolving the exceptions for this configuration.
     *
     *  @return the exceptions calculator or <code>null</code> if the exceptions list is used
     */
    public iProxyIgnoreCalculator getExceptionCalculator() {
        return _exception_calculator;
    }

    /**
     *  Sets the {@link iProxyIgnoreCalculator} for the exceptions to proxy value.
     */
    void setProxyIgnoreCalculator(Object resource, iProxyIgnoreCalculator calc) {
        // This object is Serializable, so the calculator must be too. Null is accepted and simply
        // clears both exception forms.
        if (calc != null && !(calc instanceof Serializable))
            throw new IllegalArgumentException("Ignore calculator must be saveable");

        _exception_list_resource = resource;
        _exception_list = null;
        _exception_calculator = calc;
    }


    void setProxyHttpVersion11(Object resource, boolean value) {
        _proxy_version_resource = resource;
        _proxy_version = value;
    }


    /**
     *  Setting that defines if clients should use HTTP 1.1 to the proxy server.
     *
     * @see     setProxyHttpVersion11(boolean)
     */
    public boolean willUseProxyHttpVersion11() {
        return _proxy_version;
    }

    Object getProxyHttpVersion11() {
        return _proxy_version_resource;
    }

    /**
     *  Set flag if the user should use HTTP 1.1 version to the proxy server
     *
     * @see     setHttpVersion11
     */
    public void setProxyHttpVersion11(boolean v11) {
        setProxyHttpVersion11(null, v11);
    }


    /**
     *  Setting that defines if clients should use HTTP 1.1 to the web server.
     */
    public boolean willUseHttpVersion11() {
        return _http_version11;
    }


    void setHttpVersion11(Object resource, boolean is_v11) {
        _http_version11_resource = resource;
        _http_version11 = is_v11;
    }


    /**
     *  Get the resource defining the HTTP 1.1 to the web server setting.
     *
     * @see     setHttpVersion11(boolean)
     */
    Object getHttpVersion11() {
        return _http_version11_resource;
    }


    /**
     *  Set flag if the user should use HTTP 1.1 to the web server.
     *
     * @see     setProxyHttpVersion11
     */
    public void setHttpVersion11(boolean v11) {
        setHttpVersion11(null, v11);
    }


    /**
     *  Does this configuration use an exact match on the proxy exceptions.
     *
     *  @return if the exceptions only represent exact matches
     */
    public boolean useExactMatchExceptions() {
        return _exception_exact_match;
    }

    public boolean isUserConfigurationScope() {
        return !_system_configuration_scope;
    }

    void setUserConfigurationScope(Object resource, boolean scopeIsUser) {
        _system_configuration_scope = !scopeIsUser;
        _configuration_scope_resource = resource;
    }


    Object getConfigurationScopeResource() {
        return _configuration_scope_resource;
    }


    public void setUserConfigurationScope(boolean scopeIsUser) {
        setUserConfigurationScope(null, scopeIsUser);
    }

    public String getHttpProxyHost()
    {
        return getProxyHost("http");
    }

    public String getHttpsProxyHost()
    {
        return getProxyHost("https");
    }

    public String getSocksHost()
    {
        return getProxyHost("socks");
    }


    /**
     *  Find the host for a protocol in the configuration.
     */
    public String getProxyHost(String protocol)
    {
        Collection proxies = getProxyProtocols();
        if (proxies == null) {
            return null;
        }

        Iterator i = proxies.iterator();
        while (i.hasNext()) {
            String s = (String)i.next();
            int proto_split = s.indexOf('=');
            // The '=' must sit exactly at the protocol's length, so asking for "http" does not
            // match an "https=..." entry. The first matching entry wins.
            if (proto_split == protocol.length() &&  s.regionMatches(0, protocol, 0, proto_split)) {
                int port_split = s.indexOf(':', proto_split);
                if (port_split < 0)
                    port_split = s.length();

                // E.g. "http=proxy:8080" gives "proxy". With no ':' after '=', the rest of the
                // entry is the host.
                return s.substring(proto_split + 1, port_split);
            }
        }

        return null;
    }

    /**
     *  Set a value for a parameter in the configuration list.
     */

    public void setProxy(String protocol, String host, int port)
    {
        // E.g. ("http", "proxy", 8080) stores "http=proxy:8080".
        setProxy(protocol, host + ":" + port);
    }


    /**
     *  Set a value for a parameter in the configuration list.
     */
    void setProxy(String protocol, String url)
    {
        // An explicit set detaches the protocol list from any resource it came from.
        _proxy_protocols_resource = null;

        if (_proxy_protocols == null) {
            _proxy_protocols = new ArrayList<String>();
        }

        protocol = protocol + '=';

        url = protocol + url;

        // Replaces the first entry for the protocol in place, keeping list order. Otherwise the
        // entry is appended.
        ListIterator<String> i = _proxy_protocols.listIterator();
        while (i.hasNext()) {
            if (i.next().startsWith(protocol)) {
                i.set(url);
                return;
            }
        }

        _proxy_protocols.add(url);
    }


    public int getHttpProxyPort()
    {
        return getProxyPort("http");
    }


    public int getHttpsProxyPort()
    {
        return getProxyPort("https");
    }


    public int getSocksProxyPort()
    {
        return getProxyPort("socks");
    }


    /**
     *  Get a string identifier name for this proxy configuration.
     */
    public String getName()
    {
        return _name;
    }

    /**
     *  Set a string identifier name for this proxy configuration.
     */
    public void setName(String name)
    {
        // Null is accepted only while no name is set. Once named, a configuration cannot be
        // cleared back to null.
        if (name == null && _name != null) {
            throw new NullPointerException();
        }
        _name = name;
    }


    /**
     *  Get the port value in the parameter list for this
     *  protocol.  The default port of "80" is returned if there is a host value but no port,
     *  -1 is returned if there is no configuration for the protocol.
     */
    public int getProxyPort(String protocol)
    {
        ArrayList protocols = getProxyProtocols();
        if (protocols == null) {
            return -1;
        }

        for (int i = 0; i < protocols.size(); i++) {
            String s = (String)protocols.get(i);
            if (s.startsWith(protocol + "=")) {
                s = s.substring(protocol.length() + 1); // Gets right of '='
                StringTokenizer tokenizer = new StringTokenizer(s, ":"); // Split host:port

                if (tokenizer.hasMoreTokens())
                    tokenizer.nextToken(); // Skip the host

                // E.g. "https=proxy:8443" gives 8443. Both "http=proxy" and "http=proxy:abc" give
                // 80. -1 is returned only when no entry matches.
                int port = 80;
                if (tokenizer.hasMoreTokens()) {
                    String port_string = tokenizer.nextToken();
                    try {
                        port = Integer.parseInt(port_string);
                    } catch (NumberFormatException nfe) {}
                }
                return port;
            }
        }
        return -1;

    }

    public boolean getBypassLocalAddresses()
    {
        return _bypass_local_addresses;
    }

    void setBypassLocalAddresses(boolean bypass)
    {
        _bypass_local_addresses = bypass;
    }

    /**
     *  Flag if the configuration's settings were auto-detected.
     */
    boolean getSettingsAutoDetected() {
        return _auto_detect_settings;
    }

    void setSettingsAutoDetected(boolean b) {
        _auto_detect_settings = b;
    }


    /**
     *  Does this configuration want to use socks connections
     *
     *  @return <code>true</code> if socks connections should be used (the "socks" protocol follows the use proxy setting), <code>false</code> if socks shouldn't be used
     */
    public boolean useSocks() {
        // Follows useProxy(), so an enabled auto-proxy location also allows SOCKS when a SOCKS
        // host is listed.
        if (!useProxy()) {
            return false;
        }

        // Check if the configuration has SOCKS
        String socks = getSocksHost();
        if (socks == null) {
            return false;
        }

        // A host made only of whitespace counts as no SOCKS host.
        socks = socks.trim();
        if (socks.length() == 0) {
            return false;
        }

        return true;
    }


    /**
     *  Return the login credentials to be used with the proxy.
     *
     *  @return the identity for the proxy, <code>null</code> if no security is in use
     */
    public FixedIdentity getProxyCredentials() {
        return _proxy_credentials;
    }


    /**
     *  Sets the login credentials to be used with the proxy.
     *
     *  @param      id              the identity for the proxy, <code>null</code> if no security is in use
     */
    public void setProxyCredentials(FixedIdentity id) {
        _proxy_credentials = id;
    }


    /**
     *  Compare this object to another.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof BrowserProxySettings))
            return false;

        BrowserProxySettings bps = (BrowserProxySettings) obj;
        // The name is compared here because equivilentSettings ignores it.
        return equivilentSettings(this, bps) && Utils.equal(_name, bps._name);
    }


    /**
     *  Calculate a hash code for this configuration based on its name, consistent with equals().
     */
    @Override
    public int hashCode() {
        // Uses only the name, which equals() also requires to match. The hash therefore changes
        // whenever setName changes the name.
        return (_name == null ? 0 : _name.hashCode()) ^ BrowserProxySettings.class.hashCode();
    }


    /**
     *  Return the map of browser specific settings, or <code>null</code> if none were set.
     *
     *  @return    <code>Map</code> of the browser's settings
     */
    public Map<String, Serializable> getBrowserUserPreferences() {
        return _browser_parameters;
    }

    /**
     *  This map of settings will be applied to the browser's profile.
     *
     *  @param      params      A map of browser specific parameters.
     */
    public void setBrowserUserPreferences(Map<String, Serializable> params) {
        _browser_parameters = params;
    }


    /**
     *  Set any auxillary connections this browser user should use.
     */
    public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> bps) {
        _alternate_connections = bps;
    }

    /**
     *  Get any auxillary connections this browser user should use, an empty map if there are none.
     */
    public Map<String, BrowserProxySettings> getAlternateConnections() {
        // Returns an immutable empty map when none is set. Callers that add entries must first
        // install their own map.
        if (_alternate_connections == null) {
            _alternate_connections = Collections.emptyMap();
        }
        return _alternate_connections;
    }


    /**
     *  Compare if two settings are functionaly equal.
     *
     * @param   b1        The first browser setting
     * @param   b2        The second browser setting
     * @return            Boolean if these two objects are 'equal'
     */
    public static boolean equivilentSettings(BrowserProxySettings b1, BrowserProxySettings b2)
    {
        if (b1 == b2)
            return true;

        if (b1 == null || b2 == null)
            return false;

        // Resource objects are compared too, so the same values from different resources are not
        // equivalent. Name, system-settings and auto-detect flags, browser preferences and
        // alternate connections are not compared, but credentials are.
        return
            Utils.equal(b1._use_proxy_resource, b2._use_proxy_resource) &&
            b1._use_proxy == b2._use_proxy &&
            b1._bypass_local_addresses == b2._bypass_local_addresses &&
            b1._use_auto_proxy == b2._use_auto_proxy &&
            Utils.equal(b1._proxy_protocols_resource, b2._proxy_protocols_resource) &&
            Utils.equal(b1._proxy_protocols, b2._proxy_protocols) &&
            Utils.equal(b1._exception_list_resource, b2._exception_list_resource) &&
            Utils.equal(b1._exception_list, b2._exception_list) &&
            Utils.equal(b1._exception_calculator, b2._exception_calculator) &&
            Utils.equal(b1._auto_proxy, b2._auto_proxy) &&
            b1._proxy_version == b2._proxy_version &&
            Utils.equal(b1._proxy_version_resource, b2._proxy_version_resource) &&
            b1._http_version11 == b2._http_version11 &&
            Utils.equal(b1._http_version11_resource, b2._http_version11_resource) &&
            b1._exception_exact_match == b2._exception_exact_match &&
            Utils.equal(b1._page_refresh_resource, b2._page_refresh_resource) &&
            b1._page_refresh == b2._page_refresh &&
            Utils.equal(b1._configuration_scope_resource, b2._configuration_scope_resource) &&
            b1._system_configuration_scope == b2._system_configuration_scope &&
            Utils.equal(b1._connection_options_resource, b2._connection_options_resource) &&
            Utils.equal(b1._proxy_credentials, b2._proxy_credentials);
    }


    private boolean _use_system_settings = false;
    private Object _use_proxy_resource;
    private boolean _use_proxy = true;
    private boolean _bypass_local_addresses = false;
    private boolean _use_auto_proxy = false;
    private Object _proxy_protocols_resource = null;
    protected ArrayList<String> _proxy_protocols = null;
    private Object _exception_list_resource = null;
    private ArrayList<String> _exception_list = null;
    private iProxyIgnoreCalculator _exception_calculator = null;
    private String _auto_proxy = null;
    private boolean _proxy_version = true;                     // Default is version 1.1 proxy
    private Object _proxy_version_resource = null;
    private boolean _http_version11 = true;                 // Default is version 1.1 to the web server
    private Object _http_version11_resource = null;
    private boolean  _exception_exact_match;
    private String _name;
    private Object _page_refresh_resource = null;
    private boolean _page_refresh = true;
    private Object _configuration_scope_resource = null;
    private boolean _system_configuration_scope = false;
    private List<ConnectionOption<?>> _connection_options_resource = null;
    private boolean _auto_detect_settings = false;
    private FixedIdentity _proxy_credentials = null;
    private Map<String, Serializable> _browser_parameters = null;
    private Map<String, BrowserProxySettings> _alternate_connections = null;
    /**
     * Read once when the class loads. Later changes to the debug property have no effect.
     */
    public static boolean preserve_upgrade_settings = DebugProperties.getDebugState("BrowserProxySettings.preserve_legacy_settings_on_upgrade");

    @Override
    public String toString() {
        // Lists only the name, proxy flag, protocol entries, auto-proxy state and exceptions.
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nProxy name: " + _name);
        buffer.append("\n  use proxy: " + _use_proxy);
        if (_proxy_protocols != null) {
            Iterator protocols = _proxy_protocols.iterator();
            if (protocols.hasNext()) {
                buffer.append("\n  protocols:");
            }
            while (protocols.hasNext()) {
                buffer.append("\n    " + protocols.next());
            }
        }

        buffer.append("\n  autoproxy configuration [");
        if (useAutoProxy()) {
            buffer.append("ON");
        } else {
            buffer.append("OFF");
        }
        buffer.append("]");
        String auto_proxy = getAutoProxy();
        if (auto_proxy != null) {
            buffer.append(" value=");
            buffer.append(auto_proxy);
        }

        if (_exception_list != null) {
            Iterator exceptions = _exception_list.iterator();
            if (exceptions.hasNext()) {
                buffer.append("\n  exceptions:");
            }
            while (exceptions.hasNext()) {
                buffer.append("\n    " + exceptions.next());
            }
        }

        buffer.append('\n');

        return buffer.toString();
    }



    //
    //  Note: The values here are used to store Deprecated properties read from user profiles, they should not be used for anything else
    //

    /** @deprecated - exists to read old user profiles */
    @Deprecated private static final String STORAGE_PREFIX = "ProxyConfiguration";
    /** @deprecated - exists to read old user profiles */
    @Deprecated private static final String HTTP_HOST_KEY = "http.host";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String HTTP_PORT_KEY = "http.port";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String SSL_HOST_KEY = "ssl.host";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String SSL_PORT_KEY = "ssl.port";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String AUTOCONFIG_KEY = "autoconfig";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String USE_PROXY_KEY = "use_proxy";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String USE_AUTOPROXY_KEY = "use_auto";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String NAME_KEY = "name";
    /** @deprecated -   exists to read old user profiles */
    @Deprecated private static final String PAGE_REFRESH_KEY = "page_refresh";
    /**
     * Must stay fixed so previously serialized settings can still be read.
     */
    static final long serialVersionUID = -7572632374583599114L;
}
