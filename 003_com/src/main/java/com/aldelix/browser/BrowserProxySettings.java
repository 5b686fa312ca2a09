package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.PropertiesStore;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * <p>The BrowserProxySettings supports multiple protocol proxy configuration, automatic
 * proxy detection and use of proxies for local IP addresses.</p>
 */
public class BrowserProxySettings implements Cloneable, Serializable {

   /**
    * Default ctor.
    */
   public BrowserProxySettings() {
   }

   /**
    * Constructs an object with the specified information.
    * 
    * @param use_proxy a <code>boolean</code> value
    * @param proxy_protocols an <code>ArrayList</code> value
    * @param exception_list an <code>ArrayList</code> value
    * @param exception_exact_match a <code>boolean</code> value
    * @param bypass_local_address a <code>boolean</code> value
    * @param settings_name a <code>String</code> value
    */
   public BrowserProxySettings(
      boolean use_proxy, 
      ArrayList proxy_protocols,
      ArrayList exception_list, 
      boolean exception_exact_match,
      boolean bypass_local_address, 
      String settings_name ) {
      // Delegates with autoproxy disabled and no autoproxy URL.
      this(use_proxy, proxy_protocols, exception_list, exception_exact_match, bypass_local_address, settings_name, false, null);
   }

   /**
    * Creates an instance that represents IE's current proxy settings.
    * 
    * @param settings_name
    *           this new instance's name.
    * @return a newly created instance that represents IE's current proxy settings.
    */
   public static BrowserProxySettings newUsingSystemSettings(String settings_name) {
      // Only the system-settings flag and the name are set; every other field keeps its declared
      // default, so _use_proxy starts out true.
      BrowserProxySettings proxy = new BrowserProxySettings();
      proxy.setUseSystemSettings(true);
      proxy.setName(settings_name);
      return proxy;
   }

   /**
    * <p>
    * Uses the same proxy configuration for both http and secure connections.
    * The settings name is also used as the proxy host.
    * </p>
    * @param settings_name
    * @param http_port
    *           the port number to use for http requests
    * @param ssl_port
    *           the port number to use for SSL/TLS requests
    */
   public BrowserProxySettings(String settings_name, int http_port, int ssl_port) {
      // The settings name doubles as the proxy host, so ("proxyhost", 8080, 8443) stores
      // "http=proxyhost:8080" and "https=proxyhost:8443". The exception list stays null here.
      setUseProxy(true);
      setName(settings_name);
      setProxy("http", settings_name, http_port);
      setProxy("https", settings_name, ssl_port);
   }
   
   /**
    * Creates an configuration entry for the specified ports using localhost as
    * the proxy host.
    * 
    * @param http_port
    *           the port number to use for http requests
    * @param ssl_port
    *           the port number to use for SSL/TLS requests
    */
   public BrowserProxySettings(int http_port, int ssl_port) {
      setUseProxy(true);
      setProxy("http","127.0.0.1", http_port);
      setProxy("https","127.0.0.1", ssl_port);
      // An empty list rather than null, so getProxyExceptions() returns a list for this form.
      setProxyExceptions(new ArrayList());
      setPageRefresh(true);
   }
   
   /**
    * Constructs an object with the specified information.
    * 
    * @param use_proxy a <code>boolean</code> value
    * @param proxy_protocols an <code>ArrayList</code> value
    * @param exception_list an <code>ArrayList</code> value
    * @param exception_exact_match a <code>boolean</code> value
    * @param bypass_all_local_addresses a <code>boolean</code> value
    * @param settings_name a <code>String</code> value
    * @param use_auto_proxy a <code>boolean</code> value
    * @param auto_proxy a <code>String</code> value
    */
   protected BrowserProxySettings(
      boolean use_proxy, 
      ArrayList proxy_protocols,
      ArrayList exception_list, 
      boolean exception_exact_match,
      boolean bypass_all_local_addresses, 
      String settings_name, 
      boolean use_auto_proxy,
      String auto_proxy
      ) {
      // The lists are stored as given, not copied, so later edits by the caller show through in
      // this instance.
      _use_proxy = use_proxy;
      _proxy_protocols = proxy_protocols;
      _exception_list = exception_list;
      _exception_exact_match = exception_exact_match;
      _bypass_local_addresses = bypass_all_local_addresses;
      _name = settings_name;
      _use_auto_proxy = use_auto_proxy;
      _auto_proxy = auto_proxy;
   }
   
   /**
    * This form's constructor is no longer supported, it is retained in its current form only
    * for upgrade of older installations.
    */
   @Deprecated
   public BrowserProxySettings(PropertiesStore store_, String list_id) {
      // With list_id "2" the keys read look like "ProxyConfiguration.2.name" and
      // "ProxyConfiguration.2.http.port".
      String prefix = 
         STORAGE_PREFIX + "." + list_id + ".";
      
      // get the values
      setName(store_.getStringProperty(prefix + NAME_KEY, ""));	
      // A missing host still produces an entry, e.g. "http=:80", because setProxy always writes
      // "host:port".
      setProxy("http", store_.getStringProperty(prefix + HTTP_HOST_KEY, "") , 
         store_.getIntProperty(prefix + HTTP_PORT_KEY, 80 ));
      setProxy("https", store_.getStringProperty(prefix + SSL_HOST_KEY, "") , 
         store_.getIntProperty(prefix + SSL_PORT_KEY, 443 ));
      setAutoProxy(store_.getStringProperty(prefix + AUTOCONFIG_KEY, ""));
		setUseProxy(store_.getBooleanProperty(prefix + USE_PROXY_KEY, false));
		setUseAutoProxy(store_.getBooleanProperty(prefix + USE_AUTOPROXY_KEY, false));
		setPageRefresh(store_.getBooleanProperty(prefix + PAGE_REFRESH_KEY, false));
      
      /**
       * if we have come here we are upgrading the legacy settings - unless
       * asked to preserve them, the old settings are removed from the store.
       */
      if (preserve_upgrade_settings == false) {
         try {
            // Every key to remove must be a private static final String field whose name ends in
            // _KEY. STORAGE_PREFIX is skipped because its name does not end that way.
            Field[] fields = BrowserProxySettings.class.getDeclaredFields();
            for (Field field : fields) {
                  //all the old keys should end in _KEY and be of type String to be relevant
                  if (field.getName().endsWith("_KEY") && field.getType() == String.class
                        && field.getModifiers() == 26) { //private, final and static
                     // field.get(null) works only because the field is static; the stored key is
                     // the prefix plus the constant's value.
                     String fd_name = prefix + field.get(null);
                     store_.removeProperty(fd_name);
                  }
            }
         } catch (Exception e) {
            // A failure while clearing is only logged; the values read above stay in effect.
            Debug.log.out("BrowserProxySettings<init>(PropertiesStore, id) - unable to clear legacy configuration settings", e);
         }
      }
   }

   /**
    * <p>
    * Performs a deep clone of the settings.
    * </p>
    * @return a deep clone of the settings.
    */
   public BrowserProxySettings getClone() {
      try {
         // Object.clone() is shallow, so the two lists are replaced below. Resources, the ignore
         // calculator and credentials remain shared with this instance.
         BrowserProxySettings clone = (BrowserProxySettings) clone();
         clone._proxy_protocols = copyList(_proxy_protocols);
         clone._exception_list = copyList(_exception_list);
         return clone;
      } catch (CloneNotSupportedException cnse) {
         // This class implements Cloneable, so this branch is not reached.
         throw new Error(cnse);
      }
   }
   
   /**
    * <p>
    * Creates a deep copy.
    * </p>
    * @param template
    */
   public BrowserProxySettings(BrowserProxySettings template) {
      // Only the lists are copied. Resources, page refresh, scope, credentials and the
      // system-settings flag take their field defaults instead of the template's values.
      this(
         template._use_proxy, 
         copyList(template._proxy_protocols), 
         copyList(template._exception_list), 
         true, 
         template._bypass_local_addresses, 
         template.getName(), 
         template._use_auto_proxy, 
         template._auto_proxy);
   }
   
   /**
    * <p>
    * Copies a list.
    * </p>
    * @param <E>
    * @param list the list to copy, may be null
    * @return a copy of the list, or null if the list is null
    */
   private static <E> ArrayList<E> copyList(ArrayList<E> list) {
      return (list == null) ? null : new ArrayList<E>(list);
   }
   
   /**
    * <p>
    * Check all the reasons for using a proxy.
    * </p>
    * @return true if a proxy is needed.
    */
   public boolean useProxy() {
      // check easy exceptions
      if ( (_auto_proxy == null) || (_auto_proxy.equals("")) )
         return _use_proxy;
      // we have a URL, doesn't matter what _use_proxy says
      return true;
   }

   /**
    * <p>
    * @return true if this instance has an explicit proxy.
    */
   public boolean hasExplicitProxy() {
      // Unlike useProxy(), this ignores any autoproxy URL and reports only the explicit flag.
      return _use_proxy;
   }
   
   /**
    * <p>
    * Determines if this configuration represents IE's current proxy settings.
    * </p>
    * @return true iff this instance represents IE's current proxy settings.
    */
   public boolean getUseSystemSettings() {
      return _use_system_settings;
   }

   /**
    * <p>
    * Indicates if this configuration represents the browser's current proxy settings.  No other
    * attributes of a system-based configuration may be set or they will not be utilized.
    * </p>
    * @param use_system_settings
    *           true if it's a system-based configuration.
    */
   public void setUseSystemSettings(boolean use_system_settings) {
      // When true, the other attributes of this instance are not applied.
      _use_system_settings = use_system_settings;
   }
   
	/**
	 * -- Note: See overloaded set..(..., iResource) methods for the meaning of the 
	 * (former) overloaded setUseProxy method
	 */
	public void setUseProxy(boolean use) {
		// The public form always clears the associated resource handle.
		setUseProxy(null, use);
	}
	
	/**
    * <p>
    * Sets the proxy configuration.
    * </p>
    * 
    * @param use_proxy_uri
    *           where this setting is stored in the system.
    * @param use
    *           true iff the proxy should be used.
    */
   void setUseProxy(Object use_proxy_uri, boolean use) {
      // The resource is an opaque handle recording where the flag lives in the system. It is null
      // when the value was set through the public setter.
      _use_proxy_resource = use_proxy_uri;
      _use_proxy = use;
   }
   
   /**
    * 
    * @return the resource associated with its use.
    */
   Object getUseProxyResource() {
      return _use_proxy_resource;
   }   
   
   /**
    * <p>
    * Provides access to the underlying resource that defines the record's proxy
    * information.
    * </p>
    * @return the resource representing the record's proxy information.
    */
   Object getConnectionOptionsResource() {
      return _connection_options_resource;
   }
   
   /**
    * <p>
    * Sets the Resource for the configuration's proxy connection options.
    * </p>
    * @param connection_options_resource
    */
   void setConnectionOptionsResource(Object connection_options_resource) {
      _connection_options_resource = connection_options_resource;
   }

   /**
    * 
    * @return the resource associated.
    */
   Object getPageRefreshResource() {
      return _page_refresh_resource;
   }

   /**
    * -- Note: See overloaded set..(..., iResource) methods for the meaning of the (former)
    * overloaded setPageRefresh method
    */
   void setPageRefresh(Object page_refresh_uri, boolean refresh) {
      // The handle and the value are replaced together so they never describe different settings.
      _page_refresh_resource = page_refresh_uri;
      _page_refresh = refresh;
   }

	/**
	 * @return will this Browser Proxy Configuration cause a page refresh if it is applied.
	 */
	public boolean willRefresh() {
		return _page_refresh;
	}

   /**
    * -- Note: See overloaded set..(..., iResource) methods for the meaning of the 
    * (former) overloaded setPageRefresh method
    * @param refresh
    */
   public void setPageRefresh(boolean refresh) {
      setPageRefresh(null, refresh);
   }
   
   /**
    * <p>
    * Copies the refresh settings from the configuration provided in the param
    * template.
    * </p>
    * @param template
    *           the source Configuration.
    */
   public void copyPageRefresh(BrowserProxySettings template) {
      // Copies the template's resource handle as well as the flag.
      setPageRefresh(template._page_refresh_resource, template._page_refresh);
   }
   
   /**
    * <p>
    * Copies all settings from the configuration provided in the param
    * parent.
    * </p>
    * @param parent
    *           the source Configuration.
    */
   public void copySettings(BrowserProxySettings parent) {
		// The lists, calculator and resources are shared by reference with the parent, not copied.
		// The name, system-settings flag, credentials and auto-detect flag are left unchanged.
		_use_proxy_resource = parent._use_proxy_resource;
		_use_proxy = parent._use_proxy;
		_bypass_local_addresses = parent._bypass_local_addresses;
		_use_auto_proxy = parent._use_auto_proxy;
      _proxy_protocols_resource = parent._proxy_protocols_resource;
		_proxy_protocols = parent._proxy_protocols;
      _exception_list_resource = parent._exception_list_resource;
		_exception_list = parent._exception_list;
      _exception_calculator = parent._exception_calculator;
		_auto_proxy = parent._auto_proxy;
		_proxy_version = parent._proxy_version;
		_proxy_version_resource = parent._proxy_version_resource;
		_http_version11 = parent._http_version11;
		_http_version11_resource = parent._http_version11_resource;
		_exception_exact_match = parent._exception_exact_match;
		_page_refresh_resource = parent._page_refresh_resource;
		_page_refresh = parent._page_refresh;
		_configuration_scope_resource = parent._configuration_scope_resource;
		_system_configuration_scope = parent._system_configuration_scope;
      _connection_options_resource = parent._connection_options_resource;
   }

   /**
    * <p>
    * Convenience method to determine if the configuration specifies an
    * autoproxy URL. </p> <h2>Warning</h2>
    * <p>
    * This method <b>cannot</b> be used to determine if the ultimate user of a
    * build can enable autoproxy mode by virtue of having it enabled in Tools |
    * Options.
    * </p>
    * @return true if the configuration specifies an autoproxy URL
    *        for the user's browser.
    */
   public boolean isAutoProxy() {
      // Both null and empty count as "no autoproxy" here.
      return (_auto_proxy != null && _auto_proxy.length() != 0);
   }
   
   /**
    * <p>
    * Used to determine if the the autoproxy option is enabled in the proxy
    * configuration.
    * </p>
    * @return true if autoproxy is in effect.
    */
   public boolean useAutoProxy() {
      return _use_auto_proxy;      
   }
   
   /**
    * <p>
    * Sets the use auto proxy field.
    * </p>
    * @param use_auto_proxy
    */
   public void setUseAutoProxy(boolean use_auto_proxy) {
      _use_auto_proxy = use_auto_proxy;
   }
   
   /**
    * <p> Applies the URL to set the proxy configuration. </p>
    * @param auto_proxy
    *           a URL from which autoproxy settings are retrieved.
    */
   public void setAutoProxy(String auto_proxy) {
      _auto_proxy = auto_proxy;
   }
   
   /**
    * <p>
    * If the configuration uses an autoproxy script to determine the appropriate
    * proxy settings, its URL is returned. If there is no autoproxy, null is returned.
    * </p>
    * @return a URL from which autoproxy settings are retrieved.
    */
   public String getAutoProxy() {
      return _auto_proxy;
   }
   
   /**
    * <p>
    * Convenience method to property format an auto-proxy URL into a URL
    * object where the URL is required.
    * </p>
    * @return null if there is no autoproxy, otherwise the autoproxy URL,
    *           with http:// prepended if it has no protocol.
    */
   public URL getAutoProxyUrl() throws MalformedURLException {
      // check easy exceptions
      String auto_proxy = getAutoProxy();
      // Both null and empty mean that no autoproxy is configured.
      if (auto_proxy == null || auto_proxy.length() == 0)
         return null;
      // we need to format it
      int colon = auto_proxy.indexOf(":/");
      if (colon < 0) {
         auto_proxy = "http://" + auto_proxy;
      }
      return new URL(auto_proxy);
   }

   /**
	 * <p> Accessor method to get the protocols configuration setting.
	 * The list is created if it does not exist yet.</p>
	 * @return Collection an ArrayList which has the proxy methods as
	 *         the objects in it.
    * @see #setProxy(String,String)
	 */
    public ArrayList getProxyProtocols() {
      // Created on demand, so this method never returns null.
      if (_proxy_protocols == null) {
         _proxy_protocols = new ArrayList();
      }
		return _proxy_protocols;
	}

   /**
	 * <p> Mutator method to set the protocols configuration setting.</p>
    * -- Note: See overloaded set..(..., iResource) methods for the meaning of the 
    * (former) overloaded setProxyProtocols method
	 * @param protocols_ Collection containing proxy protocols. Each entry
	 * is composed of two fields separated by an equal sign (=). The first
	 * field is the protocol type such as http and https.
	 * The second field is the host, optionally followed by a colon : and
	 * the port for the protocol.
	 */
	public void setProxyProtocols(ArrayList protocols_) {
      setProxyProtocols(null, protocols_);
    }

    /**
     * <p>
     * Sets the proxy protocols information.
     * <p>
     * @param proxy_protocol_uri the resource applied to manage this type of
     *                 configuration setting,
     * @param proxy_list the proxy protocols
     */
    void setProxyProtocols(Object proxy_protocol_uri, ArrayList proxy_list) {
      // Replacing the list without a handle detaches it from its system resource.
      _proxy_protocols_resource = proxy_protocol_uri;
      _proxy_protocols = proxy_list;
    }
   
    Object getProxyProtocolsResource() {
      return _proxy_protocols_resource;
    }

	/**
	 * Accessor method to get the list of proxy exceptions.
    * 
    * @return Collection which is an ArrayList containing the exceptions as strings.
    * @see #setProxyExceptions(ArrayList)
	 */
	public ArrayList getProxyExceptions() {
		// May be null: nothing has been set, or an ignore calculator replaced the list.
		return _exception_list;
	}

	/**
	 * Mutator method to set the list of proxy exceptions.
    * 
    * -- Note: See overloaded set..(..., iResource) methods for the meaning of the (former)
    * overloaded setProxyExceptions method
	 * @param e Collection containing strings that represent
	 * exceptions for the current configuration. The protocol type for an
	 * exception value is specified with the type followed by a : (colon)
	 * followed by the exception value. For example, HTTP:127.0.0.1 will
	 * be used as an exception for the HTTP protocol proxy server.
    * 
    * @see #getProxyExceptions()
	 */
    public void setProxyExceptions(ArrayList e) {
      setProxyExceptions(null, e);
    }
    
   /**
    * <p>
    * Sets the proxy exceptions and clears the ignore calculator.
    * </p>
    */
   void setProxyExceptions(Object proxy_exception_resource, ArrayList e) {
      _exception_list_resource = proxy_exception_resource;
      _exception_list = e;
      // The list and the calculator are mutually exclusive; setting a list drops any calculator.
      _exception_calculator = null;
   }

   /**
    * <p>
    * Gets the proxy exceptions Resource.
    * </p>
    */
   Object getProxyExceptionsResource() {
      return _exception_list_resource;
   }
   
   /**
    * <p>
    * Applies an exception calculator function instead of a static list.
    * </p>
    * @return a calculator to determine proxy ignores, or null, if the list of
    *           proxy ignores is being used.
    */
   public iProxyIgnoreCalculator getExceptionCalculator() {
      return _exception_calculator;
   }
   
   /**
    * <p>
    * Applies an exception calculator instead of the exception list.
    * </p>
    * @param proxy_exception_resource
    * @param calculator
    */
   void setProxyIgnoreCalculator(Object proxy_exception_resource, iProxyIgnoreCalculator calculator) {
   	// This class is Serializable and keeps the calculator in a field, so the calculator must be
   	// serializable too. Null is accepted.
   	if ((calculator != null) && !(calculator instanceof Serializable))
   		throw new IllegalArgumentException("Ignore calculator must be saveable");
   	_exception_list_resource = proxy_exception_resource;
   	// A calculator replaces the static exception list.
   	_exception_list = null;
      _exception_calculator = calculator;
   }
   
   /**
    * <p>
    * Sets whether the next request made through the proxy should be HTTP 1.1. <b>Note: This setting is no longer used,
    * but maintained for backwards compatibility. It is assumed true.</b>
    * </p>
    * @param proxy_version_uri
    * @param proxy_version_buf
    */
   void setProxyHttpVersion11(Object proxy_version_uri, boolean proxy_version_buf) {
      _proxy_version_resource = proxy_version_uri;
      _proxy_version = proxy_version_buf;
   }
   
   /**
    * <p>
    * Gets the proxy version should be HTTP 1.1 setting. <b>Note: This setting is no longer used,
    * but maintained for backwards compatibility. It is assumed true.</b>
    * </p>
    * @return the setting.
    */
   public boolean willUseProxyHttpVersion11() {
      return _proxy_version;
   }
   
   /**
    * <p>
    * Gets the proxy version iResource.
    * </p>
    * @return the proxy version iResource.
    */
   Object getProxyHttpVersion11() {
      return _proxy_version_resource;
   }
   
   /**
    * <p>
    * Sets whether the next request made through the proxy should be HTTP 1.1.
    * <b>Note: This setting is no longer used, but maintained for backwards
    * compatibility. It is ignored.</b>
    * </p>
    * @param proxy_version
    */
   public void setProxyHttpVersion11(boolean proxy_version) {
      setProxyHttpVersion11(null, proxy_version);
   }

   /**
    * <p>
    * Gets the http version should be HTTP 1.1 setting. <b>Note: This setting
    * is no longer used, but maintained for backwards compatibility. It is
    * assumed true.</b>
    * </p>
    * @return true if HTTP 1/1 should be used.
    */
   public boolean willUseHttpVersion11() {
      return _http_version11;
   }

   /**
    * <p>
    * Sets the http version (non-proxied) iResource.
    * </p>
    * @param http_version_uri
    * @param http_version
    */
   void setHttpVersion11(Object http_version_uri, boolean http_version) {
      _http_version11_resource = http_version_uri;
      _http_version11 = http_version;
   }

   /**
    * <p>
    * Fetches the http version iResource.
    * </p>
    * @return a handle to the http version iResource.
    */
   Object getHttpVersion11() {
      return _http_version11_resource;
   }

   /**
    * <p>
    * Sets the http version (non-proxied) should be HTTP 1.1 setting. <b>Note:
    * This setting is no longer used, but maintained for backwards compatibility.
    * It is assumed true.</b>
    * </p>
    * @param http_version
    */
   public void setHttpVersion11(boolean http_version) {
      setHttpVersion11(null, http_version);
   }
	
	/**
	 * @return true if proxy exceptions are matched exactly.
	 */
	public boolean useExactMatchExceptions() {
		return _exception_exact_match;
	}

	/**
	 * @return current user configuration scope
	 */
	public boolean isUserConfigurationScope() {
		return !_system_configuration_scope;
	}
	
	/**
	 * <p>
	 * The current scope in which the settings are applied - the scope may
	 * currently be either 
	 * <ul>
	 * <li>User - these settings apply only to current user</li>
	 * <li>System - these settings are active for all users</li>
	 * </ul>
	 * The user has the flexibility to apply the configuration as either 
	 * a user setting or as a system setting.</p><p>
	 * This works only if the user running the system has the rights to change
	 * the setting.</p>
	 * @param proxy_scope_uri
	 * @param userScope
	 *           <code>boolean</code> true indicates use user scope otherwise
	 *           not.
	 */
	void setUserConfigurationScope(Object proxy_scope_uri, boolean userScope) {
		_configuration_scope_resource = proxy_scope_uri;
		// The flag is stored inverted: user scope is kept as _system_configuration_scope == false.
		_system_configuration_scope = !userScope;
	}
	
	/**
	 * @return the scope iResource.
	 */
   Object getConfigurationScopeResource() {
		return _configuration_scope_resource;
	}

   /**
    * -- Note: See overloaded set..(..., iResource) methods for the meaning of the 
    * (former) overloaded setUserConfigurationScope method
    * @param userScope <code>boolean</code>, true user scope otherwise not.
    */
	public void setUserConfigurationScope(boolean userScope) {
		setUserConfigurationScope(null, userScope);
	}
		
   /**
    * <p>
    * Retrieves the http proxy host from the configuration.
    * </p>
    * @return the http proxy host from the configuration.
    */
   public String getHttpProxyHost() {
      return getProxyHost("http");
   }
   
   /**
    * <p>
    * Retrieves the https proxy host from the configuration.
    * </p>
    * @return the https proxy host from the configuration.
    */
   public String getHttpsProxyHost() {
      return getProxyHost("https");
   }
   
   /**
    * <p>
    * Retrieves the socks proxy host from the configuration.
    * </p>
    * @return the socks proxy host from the configuration.
    */
   public String getSocksHost() {
      return getProxyHost("socks");
   }
   
   /**
    * <p>
    * Retrieves the proxy host for the specified protocol from the configuration.
    * </p>
    * @param protocol the protocol to which this host is applied.
    * @return the proxy host from the configuration, or null if no such protocol
    *  is specified.
    */
   public String getProxyHost(String protocol) {
      Collection proxies = getProxyProtocols();
      if (proxies == null)
         return null;
      Iterator iter = proxies.iterator();
      String proto = null;
      int idx;
      while (iter.hasNext()) {
         proto = (String)iter.next();
         // Entries take the form "protocol=host[:port]". Requiring '=' at exactly
         // protocol.length() stops "http" from matching "https=...". For "https=proxyhost:8443"
         // the result is "proxyhost".
         idx = proto.indexOf('=');
		 //this protocol matches the test
         if (idx==protocol.length() && proto.regionMatches(0, protocol, 0, idx)) {
            // that is the proxy host!
            int end = proto.indexOf(':', idx); // end of the host name
            // With no port, the host runs to the end of the entry.
            if (end<0)
               end = proto.length();
            return proto.substring(idx+1, end); // +1 for '='
         }
      }
      
      return null;
   }
   
	/**
	 * Sets the proxy host and port for a protocol.
	 * @param protocol_ <code>String</code> w/ values; type http for non-ssl https for ssl.
	 * @param host_ <code>String</code>  represents the host name of the proxy; it doesn't have prepended
	 * http:// or anything like that.
	 * @param port_ <code>int</code> the port number.
	 */
	public void setProxy(String protocol_, String host_, int port_) {
        setProxy(protocol_, host_ + ':' + port_);
	}
    
    void setProxy(String protocol_, String proto_string) {
        // Any direct edit of the protocols detaches the list from its system resource.
        _proxy_protocols_resource = null;
        if (_proxy_protocols == null)
            _proxy_protocols = new ArrayList();
        // The '=' is added to the match prefix so that "http" does not replace an "https=" entry.
        protocol_ += '=';
        String proto = protocol_ + proto_string;
        ListIterator lit = _proxy_protocols.listIterator();
        while (lit.hasNext()) {
            String proto_in_list = (String)lit.next();
            if (proto_in_list.startsWith(protocol_)) {
                // Replacing in place keeps the entry's position in the list.
                lit.set(proto); // replace this one
                return;
            }
        }
        _proxy_protocols.add(proto); // not there yet - add it
    }
	
	/**
	 * 
	 * @return the port set for the http proxy or -1 if there is no http proxy.
	 */
	public int getHttpProxyPort() {
      return getProxyPort("http");
   }
	   
	/**
	 * 
	 * @return the port set for the https proxy or -1 if there is no https proxy.
	 */
   public int getHttpsProxyPort() {
      return getProxyPort("https");
   }
   
   /**
    * <p>
    * @return the port set for the socks proxy or -1 if there is no socks proxy.
    */
   public int getSocksProxyPort() {
      return getProxyPort("socks");
   }
   
   /**
    * <p> Gets the settings name. </p>
    * @return a String value
    */
   public String getName() {
	   return _name;
   }
	
   /**
    * <p> Sets the settings name. </p>
    * @param name a String value
    */
   public void setName(String name) {
	  // A null name is rejected only once a name exists; an instance that never had a name may
	  // keep null.
	  if (name==null && _name!=null)
		  throw new NullPointerException();
      _name = name;
   }

   /**
    * <p>
    * Gets the port for the protocol or -1 if the protocol has no proxy
    * </p>
    * @param protocol
    * @return the port for the protocol or -1 if the protocol has no proxy
    */
	public int getProxyPort(String protocol) {
		// want to get to "host:8080" first, compute length,
		// then do a substring()
		ArrayList list = getProxyProtocols();
		if (list==null)
			return -1;
		String proxy;
		for (int i=0; i<list.size(); i++) {
			proxy = (String)list.get(i);
			if (proxy.startsWith(protocol + '=')) {
				// "http=host:8080" becomes "host:8080"; the first token is the host and the second
				// is the port.
				proxy = proxy.substring(protocol.length()+1);
				StringTokenizer stoke = new StringTokenizer(proxy,":");
				// The port is 80 when none is given or it is not numeric.
				int port = 80; // default
				if (stoke.hasMoreTokens())
					stoke.nextToken();
				if (stoke.hasMoreTokens()) {
					proxy = stoke.nextToken();
					try {                
						port = Integer.parseInt(proxy);
					} catch (NumberFormatException nfe_) {
						// keep the default port
					}
				}
				return port;
			}
		}
		return -1;
	}

	/**
	 * @return whether connections to local addresses bypass the proxy
	 */
    public boolean getBypassLocalAddresses() {
        return _bypass_local_addresses;
    }
    
    /**
     * <p>
     * Indicates if requests for addresses from the user's local intranet
     * bypass the proxy.
     * </p>
     * @param bypass
     *           if true requests for addresses from the user's local intranet
     *           bypass the proxy.
     */
    void setBypassLocalAddresses(boolean bypass) {
    	_bypass_local_addresses = bypass;
    }

	boolean getSettingsAutoDetected() {
    	return _auto_detect_settings;
    }
    
    void setSettingsAutoDetected(boolean auto_detect) {
    	_auto_detect_settings = auto_detect;
    }


	/**
	 * Used to determine if socks settings are used
	 * @return boolean - if the proxy settings use socks
	 */
	 public boolean useSocks() {
        // is a proxy in use at all?
        if (!useProxy()) {
           return false;
        }
        // check for a host name setting
        String socks = getSocksHost();
        // The SOCKS proxy applies only when a proxy is in use and its host is present and not
        // blank.
        if (socks == null) {
           return false;
        }
        // check if it is the empty string
        if (socks.trim().length() == 0) {
           return false;
        }
        // ok, socks is in use
        return true;
     }

	/**
	 * <p>
	 * Retrieves proxy credentials, if specified.
	 * </p>
	 * @return the proxy credentials, or null, if they are not specified.
	 */
	public FixedIdentity getProxyCredentials() {
	   return _proxy_credentials;
	}
	
	/**
	 * @param proxy_credentials the proxy credentials to set
	 */
	public void setProxyCredentials(FixedIdentity proxy_credentials) {
		_proxy_credentials = proxy_credentials;
	}

	/**
	 * <p>
	 * Determines equivalence without considering whether the configuration is
	 * in effect the browser's current configuration.
	 * </p>
	 * @return true if so
	 */
	public boolean equals(Object o_) {
		if (o_ == this) {
			return true;
		}
		if (!(o_ instanceof BrowserProxySettings))
			return false;
		BrowserProxySettings aps = (BrowserProxySettings)o_;
		// The name takes part in equality; _use_system_settings and the auto-detect flag do not.
		return equivilentSettings(this, aps) && Utils.equal(_name, aps._name);
	}
	
	/** 
	 * <p>
	 * Hashes on the settings name.
	 * </p>
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
	   // Equal settings always have equal names, so hashing on the name alone is consistent with
	   // equals.
	   return (_name == null ? 0 : _name.hashCode()) ^ BrowserProxySettings.class.hashCode();
	}
	
	/**
	 * <p>
	 * Compares two settings.
	 * </p>
	 * @return true if the two settings are equivilent.
	 */
	public static boolean equivilentSettings(
      BrowserProxySettings aps_, 
      BrowserProxySettings other_) {
		if (aps_ == other_) {
			return true;
		}
		if (aps_ == null || other_ == null)
			return false;
		// Resource handles are compared as well as values, so identical values loaded from
		// different resources are not equivalent.
		if (!Utils.equal(aps_._use_proxy_resource, other_._use_proxy_resource)) {
			return false;
		}
		if (aps_._use_proxy != other_._use_proxy) {
			return false;
		}
		if (aps_._bypass_local_addresses != other_._bypass_local_addresses) {
			return false;
		}
		if (aps_._use_auto_proxy != other_._use_auto_proxy) {
			return false;
		}
		// ok, basic bools match now for arrays...
		if (!Utils.equal(aps_._proxy_protocols_resource, other_._proxy_protocols_resource)) {
			return false;
		}
		if (!Utils.equal(aps_._proxy_protocols, other_._proxy_protocols)) {
			return false;
		}
		if (!Utils.equal(aps_._exception_list_resource, other_._exception_list_resource)) {
			return false;
		}
		if (!Utils.equal(aps_._exception_list, other_._exception_list)) {
			return false;
		}
		if (!Utils.equal(aps_._exception_calculator, other_._exception_calculator))
			return false;
		if (!Utils.equal(aps_._auto_proxy, other_._auto_proxy)) {
			return false;
		}
      if (aps_._proxy_version != other_._proxy_version) {
			return false;
		} 
		if (!Utils.equal(aps_._proxy_version_resource, other_._proxy_version_resource)) {
			return false;
		}
      if (aps_._http_version11 != other_._http_version11) {
			return false;
		} 
		if (!Utils.equal(aps_._http_version11_resource, other_._http_version11_resource)) {
			return false;
		}
		if (aps_._exception_exact_match != other_._exception_exact_match) {
			return false;
		}
		if (!Utils.equal(aps_._page_refresh_resource, other_._page_refresh_resource)) {
			return false;
		}
		if (aps_._page_refresh != other_._page_refresh) {
			return false;
		}
		if (!Utils.equal(aps_._configuration_scope_resource, other_._configuration_scope_resource)) {
			return false;
		}
      if (aps_._system_configuration_scope != other_._system_configuration_scope) {
			return false;
		}
      if (!Utils.equal(aps_._connection_options_resource, other_._connection_options_resource))
         return false;
		if (!Utils.equal(aps_._proxy_credentials, other_._proxy_credentials))
			return false;
		return true;
	}
   
	// ---- Private Fields ----
	
	private boolean _use_system_settings = false;
   private Object _use_proxy_resource;
	/**
	 * Defaults to true, so a new instance uses a proxy unless this is cleared.
	 */
	private boolean _use_proxy = true;
	private boolean _bypass_local_addresses = false;
	private boolean _use_auto_proxy = false;
	private Object _proxy_protocols_resource = null;
	protected ArrayList _proxy_protocols = null;
	private Object _exception_list_resource = null;
	private ArrayList _exception_list = null;
   private iProxyIgnoreCalculator _exception_calculator = null;
	private String _auto_proxy = null;
   private boolean _proxy_version = true;
	private Object _proxy_version_resource = null;
   private boolean _http_version11 = true;
	private Object _http_version11_resource = null;
	private boolean _exception_exact_match;
	private String _name;
	private Object _page_refresh_resource = null;
	private boolean _page_refresh = true;
	private Object _configuration_scope_resource = null;
	private boolean _system_configuration_scope = false; // defaults to user scope
	private Object _connection_options_resource = null;
	private boolean _auto_detect_settings = false;
	private FixedIdentity _proxy_credentials = null;
   /** If true legacy configuration settings will be preserved after the settings are migrated to the new configuration model. */
	public static boolean preserve_upgrade_settings = DebugProperties.getDebugState("BrowserProxySettings.preserve_legacy_settings_on_upgrade");
   
	//Keys to store legacy BrowserProxySettings in
	@Deprecated private static final String STORAGE_PREFIX = "ProxyConfiguration";
	/**
	 * These names must stay private static final Strings ending in _KEY so the legacy constructor
	 * can find and remove them by reflection.
	 */
	@Deprecated private static final String HTTP_HOST_KEY = "http.host";
	@Deprecated private static final String HTTP_PORT_KEY = "http.port";
	@Deprecated private static final String SSL_HOST_KEY = "ssl.host";
	@Deprecated private static final String SSL_PORT_KEY = "ssl.port";
	@Deprecated private static final String AUTOCONFIG_KEY = "autoconfig";
	@Deprecated private static final String USE_PROXY_KEY = "use_proxy";
	@Deprecated private static final String USE_AUTOPROXY_KEY = "use_auto";
   @Deprecated private static final String NAME_KEY = "name";
   @Deprecated private static final String PAGE_REFRESH_KEY = "page_refresh";
	
	/**
	 * Keep this unchanged to stay compatible with previously serialized settings.
	 */
	static final long serialVersionUID = -7572632374583599114L;


    /**
     * Lists are printed one entry per line; the autoproxy value appears even when autoproxy is
     * off.
     */
    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append("\nProxy name: " + _name);
        out.append("\n  use proxy: " + _use_proxy);
        if (_proxy_protocols != null) {
            Iterator iter = _proxy_protocols.iterator();
            if (iter.hasNext())
                out.append("\n  protocols:");
            while (iter.hasNext())
                out.append("\n    " + iter.next());
        }
        out.append("\n  autoproxy configuration [");
        if (useAutoProxy())
            out.append("ON");
        else
            out.append("OFF");
        out.append("]");
        String auto_proxy_url_str = getAutoProxy();
        if (auto_proxy_url_str != null) {
            out.append(" value=");
            out.append(auto_proxy_url_str);
        }
        if (_exception_list != null) {
            Iterator iter = _exception_list.iterator();
            if (iter.hasNext())
                out.append("\n  exceptions:");
            while (iter.hasNext())
                out.append("\n    " + iter.next());
        }
        out.append('\n');
        return out.toString();
    }


}
