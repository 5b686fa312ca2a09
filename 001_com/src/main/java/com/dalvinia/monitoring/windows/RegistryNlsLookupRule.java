package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A {@link com.dalvinia.monitoring.windows.NlsLookupRule NlsLookupRule} subclass
 * which uses the Windows registry to map from English names to whatever language the
 * target machine happens to be running.
 */
class RegistryNlsLookupRule extends NlsLookupRule {

  private final String _hostname;
  /**
   * Held softly so the name table can be reclaimed under memory pressure; getEnglishNames reloads
   * it from the registry when that happens.
   */
  private Reference<List<String>> _english_names;

  private static final String WIN2K_PERFLIB_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Perflib";
  private static final String ENGLISH_LANG_ID = "009";
  private static final String REGISTRY_COUNTER_PARAMETER = "Counter";

  private RegistryNlsLookupRule(String host) {
    _hostname = host;
  }

  /**
   * Factory method to get an LookupRule instance for the passed host.
   *
   * @param host the host name to lookup names with, (can be null to indicate
   *             the local system.)
   * @return the LookupRule that you can use to query names for.
   * @throws IOException if the host cannot be access to query the registry.
   */
  static NlsLookupRule suggestRuleFor(String host) throws IOException {
    try {
      return new RegistryNlsLookupRule(host).suggestRule();
    } catch (NoSuchElementException nsee) {
      // the registry data is missing, fall back to the English names
      return ENGLISH_NAMING_RULE;
    }
  }

  /**
   * Returns the English rule when Perflib has exactly one language subkey and it is 009, since
   * names then need no translation; otherwise returns this rule.
   */
  private NlsLookupRule suggestRule() throws IOException, NoSuchElementException {
    RegistryKey root = connectRoot(RegistryRoot.HKEY_LOCAL_MACHINE);
    RegistryKey key;
    try {
      // 8 == KEY_ENUMERATE_SUB_KEYS
      key = root.openSubKey(WIN2K_PERFLIB_KEY, 8);
    } finally {
      root.close();
    }
    Set<String> keys;
    try {
      keys = key.getAvailableSubKeys();
    } finally {
      key.close();
    }
    return Collections.singleton(ENGLISH_LANG_ID).equals(keys) ? ENGLISH_NAMING_RULE : this;
  }

  @Override
  public String lookupNlsName(String english_name) throws PerformanceMonitorException {
    try {
      List<String> names = getEnglishNames();
      // The Counter value alternates index and name, e.g. ["2", "System", "4", "Memory"]: "Memory"
      // is at 3, so its index "4" is read from 2.
      int tbl_idx = names.indexOf(english_name);
      if (tbl_idx <= 0) { // each name follows its index, so a name cannot be at 0
        return null;
      }

      int pdh_index = Integer.parseInt(names.get(tbl_idx - 1));
      return WindowsCounterPath.lookupName(_hostname, pdh_index);
    } catch (PerformanceMonitorException pme) {
      throw pme; // rethrow these during wrapping
    } catch (Exception ex) {
      throw new PerformanceMonitorException(ex);
    }
  }

  private synchronized List<String> getEnglishNames() throws IOException, NoSuchElementException {
    List<String> names = null;
    if (_english_names != null) {
      names = _english_names.get();
    }

    // Null both before the first load and after the soft reference has been cleared.
    if (names == null) {
      try {
        names = loadCounterNames(connectRoot(RegistryRoot.HKEY_PERFORMANCE_TEXT));
      } catch (CodedSystemException cse) {
        // HKEY_PERFORMANCE_TEXT is not usable, read the 009 subkey of Perflib instead.
        RegistryKey win2kroot = connectRoot(RegistryRoot.HKEY_LOCAL_MACHINE);
        // 1 == KEY_QUERY_VALUE
        RegistryKey key = win2kroot.openSubKey(WIN2K_PERFLIB_KEY + '\\' + ENGLISH_LANG_ID, 1);
        win2kroot.close();
        names = loadCounterNames(key);
      }
    }
    return names;
  }

  private synchronized List<String> loadCounterNames(RegistryKey key) throws IOException, NoSuchElementException {
    List<String> names;
    try {
      names = key.getMultiStringValue(REGISTRY_COUNTER_PARAMETER);
    } finally {
      key.close();
    }
    // Each load replaces the cache, whichever registry root it came from.
    _english_names = new SoftReference<List<String>>(names);
    return names;
  }

  /**
   * A null host name means the local registry root is used directly; otherwise a remote connection
   * to that host is opened.
   */
  private RegistryKey connectRoot(RegistryRoot root) throws IOException {
    RegistryKey connected = root;
    if (_hostname != null) {
      connected = root.connectRemoteKey(_hostname);
    }

    return connected;
  }
}
