package com.dalvinia.privilege;

/**
 * Told when a license is disabled or destroyed. A listener that is replaced hands its pending
 * events on to its replacement.
 */
public interface LicenseDisabledListener
{
    public void licenseDisabled(LicenseDisabledEvent event);

    public void replaceListener(LicenseDisabledListener listener);
}
