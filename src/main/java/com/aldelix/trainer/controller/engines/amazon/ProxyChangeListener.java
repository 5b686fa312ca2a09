/*
 * Reacts to a proxy configuration change by having Jec2Factory reapply the current proxy settings
 * to every cached EC2 client.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.browser.BrowserProxySettings;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;

class ProxyChangeListener implements ProxyConfigurationChangeListener
{
    public void proxyConfigurationChanged(BrowserProxySettings settings) throws InvalidProxyConfigurationException
    {
        Jec2Factory.updateConnectionProxies();
    }
}
