package com.dalvinia.vm;

import com.dalvinia.filing.PreferenceFile;

import java.security.Security;

/**
 * The custom Java security properties (java.security.Security), kept like {@link VmProperties}:
 * installed defaults, overridden by the user's file, applied to the running VM and handed on to
 * the load engines.
 */
public final class SecurityProperties
extends InheritablePropertiesFile
{
    private SecurityProperties(PreferenceFile prefs) {
        super(prefs);
    }

    @Override
    protected void applyProperty(String name, String value)
    {
        Security.setProperty(name, value);
    }

    @Override
    protected String getActiveProperty(String name) {
        return Security.getProperty(name);
    }

    /** The shared instance; its properties are applied to the VM when it is created. */
    public static synchronized SecurityProperties getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new SecurityProperties(new PreferenceFile("securityprops.properties"));
            INSTANCE.synchronizeWithSystem();
        }
        return INSTANCE;
    }

    private static SecurityProperties INSTANCE;
}
