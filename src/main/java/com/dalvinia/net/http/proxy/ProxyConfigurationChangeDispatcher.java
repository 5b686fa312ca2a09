package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * listen to all proxy changes in reverse order that they were added. If an
 * exception hits cancel the rest.
 * 
 */
class ProxyConfigurationChangeDispatcher implements ProxyConfigurationChangeListener {

    @Override
    public void proxyConfigurationChanged(BrowserProxySettings newSettings) throws InvalidProxyConfigurationException {
        // The newest listener runs first. An exception stops the loop, so older listeners are not
        // told. Walking backwards by index lets the current listener remove itself without
        // skipping the next one.
        for (int idx = _listeners.size() - 1; idx >= 0; idx--) {
            ProxyConfigurationChangeListener listener = _listeners.get(idx);
            listener.proxyConfigurationChanged(newSettings);
        }
    }

    /**
     * Duplicates are kept and notified twice; removeListener drops only the first occurrence.
     */
    public void addListener(ProxyConfigurationChangeListener pccl) {
        _listeners.add(pccl);
    }

    public void removeListener(ProxyConfigurationChangeListener pccl) {
        _listeners.remove(pccl);
    }

    private final List<ProxyConfigurationChangeListener> _listeners = new ArrayList<ProxyConfigurationChangeListener>(1);
}
