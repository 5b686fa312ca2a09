/*
 * Binds the inheritable properties file to JVM system properties. Applying a property calls
 * System.setProperty, and active values come from System.getProperty. One lazily created instance,
 * backed by vmprops.properties, is shared. initialize pushes all stored values into the system
 * properties and then touches SecurityProperties.
 */
package com.dalvinia.vm;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Version;

import java.util.Properties;

public final class VmProperties
extends InheritablePropertiesFile
{
    private VmProperties(PreferenceFile prefs) {
        super(prefs);
    }

    @Override
    protected void applyProperty(String name, String value)
    {
        System.setProperty(name, value);
    }

    @Override
    protected String getActiveProperty(String name) {
        return System.getProperty(name);
    }

    public static boolean isSNIEnabled(Properties props)
    {
        String sniprop = props.getProperty(PROPERTY_TLS_ENABLE_SNI);
        if(sniprop != null)
        {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // explicit value turns SNI off rather than falling back to the version check.
            return Boolean.parseBoolean(sniprop);
        }
        else
        {
            return isSNISupported();
        }
    }

    public static boolean isSNIEnabled() {
        return isSNIEnabled(System.getProperties());
    }

    public static boolean isSNISupported() {
        // JVM_CURRENT_VERSION is read from java.version once, when the class is initialized.
        if(JVM_CURRENT_VERSION.compareTo(JVM_VERSION_17) >= 0)
            return true;
        else
            return false;
    }

    /** The same as {@link #setCustomProperties(Properties)}. */
    public void setProperties(Properties props)
    {
        setCustomProperties(props);
    }

    public static synchronized VmProperties getInstance()
    {
        if(INSTANCE == null)
        {
            initialize();
        }
        return INSTANCE;
    }
    
    public static synchronized void initialize() {
        if(INSTANCE == null)
        {
            INSTANCE = new VmProperties(new PreferenceFile("vmprops.properties"));
        }
        // This runs on every call, not only when the instance is created, so calling initialize
        // again re-applies the stored properties to the system.
        INSTANCE.synchronizeWithSystem();
        
        // make sure the security properties are initialized as well
        SecurityProperties.getInstance();
    }
    
    private static VmProperties INSTANCE;
    private static final Version JVM_CURRENT_VERSION = new Version(System.getProperty("java.version"));
    private static final Version JVM_VERSION_17 = new Version("1.7");

    public static final String PROPERTY_TLS_UNSAFE_RENEGOTIATION = "sun.security.ssl.allowUnsafeRenegotiation";
    public static final String PROPERTY_TLS_LEGACY_HELLO = "sun.security.ssl.allowLegacyHelloMessages";
    public static final String PROPERTY_TLS_ENABLE_SNI = "jsse.enableSNIExtension";
}
