/*
 * Reads and writes the Windows proxy configuration, moving it between the Internet Settings
 * registry values, the per-connection option API and BrowserProxySettings objects. Reading first
 * decides the scope from ProxySettingsPerUser (policy key first, then the HKLM settings key). It
 * then takes the dialog values from the chosen key and the HTTP/1.1 and refresh values from HKCU,
 * and stores the result as the browser's original settings. Writing puts the current settings into
 * the HKCU key, reusing each raw value recorded at read time so the registry type is kept, and
 * deleting values that are null or out of scope. It then pushes connection options when the launch
 * context allows it. A static initializer chooses, once, which launch contexts use the
 * per-connection API; the .ins parser and the recording loader turn an auto-proxy URL into
 * explicit settings.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.AutoProxyCalculator;
import com.dalvinia.net.http.proxy.IELocalBypassCalculator;
import com.dalvinia.net.http.proxy.ProxyIgnoreList;
import com.dalvinia.net.http.proxy.WildcardHostIgnoreFilter;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.registry.CurrentUserReference;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Only the static members do work; the private constructor and the overrides that throw
 * UnsupportedOperationException keep it from acting as a real Browser.
 */
public final class WindowsProxySettings extends Browser
{

  // ------------------------------------------------------------------------
  // reading proxy settings
  // ------------------------------------------------------------------------

  public static void readAndSetOriginalWindowsSystemwideProxySettings(Browser browser) throws IOException {
    // The result is built in proxy_settings and handed to browser.setOriginalProxySettings only at
    // the end, so if any step throws, the browser's original settings are left as they were;
    // res_per_user stays null when no ProxySettingsPerUser entry is found, and null means HKCU
    // applies.
    InternetExplorer.RegistryResource res_per_user = null;
    {
      // read the policy "ProxySettingsPerUser" value from HKLM, if present
      RegistryReference key = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, PROXY_KEY_SYSTEMWIDE_ONLY);
      RegistryKey reg = null;
      try {
        reg = key.openKey(1);
        // The resource takes both the reference and the open key, so it is built here, before the
        // finally block closes reg.
        res_per_user = new InternetExplorer.RegistryResource(key, reg, RegistryKey.REG_DWORD, PROXY_SETTINGS_PER_USER);
      }
      catch(NoSuchElementException ex) {
        // ok, no registry
      }
      finally {
        if(reg != null) reg.close();
      }
    }

    // open HKLM up
    RegistryReference key = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, PROXY_KEY);
    RegistryKey reg = null;
    try {
      try {
        // A missing HKLM settings key leaves reg null, so only the HKCU key can supply the dialog
        // settings below.
        reg = key.openKey(1);
      }
      catch(NoSuchElementException ex) {
        // ok, no HKLM registry
      }

      // The policy value takes precedence; the HKLM settings key is consulted only when the policy
      // key gave no entry.
      if(!hasValue(res_per_user) && reg != null)
      {
        // fall back to the "ProxySettingsPerUser" value of the HKLM settings key
        res_per_user = new InternetExplorer.RegistryResource(key, reg, RegistryKey.REG_DWORD, PROXY_SETTINGS_PER_USER);
        // A resource without an entry is dropped so that null alone stands for "not configured" in
        // the scope test below.
        if(!res_per_user.hasEntry())
          res_per_user = null;
      }

      final BrowserProxySettings proxy_settings = new BrowserProxySettings();

      // HKCU proxy settings apply unless "ProxySettingsPerUser" is set to zero
      final boolean use_hkcu_proxy = (res_per_user == null || !registryValueToBoolean(res_per_user._resource_value));
      proxy_settings.setUserConfigurationScope(res_per_user, use_hkcu_proxy);

      // the userwide registry is always opened, it holds the non-dialog settings
      final RegistryReference user_key = new SubKeyReference(new CurrentUserReference(), PROXY_KEY);
      // Not caught: if the HKCU key cannot be opened, the exception propagates and the outer
      // finally still closes any HKLM key.
      final RegistryKey user_reg = user_key.openKey(1);
      try {
        // When HKCU applies, the HKLM handle is closed right away and reg/key are repointed to the
        // user key, so the dialog reads below and the cleanup in the finally blocks work with a
        // single handle.
        if(use_hkcu_proxy) {
          if(reg != null)
            reg.close();
          reg = user_reg;
          key = user_key;
        }
        assert reg != null;

        // read Windows dialog proxy settings
        final Object value_proxy = (new InternetExplorer.RegistryResource(key, reg, RegistryKey.REG_DWORD, PROXY_ENABLED))._resource_value;
        proxy_settings.setUseProxy(value_proxy, registryValueToBoolean(value_proxy));
        final ArrayList<String> per_protocol_list = new ArrayList<String>(3);
        // loadListResource fills per_protocol_list as a side effect and returns the raw String or
        // String[] as stored, which is kept as the resource; normalizeProxyServerList then expands
        // a bare single entry into http and https entries.
        proxy_settings.setProxyProtocols(loadListResource(reg, PROXY_SERVER_LIST, per_protocol_list), normalizeProxyServerList(per_protocol_list));
        final LinkedList<String> bypass_list = new LinkedList<String>();
        // parseIgnoredSites also sets the bypass-local flag when "<local>" is among the entries;
        // an absent value leaves the list empty and the calculator null.
        proxy_settings.setProxyIgnoreCalculator(loadListResource(reg, PROXY_OVERRIDE_LIST, bypass_list), parseIgnoredSites(proxy_settings, bypass_list));

        String autoproxy_url;
        // A missing AutoConfigURL becomes null, and an empty string also counts as unused, so both
        // give setUseAutoProxy(false).
        try {
          autoproxy_url = reg.getStringValue(AUTO_CONFIGURE_URL);
        }
        catch(NoSuchElementException e) {
          autoproxy_url = null;
        }
        proxy_settings.setAutoProxy(autoproxy_url);
        proxy_settings.setUseAutoProxy(autoproxy_url != null && autoproxy_url.length() > 0);

        // read non Windows dialog proxy settings
        final Object value_http11 = (new InternetExplorer.RegistryResource(user_key, user_reg, RegistryKey.REG_DWORD, HTTP_11_THROUGH_PROXY))._resource_value;
        proxy_settings.setProxyHttpVersion11(value_http11, registryValueToBoolean(value_http11));

        final Object value_http11_enabled = (new InternetExplorer.RegistryResource(user_key, user_reg, RegistryKey.REG_DWORD, HTTP_11_ENABLED))._resource_value;
        proxy_settings.setHttpVersion11(value_http11_enabled, registryValueToBoolean(value_http11_enabled));

        final Number value_refresh = (Number)(new InternetExplorer.RegistryResource(user_key, user_reg, RegistryKey.REG_DWORD, REFRESH_FROM_SERVER))._resource_value;
        // Worked: SyncMode5 = 3 equals REFRESH_ALWAYS and gives true; 2 or a missing value gives
        // false.
        proxy_settings.setPageRefresh(value_refresh, value_refresh != null && value_refresh.intValue() == REFRESH_ALWAYS);

        // With query_only true, the server and bypass options keep the recorded raw values or stay
        // null instead of being rebuilt from lists; index 0 is always the flags option, so its
        // queried value holds the proxy type bits.
        if(isPerConAPIEnabled()) {
          final List<ConnectionOption> con_options = createDefaultConnectionOptions(browser, proxy_settings, true);
          InternetExplorer.queryConnectionOptions(con_options.toArray(new ConnectionOption[con_options.size()]));
          // the queried PER_CONN_FLAGS tell whether proxy settings are auto detected
          try {
            final Integer flags = (Integer)con_options.get(0)._value;
            // Worked: queried flags 9 (DIRECT 1 plus AUTO_DETECT 8) give 9 & 8 == 8, so settings
            // are marked auto detected; a non-Integer value is logged and the flag keeps its
            // default.
            proxy_settings.setSettingsAutoDetected((flags & PROXY_TYPE_AUTO_DETECT) == PROXY_TYPE_AUTO_DETECT);
          }
          catch(ClassCastException e) {
            Debug.log.out("Unrecognized value for PER_CONN_FLAGS", e);
          }
        }

        browser.setOriginalProxySettings(proxy_settings);
      }
      finally {
        // When reg aliases user_reg, nulling it stops the outer finally from closing the same
        // handle a second time.
        if(reg == user_reg)
          reg = null;
        user_reg.close();
      }
    }
    finally {
      if(reg != null) {
        // is null if there was no system wide settings, or if it was the user key closed above
        reg.close();
      }
    }
  }


  // ------------------------------------------------------------------------
  // writing proxy settings
  // ------------------------------------------------------------------------

  public static void saveCurrentWindowsSystemwideProxySettings(final Browser browser, final BrowserLaunchContext launch_context) throws Exception {
    // open registry branch containing IE proxy settings - all writes share one open key
    final RegistryKey branch = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY, 2);
    try
    {
      // if configurationScopeResource is unset, derive it from the original settings
      // - warn when system wide scope is requested on a workstation without one

      InternetExplorer.RegistryResource configurationScopeResource = (InternetExplorer.RegistryResource)browser._settings.getConfigurationScopeResource();
      // When this is false, saveSetting deletes each dialog value from HKCU instead of writing it,
      // so a machine-scope request removes the per-user proxy values.
      final boolean preferUserScopeProxyConfiguration = browser._settings.isUserConfigurationScope();
      // initiate workstation Windows proxy settings for future reference
      if(configurationScopeResource == null) {
        // booleanToResource wraps the original resource with a value of the same type; it yields
        // null when the original settings had no scope resource, which leads to the warning
        // branch.
        configurationScopeResource = (InternetExplorer.RegistryResource)booleanToResource(preferUserScopeProxyConfiguration, browser._settingsOriginal.getConfigurationScopeResource());
        if(configurationScopeResource != null)
          browser._settings.setUserConfigurationScope(configurationScopeResource, preferUserScopeProxyConfiguration);
        else if(!preferUserScopeProxyConfiguration)
          Debug.log.out("InternetExplorer - unable to set system wide proxy configuration for workstation not previously configured for system wide proxy");
      }
      if(configurationScopeResource !=null ) {
        configurationScopeResource.restore(PROXY_SETTINGS_PER_USER);
      }
      else if(!preferUserScopeProxyConfiguration) {
        Debug.log.out("Error - attempted to switch to system wide configuration but parameter storage is unknown");
      }

      // Same pattern for each dialog value: reuse the raw value if one was recorded, else derive
      // one from the boolean in the original's type and record it so later saves reuse it.
      // Example: original Integer 0 with useProxy true gives Integer 1.
      Object proxyEnabledResource = browser._settings.getUseProxyResource();
      if(proxyEnabledResource == null) {
        proxyEnabledResource = booleanToResource(browser._settings.useProxy(), browser._settingsOriginal.getUseProxyResource());
        browser._settings.setUseProxy(proxyEnabledResource, browser._settings.useProxy());
      }
      saveSetting(PROXY_ENABLED, branch, proxyEnabledResource, preferUserScopeProxyConfiguration);

      // The URL is written only while auto-proxy is in use; null makes saveSetting delete
      // AutoConfigURL.
      String autoProxyURLResource = null;
      if(browser._settings.useAutoProxy()) {
        autoProxyURLResource = browser._settings.getAutoProxy();
      }
      saveSetting(AUTO_CONFIGURE_URL, branch, autoProxyURLResource, preferUserScopeProxyConfiguration);

      Object proxyServerListResource;
      {
          final Object value = browser._settings.getProxyProtocolsResource();
          // A recorded raw value wins; otherwise the list is rebuilt in the original's format
          // (String[] or ";"-joined String).
          proxyServerListResource = value != null ? value : createProxyProtocolsResource(browser, browser._settings);
      }
      saveSetting(PROXY_SERVER_LIST, branch, proxyServerListResource, preferUserScopeProxyConfiguration);

      Object proxyBypassListResource;
      {
        final Object value = browser._settings.getProxyExceptionsResource();
        proxyBypassListResource = value != null ? value : createProxyExceptionsResource(browser, browser._settings);
      }
      saveSetting(PROXY_OVERRIDE_LIST, branch, proxyBypassListResource, preferUserScopeProxyConfiguration);


      // non-proxy related settings as well!
      saveNonProxyConfigurationSettings(browser, branch);
    }
    finally {
      // The key is closed before the per-connection step, which works through the connection
      // option API and does not use it.
      branch.close();
    }


    // write PER_CONN_API settings
    final boolean enable_percon_api = (launch_context == null ) ? isPerConAPIEnabled() : ENABLE_PERCON_API_FOR_CONTEXT.contains(launch_context);
    if(enable_percon_api) {
      List<ConnectionOption> con_options_resource_list = (List)browser._settings.getConnectionOptionsResource();
      if(con_options_resource_list == null) {
        // With query_only false, a missing server or bypass value is built from the lists, and the
        // new list is also recorded on the settings by createDefaultConnectionOptions.
        con_options_resource_list = createDefaultConnectionOptions(browser, browser._settings, false);
      }

      ConnectionOption fake_autodetect = null;
      if(browser._settings.getSettingsAutoDetected()) {
        // auto detected settings also get an autodiscovery flags option
        fake_autodetect = ConnectionOption.optionProxyAutoDiscoveryFlags();
        // Auto-detected settings get one extra AUTODISCOVERY_FLAGS option carrying
        // AUTO_PROXY_FLAG_USER_SET, appended after the default options.
        fake_autodetect._value = AUTO_PROXY_FLAG_USER_SET;
      }
      final int connection_options_len = con_options_resource_list.size() + ((fake_autodetect != null) ? 1 : 0);
      // Worked: four options plus the extra one give length 5; toArray copies indices 0-3 into the
      // larger array and nulls index 4, which is then filled with the extra option below.
      final ConnectionOption[] con_options = con_options_resource_list.toArray(new ConnectionOption[connection_options_len]);
      if(fake_autodetect != null) {
        con_options[con_options.length-1] = fake_autodetect;
      }
      Debug.log.out("InternetExplorer.saveCurrentProxySettings() - setting DefaultConnectionOptions: " + Arrays.asList(con_options));
      InternetExplorer.setConnectionOptions(con_options);
    }
  }


  /**
   * Opens the HKCU Internet Settings key for writing, delegates, and always closes the key, even
   * when a write throws.
   */
  public static void saveNonProxyConfigurationSettings(final Browser browser) throws IOException {
    // HTTP/1.1 configuration for proxy/http
    final RegistryKey branch = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY, 2);
    try {
      saveNonProxyConfigurationSettings(browser, branch);
    }
    finally {
      branch.close();
    }
  }


  /**
   * For each value, a recorded raw value is reused, else one is derived from the boolean in the
   * original's type and recorded. When the original had no value, booleanToResource returns null,
   * so the value is deleted rather than written.
   */
  private static void saveNonProxyConfigurationSettings(final Browser browser, final RegistryKey branch) throws IOException
  {
    Object value_http11;
    {
      value_http11 = browser._settings.getHttpVersion11();
      if(value_http11 == null) {
        final boolean value = browser._settings.willUseHttpVersion11();
        value_http11 = booleanToResource(value, browser._settingsOriginal.getHttpVersion11());
        browser._settings.setHttpVersion11(value_http11, value);
      }
    }
    saveSetting(HTTP_11_ENABLED, branch, value_http11, true);

    Object value_http11p;
    {
      value_http11p = browser._settings.getProxyHttpVersion11();
      if(value_http11p == null) {
        final boolean value = browser._settings.willUseProxyHttpVersion11();
        value_http11p = booleanToResource(value, browser._settingsOriginal.getProxyHttpVersion11());
        browser._settings.setProxyHttpVersion11(value_http11p, value);
      }
    }
    saveSetting(HTTP_11_THROUGH_PROXY, branch, value_http11p, true);

    // page refresh mode
    Object value_refresh;
    {
      value_refresh = browser._settings.getPageRefreshResource();
      if(value_refresh == null) {
        // The fallback is an autoboxed Integer (3 or 2), so saveSetting stores it through
        // setIntValue.
        value_refresh = browser._settings.willRefresh() ? REFRESH_ALWAYS : REFRESH_ON_START;
      }
    }
    saveSetting(REFRESH_FROM_SERVER, branch, value_refresh, true);
  }


  // ------------------------------------------------------------------------
  // helpers
  // ------------------------------------------------------------------------

  private static boolean hasValue(InternetExplorer.RegistryResource reg) {
    // Null-safe, so callers can pass a resource that was never created.
    return (reg != null) && reg.hasEntry();
  }


  /**
   * Only Number and byte[] are accepted; for byte[] only the first byte counts, so {0,1} gives
   * false and an empty array gives false, while any other type such as String throws
   * IllegalArgumentException.
   */
  static boolean registryValueToBoolean(Object data) {
    if(data == null)
      return false;
    if(data instanceof Number)
      return (((Number)data).intValue() != 0);
    else if(data instanceof byte[]) {
      byte[] arr = ((byte[])data);
      return ((arr.length > 0) && (arr[0] != 0));
    }
    else {
      throw new IllegalArgumentException("Unsupported type: " + data.getClass());
    }
  }


  /**
   * Returns the raw value as stored (String for REG_SZ, String[] for REG_MULTI_SZ) and adds the
   * entries to add_list; a missing value returns null and leaves add_list untouched.
   */
  private static Object loadListResource(final RegistryKey key, final String listPath, List<? super String> add_list)  throws IOException
  {
    // try REG_SZ first, then retry with the type reported by the registry
    int type = RegistryKey.REG_SZ;
    // The first read assumes REG_SZ; an InvalidRegistryTypeException carries the real type, and
    // the loop retries once under that type, with types other than the two list types logged and
    // returned as null.
    try {
      while(true) {
        try {
          switch(type) {
            case RegistryKey.REG_SZ: {
              final String unified_list = key.getStringValue(listPath);
              // Worked: "a:80;b:81" adds "a:80" and "b:81"; StringTokenizer skips empty tokens, so
              // "a;;b" adds only two entries, and entries are not trimmed here.
              final StringTokenizer token = new StringTokenizer(unified_list, ";");
              while(token.hasMoreTokens())
                add_list.add(token.nextToken());

              return unified_list;
            }

            case RegistryKey.REG_MULTI_SZ: {
              final List<String> list = key.getMultiStringValue(listPath);
              add_list.addAll(list);
              return list.toArray(new String[list.size()]);
            }

            default:
              Debug.log.out("InternetExplorer.loadListResource - value " + listPath + " unparsable as list - instead was of type: " + type);
              return null;
          }
        }
        catch(InvalidRegistryTypeException ex) {
          type = ex.TYPE;
        }
      }
    }
    catch(NoSuchElementException ex) {
      return null;
    }
  }

  /**
   * Changes the list in place. Worked: ["proxy:8080"] becomes ["http=proxy:8080",
   * "https=proxy:8080"], ["http=p:1"] stays as it is, and empty or multi-entry lists are returned
   * unchanged.
   */
  private static ArrayList<String> normalizeProxyServerList(ArrayList<String> res_proxy_list) {
    if(res_proxy_list.size() == 1) {
      final String common = res_proxy_list.remove(0);
      if(common.indexOf('=') < 0) {
        // assume apply to all
        res_proxy_list.add("http=" + common);
        res_proxy_list.add("https=" + common);
      }
      else {
        // protocol already declared on the single list element
        res_proxy_list.add(common);
      }
    }
    return res_proxy_list;
  }

  /**
   * Reads the proxy settings of a named connection, such as a dial-up or VPN entry, from its
   * WinInet per-connection options.
   */
  public static BrowserProxySettings readConnectionSettings(final String connection_name) throws IOException {
    final BrowserProxySettings proxy_settings = new BrowserProxySettings();
    // The values built from the fresh settings only fix the option order and types; the query
    // fills in the actual values for the named connection.
    final List<ConnectionOption> con_options = createDefaultConnectionOptions(null, proxy_settings, true);
    com.dalvinia.windows.inet.InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(connection_name,
        con_options.toArray(new ConnectionOption[con_options.size()]));
    // The options come in the order createDefaultConnectionOptions adds them: flags, server,
    // bypass, autoconfig URL.
    final int flags = ((Number) con_options.get(0)._value).intValue();
    // Worked: flags 6 (PROXY 2 plus AUTO_PROXY_URL 4) give useProxy true, auto-detected false, and
    // useAutoProxy true below.
    proxy_settings.setUseProxy((flags & PROXY_TYPE_PROXY) == PROXY_TYPE_PROXY);
    proxy_settings.setSettingsAutoDetected((flags & PROXY_TYPE_AUTO_DETECT) == PROXY_TYPE_AUTO_DETECT);
    final Object server = con_options.get(1)._value;
    if(server != null) {
      final ArrayList<String> per_protocol_list = new ArrayList<String>(3);
      // Unlike the registry path, each entry is trimmed here before normalizing, so "http=a:1;
      // https=b:2" gives clean entries.
      final StringTokenizer token = new StringTokenizer(server.toString(), ";");
      while(token.hasMoreTokens())
        per_protocol_list.add(token.nextToken().trim());
      proxy_settings.setProxyProtocols(normalizeProxyServerList(per_protocol_list));
    }
    final Object bypass = con_options.get(2)._value;
    if(bypass != null)
      parseIgnoreList(proxy_settings, bypass.toString());
    final Object autoproxy_url = con_options.get(3)._value;
    // Auto-proxy use follows the flag bit, not the presence of a URL as in the registry path, so a
    // stored URL can remain while auto-proxy is off.
    proxy_settings.setAutoProxy(autoproxy_url == null ? null : autoproxy_url.toString());
    proxy_settings.setUseAutoProxy((flags & PROXY_TYPE_AUTO_PROXY_URL) == PROXY_TYPE_AUTO_PROXY_URL);
    return proxy_settings;
  }

  /**
   * The raw string is kept as the exceptions resource, and its ";" tokens feed the filter that
   * decides which hosts skip the proxy.
   */
  public static void parseIgnoreList(BrowserProxySettings proxy_settings, String ignore_list) {
    final List<String> till_parsing_list = new java.util.LinkedList<String>();
    {
      final StringTokenizer token = new StringTokenizer(ignore_list, ";");
      while(token.hasMoreTokens())
        till_parsing_list.add(token.nextToken());
    }
    proxy_settings.setProxyIgnoreCalculator(ignore_list, parseIgnoredSites(proxy_settings, till_parsing_list));
  }

  private static iProxyIgnoreCalculator parseIgnoredSites(final BrowserProxySettings proxy_settings, final Collection<String> ignore_list)
  {
    // The flag is reset first so that it ends up true only if this list contains "<local>"; an
    // empty list gives a null calculator.
    proxy_settings.setBypassLocalAddresses(false);
    if(ignore_list.isEmpty())
      return null;

    final Iterator<String> list_iter = ignore_list.iterator();
    final ProxyIgnoreList bypass_list_filter = new ProxyIgnoreList();
    while(list_iter.hasNext()) {
      // Each trimmed entry adds one filter, in list order. Example: "*.corp; <local>" gives a
      // wildcard filter for "*.corp" and the local-address calculator, and sets bypass-local to
      // true.
      final String host_filter = list_iter.next().trim();
      iProxyIgnoreCalculator ignore_filter = null;
      if(IGNORE_LOCAL.equals(host_filter)) {
        // "<local>" bypasses the proxy for local addresses
        proxy_settings.setBypassLocalAddresses(true);
        ignore_filter = com.dalvinia.net.http.proxy.IELocalBypassCalculator.INSTANCE;
      }
      else {
        ignore_filter = new WildcardHostIgnoreFilter(host_filter, Boolean.TRUE);
      }
      bypass_list_filter.addFilter(ignore_filter);
    }

    return bypass_list_filter;
  }


  // *** proxy configuration connection options ***

  public static boolean isPerConAPIEnabled() {
    // True when the static initializer enabled at least one launch context.
    return !ENABLE_PERCON_API_FOR_CONTEXT.isEmpty();
  }

  /**
   * The option order is fixed (flags, server, bypass, autoconfig URL), and the read paths index
   * into the list by that order. The list is also recorded on proxy_settings as a side effect.
   */
  private static List<ConnectionOption> createDefaultConnectionOptions(final Browser browser, final BrowserProxySettings proxy_settings, final boolean query_only) {
    final List<ConnectionOption> resource_list = new java.util.ArrayList<ConnectionOption>(4);
    {
      final ConnectionOption option = ConnectionOption.optionProxyTypeFlags();
      int flags = 0;
      if(proxy_settings.useProxy())
        flags |= PROXY_TYPE_PROXY;
      if(proxy_settings.useAutoProxy())
        flags |= PROXY_TYPE_AUTO_PROXY_URL;
      if(proxy_settings.getSettingsAutoDetected())
        flags |= PROXY_TYPE_AUTO_DETECT;
      // Worked: useProxy with auto-detect gives 2 | 8 = 10; with no bit set, the flags fall back
      // to DIRECT (1).
      if(flags == 0)
        flags = PROXY_TYPE_DIRECT;
      option._value = flags;
      resource_list.add(option);
    }
    {
      final ConnectionOption option = ConnectionOption.optionProxyServer();
      option._value = proxy_settings.getProxyProtocolsResource();
      if(option._value == null) {
        if(!query_only) {
           option._value = createProxyProtocolsResource(browser, proxy_settings);          
        }
      }
      resource_list.add(option);
    }
    {
      final ConnectionOption option = ConnectionOption.optionProxyBypass();
      option._value = proxy_settings.getProxyExceptionsResource();
      if(option._value == null) {
        if(!query_only) {
          option._value = createProxyExceptionsResource(browser, proxy_settings);
        }
      }
      resource_list.add(option);
    }
    {
      final ConnectionOption option = ConnectionOption.optionProxyAutoconfigUrl();
      option._value = proxy_settings.getAutoProxy();
      resource_list.add(option);
    }

    proxy_settings.setConnectionOptionsResource((List) resource_list);

    return resource_list;
  }

  private static Object createProxyResource(List<String> per_protocol_list, final Object original_protocol_resource, final BrowserProxySettings proxy_settings) {
    Object value_server_list = null;
    // A null list counts as empty, and the result is null only when the list is empty and there is
    // no original resource, which makes saveSetting delete the value. An empty list with an
    // original String gives "", which is written.
    if(per_protocol_list == null)
      per_protocol_list = Collections.emptyList();
    if(!per_protocol_list.isEmpty() || original_protocol_resource != null)
      value_server_list = toResource(per_protocol_list, ";", original_protocol_resource);
    return value_server_list;
  }

  private static Object createProxyProtocolsResource(final Browser browser, final BrowserProxySettings proxy_settings) {
    final List<String> per_protocol_list = proxy_settings.getProxyProtocols();
    return createProxyResource(per_protocol_list, browser._settingsOriginal.getProxyProtocolsResource(), proxy_settings);
  }

  private static Object createProxyExceptionsResource(final Browser browser,
                                                      final BrowserProxySettings proxy_settings) {
    final List<String> exceptions_list = proxy_settings.getProxyExceptions();
    return createProxyResource(exceptions_list, browser._settingsOriginal.getProxyExceptionsResource(), proxy_settings);
  }

  // *** INS file parsing ***

  public static void processWindowsINSAutoProxyConfiguration(final BrowserProxySettings proxy_settings) {
    // Only configurations that use an auto-proxy URL are considered.
    if(!proxy_settings.useAutoProxy()) {
      return;
    }

    URL url;
    try {
      url = proxy_settings.getAutoProxyUrl();
    }
    catch(MalformedURLException ex) {
      Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() - invalid autoproxy url detected", ex);
      return;
    }
    // Only URLs whose path ends in ".ins", compared case-insensitively, are parsed; other scripts
    // and a null URL leave the settings untouched.
    if(url == null || !url.getPath().toLowerCase().endsWith(".ins")) {
      // only .ins files are handled here
      return;
    }

    try {
      // The file is fetched directly, bypassing any proxy, rather than through the configuration
      // it describes.
      final URLConnection con = url.openConnection(Proxy.NO_PROXY);
      java.lang.StringBuilder ins_content = null;
      // With the debug trap on, the whole file text is kept in memory and logged after parsing.
      if(AutoProxyCalculator._debug_autoconfig_trap) {
        ins_content = new StringBuilder(10420);
        ins_content.append("InternetExplorer.processInsAutoProxyConfiguration() - processed file ").append(url).append(Utils.EOL);
      }
      final BufferedReader reader = new BufferedReader(StreamUtils.openTextStream(con));
      try {

      // .ini file format parsing, key value format only
      boolean proxy_section = false;
      // A line of the form "[Name]" switches sections, and only "key=value" lines inside "[Proxy]"
      // are used. Keys must match exactly, with no spaces around "="; for example
      // "HTTP_Proxy_Server" gives scheme "http" and "FTP_Proxy_Server" gives "ftp".
      for(String line = reader.readLine(); line != null; line = reader.readLine()) {
        if(ins_content != null) {
          ins_content.append(line).append(Utils.EOL);
        }

        if(line.startsWith("[") && line.endsWith("]")) {
          // [Proxy], [URL], [Property Display Names]
          proxy_section = "[Proxy]".equals(line);
          continue;
        }
        if(!proxy_section)
          continue;
        // assertion - in PROXY section
        int idx = line.indexOf('=');
        if(idx < 0)
          continue;
        final String var_name = line.substring(0, idx);
        final String var_value = line.substring(idx+1);

        String parse_scheme = null;
        if(var_name.endsWith("_Proxy_Server")) {
          if("Secure_Proxy_Server".equals(var_name))
            parse_scheme = "https";
          else {
            parse_scheme = var_name.substring(0, var_name.indexOf('_')).toLowerCase();
          }

          proxy_settings.setProxy(parse_scheme, var_value);
        }
        else if("Proxy_Enable".equals(var_name)) {
          try {
            // Worked: "1" turns the proxy on and "0" turns it off; a non-numeric value is logged
            // and the current setting kept.
            final boolean use_proxy = Integer.parseInt(var_value) != 0;
            proxy_settings.setUseProxy(use_proxy);
          }
          catch(NumberFormatException ex) {
            Debug.log.out("Error parsing Proxy_Enable in autoconfig script", ex);
          }
        }
        else if("Proxy_Override".equals(var_name)) {
          parseIgnoreList(proxy_settings, var_value);
        }
      }
      }
      finally {
        reader.close();
      }
      // Reached only when the whole file was read without an exception; auto-proxy is then
      // switched off, so the settings rely on the values taken from the file.
      proxy_settings.setUseAutoProxy(false);

      if(ins_content != null) {
        // log processed configuration
        Debug.log.out(ins_content.toString());
      }
    }
    catch(Exception ex) {
      // A failure part-way leaves any values already applied from the file, and auto-proxy stays
      // on.
      Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() - error processing proxy configuration from " + url, ex);
    }
  }


  public static BrowserProxySettings loadWindowsSystemwideSettingsForRecording(final Browser browser) {

    // Works on a clone, so the browser's original settings are not changed by detection or .ins
    // parsing.
    final BrowserProxySettings proxy_settings = browser.getOriginalProxySettings().getClone();
    if(proxy_settings.getSettingsAutoDetected()) {
      try {
        // Detection combines the DHCP (1) and DNS A (2) types into 3; an IOException is logged and
        // the cloned auto-proxy values stay as they were.
        final String autodetect_url = InternetExplorer.detectAutoProxyUrl(AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE, PROXY_AUTO_DETECT_TYPE_DHCP|PROXY_AUTO_DETECT_TYPE_DNS_A);
        proxy_settings.setAutoProxy(autodetect_url);
        Debug.log.out("InternetExplorer.loadSettingsForRecording() - detected autoproxy url: " + proxy_settings.getAutoProxy());
        proxy_settings.setUseAutoProxy(proxy_settings.getAutoProxy() != null);
      }
      catch(IOException ex) {
        Debug.log.out("InternetExplorer.loadSettingsForRecording() - error during proxy configuration autodetect:", ex);
      }
    }

    // Runs after detection, so a detected URL pointing to an .ins file is also expanded into
    // explicit settings.
    processWindowsINSAutoProxyConfiguration(proxy_settings);

    return proxy_settings;
  }

  // *** value-2-reg helpers ***

  private static Object toResource(final List<String> per_protocol_list, final String delimiter, Object orig_proxy_resource) {
    Object value_server_list;
    {
      // An original String[] keeps the multi-string form; anything else, including null, gives a
      // delimiter-joined string. Example: ["a","b"] with ";" gives "a;b", and an empty list gives
      // "".
      if(orig_proxy_resource instanceof String[]) {
        value_server_list = per_protocol_list.toArray(new String[per_protocol_list.size()]);
      }
      else {
        final java.util.Iterator<String> iter = per_protocol_list.iterator();
        final StringBuilder val = new StringBuilder();
        while(iter.hasNext()) {
          val.append(iter.next().toString());
          if(iter.hasNext())
            val.append(delimiter);
        }
        value_server_list = val.toString();
      }
    }
    return value_server_list;
  }

  private static void saveSetting(final String setting, final RegistryKey writeKey, Object value, final boolean preferUserScopeProxyConfiguration) throws IOException
  {
    // The setter is chosen by the Java type of the value; a null value or a false scope flag
    // deletes the registry value instead, and an unsupported type throws.
    if(preferUserScopeProxyConfiguration && value != null) {
      if(value instanceof String) {
        writeKey.setStringValue(setting, (String)value);
      }
      else if(value instanceof String[]) {
        writeKey.setMultiStringValue(setting, (String[])value);
      }
      else if(value instanceof Iterable) {
        writeKey.setMultiStringValue(setting, (Iterable<String>)value);
      }
      else if(value instanceof Integer) {
        writeKey.setIntValue(setting, ((Integer)value).intValue());
      }
      else if(value instanceof Long) {
        writeKey.setLongValue(setting, ((Long)value).longValue());
      }
      else if(value instanceof byte[]) {
        writeKey.setBinaryValue(setting, (byte[])value);
      }
      else {
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass());
      }
    }
    else {
      writeKey.deleteValue(setting);
    }
  }

  // on boolean values that are stored as DWORD assume original type
  static Object booleanToResource(final boolean boolvalue, Object orig_type) {
    // Worked: Integer 0 with true gives Integer 1; a Long keeps Long; byte[4] with true gives
    // {1,0,0,0}; an empty byte[] with true gives {1}; other Number types are returned unchanged,
    // and null returns null.
    if(orig_type instanceof InternetExplorer.RegistryResource) {
      final InternetExplorer.RegistryResource reg_res = (InternetExplorer.RegistryResource)orig_type;
      return new InternetExplorer.RegistryResource(reg_res, booleanToResource(boolvalue, reg_res._resource_value));
    }
    else if(orig_type instanceof byte[]) {
      final byte[] bvalue = new byte[Math.max(boolvalue ? 1 : 0, ((byte[])orig_type).length)];
      if(boolvalue)
        bvalue[0] = 1;
      orig_type = bvalue;
    }
    else if(orig_type instanceof Number) {
      final int value = boolvalue ? 1 : 0;
      if(orig_type instanceof Integer) {
        orig_type = Integer.valueOf(value);
      }
      else if(orig_type instanceof Long) {
        orig_type = Long.valueOf(value);
      }
    }
    return orig_type;
  }


  /**
   * Read once at class load; it turns on logging of each per-context decision in enablePerconFlag.
   */
  public static boolean DEBUG_WIN_INET_AUTO_ENABLE = DebugProperties.getDebugState("InternetExplorer.WinInetExtensionsAutoEnable");

  public final static String PROXY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
  private final static String PROXY_KEY_SYSTEMWIDE_ONLY = "Software\\Policies\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
  private final static String PROXY_SETTINGS_PER_USER = "ProxySettingsPerUser";
  private final static String PROXY_ENABLED = "ProxyEnable";
  private final static String PROXY_SERVER_LIST = "ProxyServer";
  private final static String PROXY_OVERRIDE_LIST = "ProxyOverride";
  private final static String AUTO_CONFIGURE_URL = "AutoConfigURL";
  public  final static String REFRESH_FROM_SERVER = "SyncMode5";
  public  final static String HTTP_11_ENABLED = "EnableHttp1_1";
  public  final static String HTTP_11_THROUGH_PROXY = "ProxyHttp1.1";
  private final static String IGNORE_LOCAL = "<local>";

  /**
   * Values of SyncMode5: the read path maps only 3 to "always refresh", and the write fallback
   * chooses between 3 and 2.
   */
  public final static int REFRESH_ALWAYS = 3;
  public final static int REFRESH_ON_START = 2;

  private final static byte AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK = 8;
  /**
   * Arrays shorter than nine bytes give false; otherwise the result is set when bit 8 of byte
   * index 8 is on.
   */
  private static boolean isAutoDetectProxySet(final byte[] ie_con_settings) {
    // the auto detect flag lives in the ninth byte of DefaultConnectionSettings
    return ie_con_settings.length >= (8+1) ? ((ie_con_settings[8] & AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK) > 0) : false;
  }


  private static final int AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE = 4096;
  /**
   * These bits are OR-ed together by createDefaultConnectionOptions and tested by the read paths.
   */
  private static final int PROXY_TYPE_DIRECT = 1;
  private static final int PROXY_TYPE_PROXY = 2;
  private static final int PROXY_TYPE_AUTO_PROXY_URL = 4;
  private static final int PROXY_TYPE_AUTO_DETECT = 8;
  public static final int INTERNET_PER_CONN_FLAGS = 1;  // DWORD
  public static final int INTERNET_PER_CONN_PROXY_SERVER = 2;
  public static final int INTERNET_PER_CONN_PROXY_BYPASS = 3;
  public static final int INTERNET_PER_CONN_AUTOCONFIG_URL = 4;
  public static final int INTERNET_PER_CONN_AUTODISCOVERY_FLAGS = 5; // DWORD
  public static final int INTERNET_PER_CONN_AUTOCONFIG_SECONDARY_URL = 6;
  public static final int INTERNET_PER_CONN_AUTOCONFIG_RELOAD_DELAY_MINS = 7; //DWORD
  public static final int INTERNET_PER_CONN_AUTOCONFIG_LAST_DETECT_TIME = 8; //FILETIME
  public static final int INTERNET_PER_CONN_AUTOCONFIG_LAST_DETECT_URL = 9;
  // auto proxy detection types
  private static final int PROXY_AUTO_DETECT_TYPE_DHCP = 1;
  private static final int PROXY_AUTO_DETECT_TYPE_DNS_A = 2;

  // INTERNET_PER_CONN_AUTODISCOVERY_FLAGS
  public static final int AUTO_PROXY_FLAG_USER_SET = 1;
  public static final int AUTO_PROXY_FLAG_ALWAYS_DETECT = 2;
  public static final int AUTO_PROXY_FLAG_DETECTION_RUN = 4;
  public static final int AUTO_PROXY_FLAG_MIGRATED = 8;
  public static final int AUTO_PROXY_FLAG_DONT_CACHE_PROXY_RESULT = 0x10;
  public static final int AUTO_PROXY_FLAG_CACHE_INIT_RUN = 0x20;
  public static final int AUTO_PROXY_FLAG_DETECTION_SUSPECT = 0x40;

  /**
   * Decided once at class load and then unmodifiable; isPerConAPIEnabled and the save path consult
   * only this set.
   */
  private static final Set<BrowserLaunchContext> ENABLE_PERCON_API_FOR_CONTEXT;
  static {
    final EnumSet<BrowserLaunchContext> set = EnumSet.noneOf(BrowserLaunchContext.class);

    final iSystem system = SystemFactory.getInstance().getSystem();
    final SystemProperties system_props = SystemProperties.getInstance();
    boolean autodetect;
    // The registry is read only on Windows, and any failure while reading it counts as no
    // auto-detect.
    if(system.isWindows()) {
      try {
        RegistryKey reg = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY + "\\Connections", 1);
          try {
          autodetect = isAutoDetectProxySet(reg.getBinaryValue("DefaultConnectionSettings"));
        }
        finally {
          reg.close();
        }
      }
      catch(Exception ex) {
        autodetect = false;
      }
    }
    else {
      autodetect = false;
    }

    // For the external recording window, the default is on when auto-detect is set or the system
    // is a VistaSystem; for the embedded control, only auto-detect turns it on. An explicit
    // property overrides either default.
    enablePerconFlag(set, BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW, system_props.willUseWinInetExtensions(), 
                     autodetect || system instanceof com.aldelix.trainer.server.VistaSystem);
    enablePerconFlag(set, BrowserLaunchContext.EMBEDDED_CONTROL, system_props.willUseWinInetExtensionsEmbedded(),
                     autodetect);

    ENABLE_PERCON_API_FOR_CONTEXT = Collections.unmodifiableSet(set);
  }

  /**
   * A null property_override means the property is not set, so the default decides; the decision
   * is logged only when DEBUG_WIN_INET_AUTO_ENABLE is on.
   */
  private static void enablePerconFlag(final Set<BrowserLaunchContext> set, final BrowserLaunchContext launch_context,
                                       final Boolean property_override, boolean default_enable_for_context) {
    // an explicit property overrides the default
    if(property_override != null)
      default_enable_for_context = property_override;
    if(default_enable_for_context)
      set.add(launch_context);
    if(DEBUG_WIN_INET_AUTO_ENABLE)
      Debug.log.out("InternetExplorer: PERCON API for context " + launch_context + " enabled=" + default_enable_for_context);
  }


  private WindowsProxySettings() { super(null, null, (String) null); } // static helpers only

  /**
   * Each of the four Browser operations below throws UnsupportedOperationException, since the
   * class holds static helpers only.
   */
  @Override
  public void clearCache() {
    throw new UnsupportedOperationException();
  }
  public void backupCookies(String cookie_file_path) {
    throw new UnsupportedOperationException();
  }
  @Override
  public void clearCookies() {
    throw new UnsupportedOperationException();
  }
  public void restoreCookies(String cookie_file_path) {
    throw new UnsupportedOperationException();
  }

}
