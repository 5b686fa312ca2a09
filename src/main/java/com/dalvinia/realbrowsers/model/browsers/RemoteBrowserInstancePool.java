/*
 * Stands in the API for pools of remote browsers; both the constructor and createInstance throw
 * UnsupportedOperationException.
 */
package com.dalvinia.realbrowsers.model.browsers;

import java.util.List;

import org.openqa.selenium.Capabilities;

public class RemoteBrowserInstancePool
{
    public RemoteBrowserInstancePool(List<String> remote_address_list, Capabilities capabilities, boolean start_browsers_immediately)
    {
        // Remote browser farm support is not available.
        throw new UnsupportedOperationException(
                "RemoteBrowserInstancePool: Cloud browser farm support is deferred. See spec 013-real-browser-reenable.");
    }

    /**
     * Reached only on an instance, which the constructor never returns, so this throw is never hit
     * in practice.
     */
    public BrowserInstance createInstance()
    {
        throw new UnsupportedOperationException(
                "RemoteBrowserInstancePool: Cloud browser farm support is deferred. See spec 013-real-browser-reenable.");
    }
}
