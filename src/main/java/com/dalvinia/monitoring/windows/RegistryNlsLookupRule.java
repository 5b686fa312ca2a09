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
import java.util.SortedSet;

/**
 * Determines the message name to use when running on a non English installation of Windows using the Windows
 * Registry to perform the name translation.
 */
class RegistryNlsLookupRule extends NlsLookupRule {
    private final String _hostname;
    private Reference<List<String>> _english_names;

    private RegistryNlsLookupRule(String hostname)
    {
        _hostname = hostname;
    }
    
    /**
     * A NoSuchElementException while scanning Perflib selects the English rule. An IOException
     * still reaches the caller.
     */
    static NlsLookupRule suggestRuleFor(String hostname) throws IOException
    {
        try {
            return new RegistryNlsLookupRule(hostname).suggestRule();
        }
        catch(NoSuchElementException e)
        {
            // If we can not determine anything default to name of the
            // index without performing a lookup
            return ENGLISH_NAMING_RULE;
        }
    }

    private NlsLookupRule suggestRule() throws IOException, NoSuchElementException
    {
        /*
         * Scan the Perflib registry folder and determine which language ids are present
         */
        NlsLookupRule rule = this;

        // Connects remotely when a hostname is set. The root handle is closed as soon as the
        // Perflib subkey is open.
        RegistryKey perf_root = connectRoot(RegistryRoot.HKEY_LOCAL_MACHINE);
        RegistryKey perflib;
        try {
            perflib = perf_root.openSubKey(WIN2K_PERFLIB_KEY, 8);
        } finally {
            perf_root.close();
        }

        SortedSet<String> languages;
        try {
            languages = perflib.getAvailableSubKeys();
        } finally {
            perflib.close();
        }

        /*
         * If there are no language ids, except for 009 (US English) which is always
         * present then run in the optimized mode with the index of the name inline
         * with the name.
         */
        if(Collections.singleton(ENGLISH_LANG_ID).equals(languages))
            rule = ENGLISH_NAMING_RULE;

        return rule;
    }

    /**
     * Determine what the given English name is called in the host's current language if possible.
     * @throws PerformanceMonitorException
     */
    public String lookupNlsName(String index) throws PerformanceMonitorException {
        try
        {
            List<String> name_table = getEnglishNames();
            // The Counter table alternates index and name. With ["2", "System"], looking up
            // "System" finds row 1, and row 0 gives index "2". A miss (-1) or a match at row 0 has
            // no preceding index, so it falls through to null.
            int query_row = name_table.indexOf(index);
            if(query_row > 0)
            {
                // The numeric index of a counter immediately precedes
                // its English name in the table.
                String id = name_table.get(query_row-1);
                // A non-numeric entry throws NumberFormatException, which the catch below wraps in
                // a PerformanceMonitorException.
                int key = Integer.parseInt(id);
                return WindowsCounterPath.lookupName(_hostname, key);
            }
        }
        catch (PerformanceMonitorException e)
        {
            // Something has gone wrong looking up the name.
            throw e;
        }
        catch(Exception e)
        {
            // Something has gone wrong looking up the name.
            throw new PerformanceMonitorException(e);
        }

        // Can not determine the name appropriate for the host
        // operating system.
        return null;
    }

    /**
     * The names are held only through a SoftReference, so the garbage collector may clear them.
     * When that happens they are reloaded from the registry.
     */
    private synchronized List<String> getEnglishNames() throws IOException, NoSuchElementException {
        List<String> names = null;

        // Reuse the cached names if they are still available
        if(_english_names != null)
            names = _english_names.get();

        if(names == null)
        {
            // Not already loaded. Open Windows performance counter management registry key
            RegistryKey perf_text;
            try {
                // HKEY_PERFORMANCE_TEXT is tried first. A CodedSystemException switches to reading
                // the Counter value under Perflib\009.
                perf_text = connectRoot(RegistryRoot.HKEY_PERFORMANCE_TEXT);
                names = loadCounterNames(perf_text);
            }
            catch(CodedSystemException e)
            {
                // Not able to open the HKEY_PERFORMANCE_TEXT key. The alternate
                // technique is to open the language code specific key in Perflib
                // Registry tree and extract the Counters key from it.
                RegistryKey perf_root = connectRoot(RegistryRoot.HKEY_LOCAL_MACHINE);
                RegistryKey perflib =
                    perf_root.openSubKey(WIN2K_PERFLIB_KEY+"\\"+ENGLISH_LANG_ID, 1);
                perf_root.close();
                names = loadCounterNames(perflib);
            }
        }

        return names;
    }

    /**
     * Closes the key it is given, so the caller must not use it afterwards. It also replaces the
     * cached table.
     */
    private synchronized List<String> loadCounterNames(RegistryKey key) throws IOException, NoSuchElementException {
        List<String> counters;
        try {
            counters = key.getMultiStringValue(REGISTRY_COUNTER_PARAMETER);
        } finally {
            // Close the handle we just opened once the names have been loaded
            key.close();
        }

        _english_names = new SoftReference<List<String>>(counters);
        return counters;
    }

    private RegistryKey connectRoot(RegistryRoot descriptor) throws IOException
    {
        // With no hostname, the local registry root is used directly.
        RegistryKey root = descriptor;
        if(_hostname != null)
        {
            // Connect to the remote registry.
            root = descriptor.connectRemoteKey(_hostname);
        }
        return root;
    }

    /**
     * The name of the key that contains the mapping of other languages to
     * the english name for Windows NT 2000.
     */
    private static final String WIN2K_PERFLIB_KEY =
        "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Perflib";

    /**
     * The language identifier for US English.
     */
    private static final String ENGLISH_LANG_ID = "009";

    /**
     * The table that stores the mapping between Windows indexes and
     * English names.
     */
    private static final String REGISTRY_COUNTER_PARAMETER = "Counter";
}
