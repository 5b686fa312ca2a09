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
 * Description of the proxy configuration's parameters.
 */
public class BrowserProxySettings
  implements Cloneable, Serializable
{

  public BrowserProxySettings()
  {
    // empty
  }

  /**
   * Constructs a BrowserProxySettings that tells the browser
   * to use system settings.
   * 
   * @param name the logical name to use to identify this configuration
   * 
   * @return a BrowserProxySettings whose "use system settings" is enabled, and
   *   has the given logical name.
   */
  public static BrowserProxySettings newUsingSystemSettings(String name)
  {
    BrowserProxySettings settings = new BrowserProxySettings();
    settings.setUseSystemSettings(true);
    settings.setName(name);
    return settings;
  }

  /**
   * Delegates with autoproxy disabled and no autoproxy script.
   */
  public BrowserProxySettings(boolean use_proxy, ArrayList protocol_urls, ArrayList exceptions,
                              boolean vary_per_version, boolean bypass_localhost, String id)
  {
    this(use_proxy, protocol_urls, exceptions, vary_per_version, bypass_localhost, id, false, null);
  }

  /**
   * Convenience method for creation-time configuration.  Note that with this
   * method any proxy settings currently mapped will be overwritten.
   *
   * @param hostname a proxy host for both HTTP and SSL traffic
   */
  public BrowserProxySettings(String hostname, int http_port, int ssl_port)
  {
    // setName accepts a null hostname here because no name has been set yet. Each entry is stored
    // as "protocol=host:port".
    setUseProxy(true);
    setName(hostname);
    setProxy("http", hostname, http_port);
    setProxy("https", hostname, ssl_port);
  }
  
  
  /**
   * Convenience method for creation-time configuration.  The host is
   * presumed to be 127.0.0.1.
   * @param http_port the http port to use
   * @param ssl_port the ssl port to use
   */
  public BrowserProxySettings(int http_port, int ssl_port)
  {
    setUseProxy(true);
    setProxy("http", "127.0.0.1", http_port);
    setProxy("https", "127.0.0.1", ssl_port);
    // Starts with an empty exception list instead of null. Both setters also clear any resource
    // marker.
    setProxyExceptions(new ArrayList<String>());
    setPageRefresh(true);
  }

  /**
   * Specifies a proxy configuration using an instantiation to
   * set all possible parameters.
   *
   * @param use_proxy whether to use proxy at all
   * @param protocol_urls a list of urls for a particular protocol.  Each
   *   string has the form 'protocol=host:port'.
   * @param exceptions A list of host urls to not proxy.
   * @param vary_versions whether proxy exceptions should be matched exactly
   * @param bypass_localhost whether to bypass the proxy for local addresses
   */
  protected BrowserProxySettings(boolean use_proxy, ArrayList<String> protocol_urls,
                                 ArrayList<String> exceptions, boolean vary_versions,
                                 boolean bypass_localhost, String id, boolean use_autoproxy,
                                 String autoproxy)
  {
    _use_proxy = use_proxy;
    _proxy_protocols = protocol_urls;
    _exception_list = exceptions;
    _exception_exact_match = vary_versions;
    _bypass_local_addresses = bypass_localhost;
    _name = id;

    _use_auto_proxy = use_autoproxy;
    _auto_proxy = autoproxy;
  }

  @Deprecated
  public BrowserProxySettings(PropertiesStore store, String id)
  {
    // Keys look like "ProxyConfiguration.<id>.http.host". For example, id "main" gives
    // "ProxyConfiguration.main.http.host".
    String prefix = STORAGE_PREFIX + "." + id + ".";
    setName(store.getStringProperty(prefix + NAME_KEY, ""));
    // A missing host still creates an entry, for example "http=:80". The default ports are 80 and
    // 443.
    setProxy("http", store.getStringProperty(prefix + HTTP_HOST_KEY, ""), store.getIntProperty(prefix + HTTP_PORT_KEY, 80));
    setProxy("https", store.getStringProperty(prefix + SSL_HOST_KEY, ""), store.getIntProperty(prefix + SSL_PORT_KEY, 443));
    setAutoProxy(store.getStringProperty(prefix + AUTOCONFIG_KEY, ""));
    setUseProxy(store.getBooleanProperty(prefix + USE_PROXY_KEY, false));
    setUseAutoProxy(store.getBooleanProperty(prefix + USE_AUTOPROXY_KEY, false));
    setPageRefresh(store.getBooleanProperty(prefix + PAGE_REFRESH_KEY, false));

    // Unless the debug flag asks to keep them, the legacy keys are deleted from the store after
    // they have been read.
    if (!preserve_upgrade_settings) {
      try {
      // clear out old "key/url" setting using brute force
      Field[] fields = BrowserProxySettings.class.getDeclaredFields();
      // Only fields ending in "_KEY", of type String, and declared exactly private static final
      // are removed. STORAGE_PREFIX does not match. Any new constant that fits this pattern will
      // also be deleted from the store.
      for (Field f : fields) {
        if (f.getName().endsWith("_KEY") &&
            f.getType() == String.class &&
            f.getModifiers() == (Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL)) {
          store.removeProperty(prefix + f.get(null));
        }
      }
      } catch (Exception e) {
        // A failure is only logged. The store may be partly cleared, and the object is still
        // constructed from the values already read.
        Debug.log.out("BrowserProxySettings<init>(PropertiesStore, id) - unable to clear legacy configuration settings", e);
      }
    }
  }

  /**
   * Shallow clone. Only the protocol and exception lists are copied. The calculator, credentials,
   * browser preferences and alternate-connection map stay shared with the original.
   */
  public BrowserProxySettings getClone()
  {
    try {
    BrowserProxySettings newSet = (BrowserProxySettings) clone();
    newSet._proxy_protocols = copyList(_proxy_protocols);
    newSet._exception_list = copyList(_exception_list);
    return newSet;
    } catch (CloneNotSupportedException cnse) {
      // Cannot happen in practice, because this class implements Cloneable.
      throw new RuntimeException(cnse);
    }
  }

  /**
   * Copies the state of a BrowserProxySettings without regard to resource information.
   * @param bps the proxy settings from which to copy state
   */
  public BrowserProxySettings(BrowserProxySettings bps)
  {
    // Copies only the listed fields. Resources, page refresh, HTTP version flags, credentials,
    // scope and system-settings use all fall back to the field defaults, and exact matching is
    // forced on.
    this(bps._use_proxy,
         copyList(bps._proxy_protocols), copyList(bps._exception_list),
         true, // always use exact-match exceptions
         bps._bypass_local_addresses, bps.getName(),
         bps._use_auto_proxy, bps._auto_proxy);
  }
  
  
  private static <E> ArrayList<E> copyList(ArrayList<E> list)
  {
    return (list == null ? null : new ArrayList<E>(list));
  }
  
  /**
   * Test for an auto proxy and if it is enabled.
   * @return true if an autoproxy script is set and autoproxy is enabled.
   * Otherwise, whether an explicit proxy is enabled.
   */
  public boolean useProxy()
  {
   // An enabled autoproxy with a non-empty script overrides the explicit-proxy flag.
   if (useAutoProxy() && isAutoProxy()) return true;
   return _use_proxy;
  }
  
  
  /**
   * Test whether the explicit proxy is enabled.
   * Does not care what the use automatic setting is.
   * 
   * @return true if the explicit proxy is enabled.
   */
  public boolean hasExplicitProxy()
  {
    return _use_proxy;
  }
  
  
  public boolean getUseSystemSettings()
  {
    return _use_system_settings;
  }
  
  public void setUseSystemSettings(boolean use_system_settings)
  {
    _use_system_settings = use_system_settings;
  }

  public void setUseProxy(boolean use_proxy)
  {
    setUseProxy(null, use_proxy);
  }

  /**
   * The resource is stored next to the value. Public setters pass null, so a plain set also clears
   * the resource.
   */
  void setUseProxy(Object resource, boolean use_proxy)
  {
    _use_proxy_resource = resource;
    _use_proxy = use_proxy;
  }

  Object getUseProxyResource()
  {
    return _use_proxy_resource;
  }

  List<ConnectionOption<?>> getConnectionOptionsResource()
  {
    return _connection_options_resource;
  }

  void setConnectionOptionsResource(List<ConnectionOption<?>> options)
  {
    _connection_options_resource = options;
  }

  Object getPageRefreshResource()
  {
    return _page_refresh_resource;
  }

  void setPageRefresh(Object resource, boolean will_refresh)
  {
    _page_refresh_resource = resource;
    _page_refresh = will_refresh;
  }

  /**
   * Test if a page refresh is necessary.
   */
  public boolean willRefresh()
  {
    return _page_refresh;
  }

  public void setPageRefresh(boolean refresh)
  {
    setPageRefresh(null, refresh);
  }

  public void copyPageRefresh(BrowserProxySettings source)
  {
    setPageRefresh(source._page_refresh_resource, source._page_refresh);
   }

  /**
   * The lists are shared with the source, not copied. Name, system-settings use, auto-detect flag,
   * credentials and browser preferences are left unchanged.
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
    // getAlternateConnections may return the immutable empty map. It must be replaced by a mutable
    // map before any put.
    if (self_subcon.isEmpty() && !source_subcon.isEmpty()) _alternate_connections = self_subcon = new LinkedHashMap<String, BrowserProxySettings>();
    // Drops alternate connections that the source no longer has.
    self_subcon.keySet().retainAll(source.getAlternateConnections().keySet());
    for (Map.Entry<String, BrowserProxySettings> me : source_subcon.entrySet()) {
      BrowserProxySettings self_sub_setting = self_subcon.get(me.getKey());
      if (self_sub_setting == null) {
        // New entries are cloned so that later edits here do not change the source's lists.
        self_subcon.put(me.getKey(), me.getValue().getClone());
      }
      else {
        // Existing entries are updated in place, recursively.
        self_sub_setting.copySettings(me.getValue());
      }
    }
  }

  /**
   * Gets whether this proxy has an autoproxy script specified,
   * not whether autoproxy should be used.
   */
  public boolean isAutoProxy()
  {
    // Null and "" count as no script. A whitespace-only string counts as set.
    if (_auto_proxy != null &&
        _auto_proxy.length() > 0) return true;
    return false;
  }

  /**
   * Gets whether we should use the autoproxy script settings.
   * You can check the actual script value using getAutoProxy().
   */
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

  public String getAutoProxy()
  {
    return _auto_proxy;
  }

  public URL getAutoProxyUrl()
    throws MalformedURLException
  {
    String autoproxy = getAutoProxy();
    if (autoproxy == null ||
        autoproxy.length() == 0) return null;
    if (autoproxy.indexOf(":/") < 0) autoproxy = "http://" + autoproxy;
    return new URL(autoproxy);
  }

  // get the protocol information for the proxy
  public ArrayList<String> getProxyProtocols()
  {
    // Created lazily, so this getter never returns null.
    if (_proxy_protocols == null) {
      _proxy_protocols = new ArrayList<String>();
    }
    return _proxy_protocols;
  }

  /**
   * Set the actual controlling data structure associated with this proxy.
   * @param protocols a list of entries of the form 'protocol=host:port'
   */
  public void setProxyProtocols(ArrayList<String> protocols)
  {
    setProxyProtocols(null, protocols);
  }

  void setProxyProtocols(Object resource, ArrayList<String> protocols)
  {
    _proxy_protocols_resource = resource;
    _proxy_protocols = protocols;
  }

  Object getProxyProtocolsResource()
  {
    return _proxy_protocols_resource;
  }

  public ArrayList<String> getProxyExceptions()
  {
    return _exception_list;
  }

  public void setProxyExceptions(ArrayList<String> exceptions)
  {
    setProxyExceptions(null, exceptions);
  }

  void setProxyExceptions(Object resource, ArrayList<String> exceptions)
  {
    _exception_list_resource = resource;
    _exception_list = exceptions;
    // The list and the calculator exclude each other. Setting a list discards the calculator.
    _exception_calculator = null;
  }

  Object getProxyExceptionsResource()
  {
    return _exception_list_resource;
  }

  public iProxyIgnoreCalculator getExceptionCalculator()
  {
    return _exception_calculator;
  }

  void setProxyIgnoreCalculator(Object resource, iProxyIgnoreCalculator calc)
  {
    // Must be Serializable because this class is Serializable and the field is not transient.
    if (calc != null && !(calc instanceof Serializable)) {
      throw new IllegalArgumentException("Ignore calculator must be saveable");
    }
    // Setting a calculator discards the exception list.
    _exception_list_resource = resource;
    _exception_list = null;
    _exception_calculator = calc;
  }

  void setProxyHttpVersion11(Object resource, boolean value)
  {
    _proxy_version_resource = resource;
    _proxy_version = value;
  }

  public boolean willUseProxyHttpVersion11()
  {
    return _proxy_version;
  }

  Object getProxyHttpVersion11()
  {
    return _proxy_version_resource;
  }

  /**
   * This should specify whether to use HTTP/1.1
   * protocol when connecting to the proxy.
   */
  public void setProxyHttpVersion11(boolean v11)
  {
    setProxyHttpVersion11(null, v11);
  }

  /**
   * Get what our wire protocol is to
   * communicate with our proxy.
   */
  public boolean willUseHttpVersion11()
  {
    return _http_version11;
  }

  void setHttpVersion11(Object resource, boolean is_v11)
  {
    _http_version11_resource = resource;
    _http_version11 = is_v11;
  }

  Object getHttpVersion11()
  {
    return _http_version11_resource;
  }

  /**
   * This should specify what wire protocol we use to
   * communicate with our proxy.
   */
  public void setHttpVersion11(boolean v11)
  {
    setHttpVersion11(null, v11);
  }

  /**
   * Gets whether proxy exceptions of this configuration should be matched exactly.
   */
  public boolean useExactMatchExceptions()
  {
    return _exception_exact_match;
  }

  public boolean isUserConfigurationScope()
  {
    return !_system_configuration_scope;
  }

  void setUserConfigurationScope(Object resource, boolean scope)
  {
    // Stored inverted. The default of false means user scope.
    _system_configuration_scope = !scope;
    _configuration_scope_resource = resource;
  }

  Object getConfigurationScopeResource()
  {
    return _configuration_scope_resource;
  }

  public void setUserConfigurationScope(boolean user)
  {
    setUserConfigurationScope(null, user);
  }

  // get proxy host and port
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

  public String getProxyHost(String protocol)
  {
    Collection<String> protocols = getProxyProtocols();
    if (protocols == null) return null;

    Iterator<String> i = protocols.iterator();
    while (i.hasNext()) {
      String s = i.next();
      // The '=' must sit exactly at protocol.length(), so "http" does not match an "https=" entry.
      int proto_split = s.indexOf('=');
      if (proto_split == protocol.length() &&
        s.regionMatches(0, protocol, 0, proto_split)) {
        int port_split = s.indexOf(':', proto_split);
        if (port_split < 0) port_split = s.length();
        return s.substring(proto_split + 1, port_split);
      }
    }
    return null;
  }

  /**
   * Set the host and port for a given protocol.
   *
   * @param protocol the protocol to set the proxy for
   * @param host the proxy host value
   * @param port the proxy port value
   */
  public void setProxy(String protocol, String host, int port)
  {
    setProxy(protocol, host + ":" + port);
  }

  /**
   * Set the url for a given protocol.  The url must contain enough
   * information to determine the host and port.
   *
   * @param protocol the protocol to set the proxy for
   * @param url the proxy url for the given protocol
   */
  void setProxy(String protocol, String url)
  {
    // Any explicit set drops the resource marker for the protocol list.
    _proxy_protocols_resource = null;

    if (_proxy_protocols == null) _proxy_protocols = new ArrayList<String>();
    // Including '=' keeps "http=" from matching "https=" entries.
    protocol += '=';
    url = protocol + url;

    ListIterator<String> i = _proxy_protocols.listIterator();
    while (i.hasNext()) {
      String o = i.next();
      if (o.startsWith(protocol)) {
        // Replaces the first entry for this protocol in place, so list order is kept. Otherwise
        // the entry is appended.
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

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    // Null is allowed only while no name is set. Once named, the name can change but cannot be
    // cleared.
    if (name == null && _name != null) throw new NullPointerException();
    _name = name;
  }

  public int getProxyPort(String protocol)
  {
    ArrayList protocols = getProxyProtocols();
    if (protocols == null) return - 1;
    for (int i = 0; i < protocols.size(); i++) {
      String s = (String) protocols.get(i);
      if (!s.startsWith(protocol + "=")) continue;
      // Skips the protocol and '='. For example, "https=h:8443" gives "h:8443", and the port is
      // 8443.
      s = s.substring(protocol.length() + 1);
      StringTokenizer tokenizer = new StringTokenizer(s, ":");
      if (tokenizer.hasMoreTokens()) tokenizer.nextToken(); // skip host name
      // Used when no port follows the host or the port is not numeric. -1 means no entry for the
      // protocol.
      int port = 80; // default port
      if (tokenizer.hasMoreTokens()) {
        String port_string = tokenizer.nextToken();
        try {
          port = Integer.parseInt(port_string);
        }
        catch (NumberFormatException e) {
        }
      }
      return port;
    }
    return - 1;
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
   * Test whether this is state that was automatically detected.
   */
  boolean getSettingsAutoDetected()
  {
    return _auto_detect_settings;
  }

  /**
   * Sets whether this is state that was automatically detected.
   */
  void setSettingsAutoDetected(boolean b)
  {
    _auto_detect_settings = b;
  }

  /**
   * Test whether we should include socks settings for this configuration.  For
   * this to be true, the socks host must be non-null and non-empty and the proxy enabled.
   */
  public boolean useSocks()
  {
    if (!useProxy()) return false;
    String socks = getSocksHost();
    if (socks == null) return false;
    // A whitespace-only SOCKS host counts as none.
    socks = socks.trim();
    if (socks.length() == 0) return false;
    return true;
  }

  public FixedIdentity getProxyCredentials()
  {
    return _proxy_credentials;
  }

  public void setProxyCredentials(FixedIdentity id)
  {
    _proxy_credentials = id;
  }

  /**
   * Tests for equality of the given object to this object (including configuration name).
   *
   * @return true if the other object is a BrowserProxySettings equal to this object
   */
  public boolean equals(Object other)
  {
    // Equal means the same name plus equivalentSettings. Alternate connections, browser
    // preferences, system-settings use and the auto-detect flag are not compared.
    if (other == this) return true;
    if (!(other instanceof BrowserProxySettings)) return false;

    BrowserProxySettings that = (BrowserProxySettings) other;
    if (!equivilentSettings(this, that) ||
        !Utils.equal(_name, that._name)) return false;

    return true;
  }

  public int hashCode()
  {
    // Uses only the name, which equal objects share. Class.hashCode is an identity hash, so the
    // value differs between runs and should not be persisted.
    return (_name == null ? 0 : _name.hashCode()) ^ BrowserProxySettings.class.hashCode();
  }

  /**
   * Browser user preferences that should be set on the given website.
   * 
   * @return a map of key/value pairs.
   */
  public Map<String, Serializable> getBrowserUserPreferences()
  {
    return _browser_parameters;
  }
  
  /**
   * Sets the BrowserUserPreference map.  It is not a good idea to modify the
   * map while it is in use (or simply expect issues).
   */
  public void setBrowserUserPreferences(Map<String, Serializable> params)
  {
    _browser_parameters = params;
  }
  
  /**
   * Sets the alternate connections using the given map.
   */
  public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> bps)
  {
    _alternate_connections = bps;
  }
  
  public Map<String, BrowserProxySettings> getAlternateConnections()
  {
    if (_alternate_connections == null) {
      // lazily create immutable.
      _alternate_connections = Collections.emptyMap();
    }
    return _alternate_connections;
  }

  public static boolean equivilentSettings(BrowserProxySettings b1, BrowserProxySettings b2)
  {
    if (b1 == b2) {
      return true;
    }
    // Resource markers take part in equivalence, so two objects with the same values but different
    // resources are not equivalent.
    if (b1 == null || b2 == null ||
        !Utils.equal(b1._use_proxy_resource, b2._use_proxy_resource) ||
        b1._use_proxy != b2._use_proxy ||
        b1._bypass_local_addresses != b2._bypass_local_addresses ||
        b1._use_auto_proxy != b2._use_auto_proxy ||
        !Utils.equal(b1._proxy_protocols_resource, b2._proxy_protocols_resource) ||
        !Utils.equal(b1._proxy_protocols, b2._proxy_protocols) ||
        !Utils.equal(b1._exception_list_resource, b2._exception_list_resource) ||
        !Utils.equal(b1._exception_list, b2._exception_list) ||
        !Utils.equal(b1._exception_calculator, b2._exception_calculator) ||
        !Utils.equal(b1._auto_proxy, b2._auto_proxy) ||
        b1._proxy_version != b2._proxy_version ||
        !Utils.equal(b1._proxy_version_resource, b2._proxy_version_resource) ||
        b1._http_version11 != b2._http_version11 ||
        !Utils.equal(b1._http_version11_resource, b2._http_version11_resource) ||
        b1._exception_exact_match != b2._exception_exact_match ||
        !Utils.equal(b1._page_refresh_resource, b2._page_refresh_resource) ||
        b1._page_refresh != b2._page_refresh ||
        !Utils.equal(b1._configuration_scope_resource, b2._configuration_scope_resource) ||
        b1._system_configuration_scope != b2._system_configuration_scope ||
        !Utils.equal(b1._connection_options_resource, b2._connection_options_resource) ||
        !Utils.equal(b1._proxy_credentials, b2._proxy_credentials)) return false;
    return true;
  }
  
  private boolean _use_system_settings = false;
  private Object _use_proxy_resource;
  /**
   * Defaults to true, so the no-arg constructor and newUsingSystemSettings start with the explicit
   * proxy enabled.
   */
  private boolean _use_proxy = true;
  private boolean _bypass_local_addresses = false;
  private boolean _use_auto_proxy = false;
  private Object _proxy_protocols_resource = null;
  protected ArrayList<String> _proxy_protocols = null;
  private Object _exception_list_resource = null;
  private ArrayList<String> _exception_list = null;

  private iProxyIgnoreCalculator _exception_calculator = null;
  private String _auto_proxy = null;
  private boolean _proxy_version = true;
  private Object _proxy_version_resource = null;
  private boolean _http_version11 = true;
  private Object _http_version11_resource = null;
  /**
   * Defaults to false, except in the copy constructor, which forces it on.
   */
  private boolean _exception_exact_match;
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
   * Controls whether legacy storage settings are preserved after they
   * have been read from a PropertiesStore.
   * 
   * false (default)-Remove the legacy keys from the store after reading.
   * true-Leave the legacy keys in the store.
   */
  public static boolean preserve_upgrade_settings =
    DebugProperties.getDebugState("BrowserProxySettings.preserve_legacy_settings_on_upgrade");
  
  /***************************
   *                         *
   * Legacy keys for storage *
   *                         *
   ***************************/
  @Deprecated
  private static final String STORAGE_PREFIX = "ProxyConfiguration";
  /**
   * Legacy key names must keep the "_KEY" suffix and exactly private static final modifiers.
   * Otherwise the PropertiesStore constructor will not remove them.
   */
  @Deprecated
  private static final String HTTP_HOST_KEY = "http.host";
  @Deprecated
  private static final String HTTP_PORT_KEY = "http.port";
  @Deprecated
  private static final String SSL_HOST_KEY = "ssl.host";
  @Deprecated
  private static final String SSL_PORT_KEY = "ssl.port";
  @Deprecated
  private static final String AUTOCONFIG_KEY = "autoconfig";
  @Deprecated
  private static final String USE_PROXY_KEY = "use_proxy";
  @Deprecated
  private static final String USE_AUTOPROXY_KEY = "use_auto";
  @Deprecated
  private static final String NAME_KEY = "name";
  @Deprecated
  private static final String PAGE_REFRESH_KEY = "page_refresh";
  
  /**
   * Keep this fixed so previously serialized settings can still be read. Field changes must remain
   * serialization-compatible.
   */
  static final long serialVersionUID = -7572632374583599114L;

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\nProxy name: " + _name);
    buffer.append("\n  use proxy: " + _use_proxy);
    if (_proxy_protocols != null) {
      Iterator protocols = _proxy_protocols.iterator();
      if (protocols.hasNext()) buffer.append("\n  protocols:");
      while (protocols.hasNext()) {
        buffer.append("\n    " + protocols.next());
      }
    }
    buffer.append("\n  autoproxy configuration [");
    if (this.useAutoProxy()) {
      buffer.append("ON");
    }
    else {
      buffer.append("OFF");
    }
    buffer.append("]");
    String auto_proxy = this.getAutoProxy();
    if (auto_proxy != null) {
      buffer.append(" value=");
      buffer.append(auto_proxy);
    }
    if (_exception_list != null) {
      Iterator exceptions = _exception_list.iterator();
      if (exceptions.hasNext()) buffer.append("\n  exceptions:");
      while (exceptions.hasNext()) {
        buffer.append("\n    " + exceptions.next());
      }
    }
    buffer.append('\n');
    return buffer.toString();
  }
}
