package com.aldelix.trainer.controller.engines;

import com.dalvinia.util.Version;

/**
 * Converts between {@link Version} objects and their version file string form.
 *
 */
public class EngineVersionFile {
    private static final String VERSION_PREFIX = "Version=";
    public static Version fromVersionString(String version_string) {
        // Removes every occurrence of "Version=", not only a leading one. "Version=1.2" becomes
        // "1.2".
        return new Version(version_string.replace(VERSION_PREFIX,""));
    }
    public static String toVersionString(Version version) {
        return VERSION_PREFIX + version.toString();
    }
}
