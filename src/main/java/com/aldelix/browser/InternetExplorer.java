/*
 * Models one Internet Explorer installation found through the Windows registry, along with the
 * registry, cookie and launch work done around it. findInstallations builds the single instance,
 * fills in its version, executable path and the cache and cookie folders, and those folder names
 * are what the cookie backup, restore and clear methods later work on. Proxy handling goes to
 * WindowsProxySettings, while launching and cache clearing go to an IeLaunchSupport that is
 * created on first use. RegistryResource captures a registry value so it can be written back
 * later, including for backups serialized in the older format.
 */
package com.aldelix.browser;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The constructor is private, so in this code instances come only from findInstallationWindows,
 * which also sets the directory names that the cookie methods depend on.
 */
public class InternetExplorer extends Browser {
    /**
     * The live Windows proxy settings are read first as the originals, and the working settings
     * are set from getClone of them so that later edits go to a separate object. Cache and cookie
     * clearing are on by default.
     */
    private InternetExplorer(String name_in, String version_in, String path_in) throws IOException {
        super(name_in, version_in, path_in);
        reinitializeOriginalProxySettings();
        setProxySettings(super.getOriginalProxySettings().getClone());
        setUseSystemSettings(true);
        setClearCache(true);
        setClearCookies(true);
    }

    /**
     * Returns true no matter how the instance is configured.
     */
    public boolean requiresWindowsSystemwideProxy() {
        /*
         * IE derives its proxy settings from the global Windows WinInet proxy settings.
         */
        return true;
    }

    @Override
    public void reinitializeOriginalProxySettings() throws IOException {
        // Re-reads the systemwide settings to refresh the saved originals, which the constructor
        // relies on before it clones them.
        WindowsProxySettings.readAndSetOriginalWindowsSystemwideProxySettings(this);
    }

    /**
     * Represents a registry value that can be restored to the registry, even if ACLs prohibit access to the value.
     */
    public static class RegistryResource implements Serializable {
        /**
         * Keeps the storage location and registry type of an existing resource but holds a
         * different value. This lets a caller describe a new value for the same entry, or a null
         * value, which makes restore delete the entry.
         */
        RegistryResource(RegistryResource existing_resource, Object value) {
            this._storage_reference = existing_resource._storage_reference;
            this._reg_type = existing_resource._reg_type;
            this._resource_value = value;
        }

        /**
         * Creates a <code>RegistryResource</code> from the specified key and name.
         *
         * @param reference the reference used to reopen the key when restoring
         * @param key where the value is read from
         * @param reg_type_in the registry type to try first
         * @param name the value name
         * @throws IOException
         */
        RegistryResource(final RegistryReference reference, final RegistryKey key, final int reg_type_in, final String name) throws IOException {
            // Stays null if the value is missing, which later marks the resource as having no
            // entry.
            Object resource_value = null;
            int reg_type = reg_type_in;

            /*
             * Start with the specified type; if the value has a different type, retry with
             * the reported type. A missing value leaves the resource value null.
             */
            do {
                try {
                    // Each registry type uses its own typed getter on the key.
                    switch (reg_type) {
                        case RegistryKey.REG_SZ:
                            resource_value = key.getStringValue(name);
                            break;
                        case RegistryKey.REG_EXPAND_SZ:
                            resource_value = key.getExpandableStringValue(name);
                            break;
                        case RegistryKey.REG_BINARY:
                            resource_value = key.getBinaryValue(name);
                            break;
                        case RegistryKey.REG_DWORD:
                            resource_value = key.getIntValue(name);
                            break;
                        case RegistryKey.REG_MULTI_SZ:
                            final List<String> list_val = key.getMultiStringValue(name);
                            // The list is turned into a String[], so a freshly read multi-string
                            // compares with equals in the same form as what restore later writes.
                            resource_value = list_val.toArray(new String[list_val.size()]);
                            break;
                        case RegistryKey.REG_QWORD:
                            resource_value = key.getLongValue(name);
                            break;
                        default:
                            // An unknown type is not caught inside the loop, so it aborts
                            // construction.
                            throw new IllegalArgumentException("Unsupported registry type: " + reg_type);
                    }
                } catch (InvalidRegistryTypeException ex) {
                    // A type mismatch reports the real type, and the loop runs again with it. For
                    // example, asking for REG_SZ on a value stored as REG_DWORD fails once, then
                    // the next pass reads it with getIntValue.
                    reg_type = ex.TYPE;
                } catch (NoSuchElementException ex) {
                    // A missing value ends the loop with resource_value still null, so hasEntry
                    // returns false and restore deletes the entry.
                    break;
                }
            } while (resource_value == null);

            // The stored type is the one that finally succeeded, which is not always the type that
            // was asked for.
            this._storage_reference = reference;
            this._resource_value = resource_value;
            this._reg_type = reg_type;
        }

        /**
         * Stays null for objects built in this code. Only default deserialization of older backups
         * fills it, and readObject then converts it into a RegistryReference.
         */
        @Deprecated
        private final com.aldelix.win32.RegistryKey _storage_key = null;
        /**
         * Not final, so readObject can fill it in for legacy data.
         */
        private RegistryReference _storage_reference;
        /**
         * A null value means no value existed when it was captured.
         */
        final Object _resource_value;
        private int _reg_type;

        /**
         * False when the captured entry did not exist, so restoring it deletes the value.
         */
        boolean hasEntry() {
            return _resource_value != null;
        }

        /**
         * Opens the key for write access and writes the value back, or deletes it when the value
         * is null. If that fails with access denied, it reopens the key read-only and treats the
         * restore as done when the current registry contents already equal this resource.
         */
        void restore(final String name) throws IOException {
            try {
                // 2 = write access
                final RegistryKey key = _storage_reference.openKey(2);
                // The key is closed even when the write throws.
                try {
                    saveValueToRegistry(key, name, _reg_type, _resource_value);
                } finally {
                    key.close();
                }
            } catch (CodedSystemException ex) {
                // 5 = access denied
                if (ex.ERROR_CODE == 5) {
                    /*
                     * If ACLs prohibit access to the value, check whether the value is currently
                     * set to the specified value before failing.
                     */
                    RegistryKey key = _storage_reference.openKey(1);
                    try {
                        // Reads the current value starting from this resource's type. A missing
                        // value gives a null value, which equals this resource only if this one is
                        // null too.
                        RegistryResource actual_value = new RegistryResource(_storage_reference, key, _reg_type, name);
                        // equals compares the value, the storage reference and the type, so a
                        // value with the same content stored under a different type still counts
                        // as a failure.
                        if (actual_value.equals(this)) {
                            return;
                        }
                    } finally {
                        key.close();
                    }
                }

                // Any other error code, or a current value that differs, passes the original
                // exception on to the caller.
                throw ex;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof RegistryResource)) {
                return false;
            }

            RegistryResource that = (RegistryResource) o;
            // _reg_type takes part in equality, so a REG_SZ and a REG_EXPAND_SZ holding the same
            // text are not equal.
            return Utils.equal(this._resource_value, that._resource_value)
                   && Utils.equal(this._storage_reference, that._storage_reference)
                   && this._reg_type == that._reg_type;
        }

        @Override
        public int hashCode() {
            // Leaves out _reg_type. This stays consistent with equals, because equal objects
            // already share the value and the reference.
            return getClass().hashCode() ^ Utils.lookupHash(_resource_value) ^ _storage_reference.hashCode();
        }

        /**
         * Brings backups written before the RegistryReference field existed up to the current
         * form, then works out a registry type from the Java type of the stored value.
         */
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            // always perform the default de-serialization first
            ois.defaultReadObject();
            // A null reference after default reading is the sign that the data came from the
            // legacy format.
            if (_storage_reference == null) {
                /*
                 * Legacy: no storage reference has been initialized.  This occurs if the backups were previously
                 * stored using the deprecated com.aldelix.win32.RegistryKey API.
                 */
                _storage_reference = _storage_key.upgradeToReference();

                /*
                 * Derive the registry type.
                 */
                if (_resource_value instanceof String) {
                    // For legacy data, each stored Java type maps to one registry type. A legacy
                    // String always becomes REG_SZ and never REG_EXPAND_SZ.
                    this._reg_type = RegistryKey.REG_SZ;
                } else if (_resource_value instanceof byte[]) {
                    this._reg_type = RegistryKey.REG_BINARY;
                } else if (_resource_value instanceof Integer) {
                    this._reg_type = RegistryKey.REG_DWORD;
                } else if (_resource_value instanceof Long) {
                    this._reg_type = RegistryKey.REG_QWORD;
                } else if (_resource_value instanceof Iterable<?> || _resource_value instanceof String[]) {
                    // Both the Iterable and the array form map to REG_MULTI_SZ, and
                    // saveValueToRegistry accepts either one.
                    this._reg_type = RegistryKey.REG_MULTI_SZ;
                } else {
                    // A null legacy value leaves the type at its default. This is harmless,
                    // because saveValueToRegistry deletes the entry before it looks at the type.
                    if (_resource_value != null) {
                        throw new IllegalArgumentException("Unsupported resource type: " + _resource_value.getClass());
                    }
                }
            }
        }

        /**
         * Fixed so that backups serialized earlier can still be read.
         */
        private static final long serialVersionUID = -5605834784250664568L;
    }

    /**
     * Saves the specified value to the indicated registry entry, allowing for null
     * entries (causing the key to be deleted).
     *
     * @param key the key
     * @param name the value name
     * @param type the registry type
     * @param value the value to be saved, or <code>null</code> to delete the entry
     * @throws IOException
     */
    static void saveValueToRegistry(RegistryKey key, String name, int type, Object value) throws IOException {
        // The null check comes before the type switch, so deleting works with any type value.
        if (value == null) {
            // Delete the registry entry (there was no original value)
            key.deleteValue(name);
            return;
        }

        // There was an original value, so restore it
        switch (type) {
            case RegistryKey.REG_DWORD:
                // Casting to Number accepts both Integer and Long, and intValue drops any high
                // bits of a Long.
                key.setIntValue(name, ((Number) value).intValue());
                break;
            case RegistryKey.REG_SZ:
                key.setStringValue(name, (String) value);
                break;
            case RegistryKey.REG_EXPAND_SZ:
                key.setExpandableStringValue(name, (String) value);
                break;
            case RegistryKey.REG_BINARY:
                key.setBinaryValue(name, (byte[]) value);
                break;
            case RegistryKey.REG_MULTI_SZ:
                // String[] comes from the reading constructor, while an Iterable can come from
                // legacy deserialized data.
                if (value instanceof String[]) {
                    key.setMultiStringValue(name, (String[]) value);
                } else {
                    key.setMultiStringValue(name, (Iterable<String>) value);
                }
                break;
            case RegistryKey.REG_QWORD:
                key.setLongValue(name, ((Number) value).longValue());
                break;
            default:
                // Unknown types throw before anything is written.
                throw new IllegalArgumentException("Unsupported value type: " + type);
        }
    }

    @Override
    public void setCurrentProxySettings(BrowserLaunchContext launch_context) throws Exception {
        WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, launch_context);
    }

    @Override
    public BrowserProxySettings loadSettingsForRecorder() {
        return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
    }

    @Override
    public void clearCache() {
        // Clearing is done by whichever launch support createLaunchSupport returns for this
        // browser.
        getLaunchSupport().clearCache();
    }

    /**
     * Synchronized so that concurrent first calls share one instance. The field is transient, so a
     * deserialized browser builds a new one here.
     */
    private synchronized IeLaunchSupport getLaunchSupport() {
        if (_launch_support == null) {
            _launch_support = IeLaunchSupport.createLaunchSupport(this);
        }
        return _launch_support;
    }

    /**
     * Copies the cookie folder to copy_to_dir plus the separator plus CookiesBackup, for example
     * C:\tmp becomes C:\tmp\CookiesBackup. Any failure, including an unset cookie folder, is only
     * logged.
     */
    public void backupCookies(String copy_to_dir) {
        try {
            String sep = System.getProperty("file.separator");

            File backup_dir = new File(copy_to_dir + sep + COOKIES_BACKUP_NAME);
            File orig_dir = new File(_cookie_dirname);

            FileUtilities.copyDirectory(orig_dir, backup_dir);
        } catch (Exception e) {
            Debug.log.out("InternetExplorer.backupCookies(): ", e);
        }
    }

    /**
     * Deletes the whole cookie folder if it exists, then handles any index.dat left in that path.
     * Failures are logged and not thrown.
     */
    @Override
    public void clearCookies() {
        try {
            File cookie_dir = new File(_cookie_dirname);

            if (cookie_dir.exists()) {
                FileUtilities.deleteDirectoryAndContents(cookie_dir);
            }

            String sep = System.getProperty("file.separator");

            File cookie_index = new File(_cookie_dirname + sep + COOKIES_INDEX_NAME);
            File cookie_index_bak = new File(_cookie_dirname + sep + COOKIES_INDEX_NAME_BAK);
            // Remove a remaining cookie index by renaming it and deleting the renamed file
            if (cookie_index.exists()) {
                // The results of renameTo and delete are not checked, so a locked index file stays
                // in place without any error.
                cookie_index.renameTo(cookie_index_bak);
                cookie_index_bak.delete();
            }
        } catch (Exception e) {
            Debug.log.out("InternetExplorer.clearCookies() - ", e);
        }
    }

    public native void setCookie(String iecookie, String domain, String path) throws IOException;

    /**
     * Copies the backup made by backupCookies back over the cookie folder. A FileNotFoundException
     * is taken to mean no backup was made.
     */
    public void restoreCookies(String copy_from_dir) {
        String sep = System.getProperty("file.separator");

        File backup_dir = new File(copy_from_dir + sep + COOKIES_BACKUP_NAME);
        try {
            File orig_dir = new File(_cookie_dirname);
            FileUtilities.copyDirectory(backup_dir, orig_dir);
        } catch (FileNotFoundException e) {
            // No cookie backup present.
        } catch (IOException e) {
            Debug.log.out("InternetExplorer.restoreCookies()", e);
        } finally {
            // The backup is always deleted, even after a failed copy, so each backup can be
            // restored only once. The index file is then removed in the same way clearCookies does
            // it.
            FileUtilities.deleteDirectoryAndContents(backup_dir);

            File cookie_index = new File(_cookie_dirname + sep + COOKIES_INDEX_NAME);
            File cookie_index_bak = new File(_cookie_dirname + sep + COOKIES_INDEX_NAME_BAK);
            if (cookie_index.exists()) {
                cookie_index.renameTo(cookie_index_bak);
                cookie_index_bak.delete();
            }
        }
    }

    public void setCacheDirectoryName(String cache_dirname_in) {
        _cache_dirname = cache_dirname_in;
    }

    /**
     * Set during discovery from the Shell Folders Cookies value, and left unset when that value is
     * missing.
     */
    public void setCookieDirectoryName(String cookie_dirname_in) {
        _cookie_dirname = cookie_dirname_in;
    }

    public String getCacheDirectoryName() {
        return _cache_dirname;
    }

    public String getCookieDirectoryName() {
        return _cookie_dirname;
    }

    /**
     * Not serialized, and created lazily by getLaunchSupport.
     */
    private transient IeLaunchSupport _launch_support = null;
    private static final String SETTINGS_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    private static final String IE_ROOT = "SOFTWARE\\Microsoft\\Internet Explorer";
    private static final String IE_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\IEXPLORE.EXE";
    private static final String CACHE_VALUE = "Cache";
    private static final String COOKIES_VALUE = "Cookies";
    /**
     * backupCookies and restoreCookies both use this name, so a restore finds only backups written
     * under it.
     */
    private static final String COOKIES_BACKUP_NAME = "CookiesBackup";
    private static final String COOKIES_INDEX_NAME = "index.dat";
    private static final String COOKIES_INDEX_NAME_BAK = "index.dat.bak";

    /**
     * Returns null rather than an empty list when the system is not Windows, when no usable
     * installation is found, or when registry queries fail. Otherwise the list holds exactly one
     * entry.
     */
    public static ArrayList<InternetExplorer> findInstallations() {
        ArrayList<InternetExplorer> ies = null;
        iSystem os = SystemFactory.getInstance().getSystem();

        if (os.isWindows()) {
            try {
                InternetExplorer ie = findInstallationWindows();
                if (ie != null) {
                    ies = new ArrayList<InternetExplorer>(1);
                    ies.add(ie);
                }
            } catch (IOException e) {
                Debug.log.out("InternetExplorer.findInstallations() - unable to query IE configuration", e);
            }
        }
        return ies;
    }

    /**
     * Reads the Version string under HKLM. A missing value passes a NoSuchElementException to the
     * caller, and the key is closed in either case.
     */
    private static String getInstalledVersion() throws IOException {
        // 1 = read access
        final RegistryKey key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(IE_ROOT, 1);
        try {
            return key.getStringValue("Version");
        } finally {
            key.close();
        }
    }

    /**
     * Builds the instance from three registry sources: the IE version under HKLM, the executable
     * from the App Paths default value, and the cache and cookie folders from the current user's
     * Shell Folders.
     */
    private static InternetExplorer findInstallationWindows() throws IOException {
        InternetExplorer ie = null;

        try {
            final String installedVersion = getInstalledVersion();
            try {
                final Version version = new Version(installedVersion);
                // Compares the parsed version with 5. For example, 4.72 returns null, while 11.0
                // goes on. A version that cannot be parsed is only logged, and discovery
                // continues.
                if (version.compareTo(new Version(5)) < 0) {
                    /*
                     * Installations older than version 5 are ignored.
                     */
                    return null;
                }
            } catch (RuntimeException e) {
                Debug.log.out("InternetExplorer.findInstallationWindows() - unable to parse version string \"" + installedVersion + '"', e);
            }

            final RegistryKey ie_key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(IE_PATH, 1);
            final String ie_path;
            try {
                // A null name reads the key's default value, which holds the executable path.
                ie_path = ie_key.resolveStringValue(null);
            } finally {
                ie_key.close();
            }

            ie = new InternetExplorer("Internet Explorer", installedVersion, ie_path);
            ie.setSystemDefault(true);

            try {
                // Get the cache and cookie directories.
                final RegistryKey sf = RegistryRoot.openRegistryCurrentUserSubKey(SETTINGS_KEY, 1);
                try {
                    try {
                        final String cacheName = sf.resolveStringValue(CACHE_VALUE);
                        ie.setCacheDirectoryName(cacheName);
                        if (_debug_discovery) {
                            Debug.log.out("IE cache is at " + cacheName);
                        }
                    } catch (NoSuchElementException e) {
                        Debug.log.out("InternetExplorer.findInstallationsWindows() - cache directory name not present.");
                    }

                    try {
                        final String cookieName = sf.resolveStringValue(COOKIES_VALUE);
                        ie.setCookieDirectoryName(cookieName);
                        if (_debug_discovery) {
                            Debug.log.out("IE cookies are at " + cookieName);
                        }
                    } catch (NoSuchElementException e) {
                        Debug.log.out("InternetExplorer.findInstallationsWindows() - cookie directory name not present.");
                    }
                } finally {
                    sf.close();
                }
            } catch (IOException e) {
                Debug.log.out("InternetExplorer.findInstallationsWindows() - unable to find cache/cookie folders: ", e);
            }
        } catch (NoSuchElementException ex) {
            /*
             * If a required key cannot be found, assume IE is not fully installed, and ignore it.
             */
            if (_debug_discovery) {
                Debug.log.out("InternetExplorer.findInstallationWindows() - missing necessary entry, assuming incomplete installation", ex);
            }
        }
        // Null when the version is below 5 or a required key is missing. IOExceptions from the
        // HKLM reads go to findInstallations, which logs them.
        return ie;
    }

    static native void queryConnectionOptions(ConnectionOption options[]) throws CodedSystemException;

    static native void setConnectionOptions(ConnectionOption options[]) throws CodedSystemException;

    static native String detectAutoProxyUrl(int lan_flags, int dialup_flags) throws CodedSystemException;

    @Override
    protected Process launchNewBrowser(String browser, BrowserLaunchContext launch_context) throws IOException {
        // Launching is also done by the launch support, the same object used for cache clearing.
        return getLaunchSupport().launch(browser, launch_context);
    }

    @Override
    protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext launch_context) {
        // The list is ordered as the optional executable path, then the context options, then the
        // URL last. For example, with the executable included and the options ["-new"], the result
        // is [path, "-new", url]. The extra capacity of two covers the path and the URL.
        final String[] brwsr_opts = getCommandLineOptions(launch_context);
        final List<String> cmdline = new ArrayList<String>(brwsr_opts.length + 2);
        if (include_executable)
            cmdline.add(getPath());
        Collections.addAll(cmdline, brwsr_opts);
        cmdline.add(url);

        return cmdline;
    }

    /**
     * Returns the currently installed version of IE, as read from the registry. If it
     * cannot be read, the version detected during discovery is returned.
     *
     * @return the current installed version
     */
    public Version getLaunchVersion() {
        // Reads the registry again instead of using the discovery value, so an upgrade after
        // discovery is picked up.
        String launchVersion = null;

        try {
            launchVersion = getInstalledVersion();
            return new Version(launchVersion);
        } catch (Exception ex) {
            // Falls back to the version stored at discovery. If that string cannot be parsed
            // either, the exception from new Version leaves this method.
            String installVersion = getVersion();
            Debug.log.out("InternetExplorer.getLaunchVersion() - unable to determine currently installed version, assuming previously detected value \"" + installVersion + '"');

            return new Version(installVersion);
        }
    }

    /**
     * Adds options only for external recording windows. The default new-window argument depends on
     * the version, so 7.0 gives -new and 8.0 gives -NoFrameMerging. SystemProperties then produces
     * the final option array from that default.
     */
    private String[] getCommandLineOptions(BrowserLaunchContext launch_context) {
        if (launch_context != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }

        String default_new_window_arg = "-new";
        try {
            if (getLaunchVersion().compareTo(new Version(8)) >= 0) {
                /*
                 * IE 8 and later get a different default new window option.
                 */
                default_new_window_arg = "-NoFrameMerging";
            }
        } catch (Exception ex) {
            Debug.log.out("InternetExplorer.getExecutionArguments: unable to determine IE version",
                    ex);
        }

        return SystemProperties.getInstance().getInternetExplorerCommandLineOpts(default_new_window_arg);
    }

    /**
     * Public and not final, so it can be changed at run time. Its starting value comes from
     * DebugProperties.
     */
    public static boolean DEBUG_CACHE_CLEARING = DebugProperties.getDebugState("InternetExplorer.debug_cache_clearing");
    private String _cache_dirname;
    private String _cookie_dirname;

    /**
     * This is the list of MIME types that IE can (or will generally, without assistance for reasons
     * of security) render using its native rendering code.
     */
    private static final Set<String> NATIVE_IE_RENDERER_MIME_TYPES = new HashSet<String>(15);

    /**
     * Returns <code>true</code> if IE can (or will generally, without assistance for reasons
     * of security) render the specified MIME type using its native rendering code.
     *
     * @param mime_type the MIME type
     * @return <code>true</code> it the MIME type is natively rendered by IE
     */
    public static boolean isIeNativeRenderableMimeType(String mime_type) {
        // Uses an exact, case-sensitive match, so text/HTML or text/html; charset=utf-8 return
        // false. A caller has to strip parameters first.
        return NATIVE_IE_RENDERER_MIME_TYPES.contains(mime_type);
    }

    static {
        // Filled once when the class loads, with six script, style and markup types followed by
        // four image types.
        NATIVE_IE_RENDERER_MIME_TYPES.add("application/javascript");
        NATIVE_IE_RENDERER_MIME_TYPES.add("application/x-javascript");
        NATIVE_IE_RENDERER_MIME_TYPES.add("text/css");
        NATIVE_IE_RENDERER_MIME_TYPES.add("text/html");
        NATIVE_IE_RENDERER_MIME_TYPES.add("text/javascript");
        NATIVE_IE_RENDERER_MIME_TYPES.add("text/xml");

        NATIVE_IE_RENDERER_MIME_TYPES.add("image/gif");
        NATIVE_IE_RENDERER_MIME_TYPES.add("image/jpeg");
        NATIVE_IE_RENDERER_MIME_TYPES.add("image/pjpeg");
        NATIVE_IE_RENDERER_MIME_TYPES.add("image/png");
    }

    /**
     * Kept fixed so that serialized browser objects stay readable.
     */
    private static final long serialVersionUID = -406616099049617481L;
}
