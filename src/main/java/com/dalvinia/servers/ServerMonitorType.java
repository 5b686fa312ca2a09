/*
 * Lists the kinds of server monitor, each with whether it needs a license and a display name
 * looked up by resource key.
 */
package com.dalvinia.servers;

import com.aldelix.util.TextFactory;

public enum ServerMonitorType {

    WP_BASIC,
    WP_ADVANCED,
    HTTP,
    WINDOWS_DIRECT,
    CLOUDWATCH,
    LEGACY;

    public boolean requiresLicense() {

        switch ( this ) {
            case WP_ADVANCED:
                return true;
            default: return false;
        }
    }

    public String toLocalizedString() {

        // LEGACY, and any constant without its own case, falls back to this key.
        String resource = "ServerMonitorType.legacy";

        switch ( this ) {
            case WP_BASIC: resource = "ServerMonitorType.wp_basic"; break;
            case WP_ADVANCED: resource = "ServerMonitorType.wp_advanced"; break;
            case HTTP: resource = "ServerMonitorType.http"; break;
            case WINDOWS_DIRECT: resource = "ServerMonitorType.windows"; break;
            case CLOUDWATCH: resource = "ServerMonitorType.cloudwatch"; break;
            default: break;
        }

        return TextFactory.getText(resource);
    }
}
