/*
 * Extends XPSystem with the native-backed networking support, logging the link error and falling
 * back to the inherited support when the native library cannot be loaded.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

public class VistaSystem extends XPSystem
{

    VistaSystem()
    {
    }

    protected WindowsNetworkingSupport createAdvancedNetworkingSupport()
    {
        try {
            return new VistaNetworkingSupport();
        }
        catch(java.lang.UnsatisfiedLinkError ule) {
            Debug.log.out("VistaSystem.getAdvancedNetworkingSupport - Win6 network support not available:", ule);
            return super.createAdvancedNetworkingSupport();
        }
    }
}
