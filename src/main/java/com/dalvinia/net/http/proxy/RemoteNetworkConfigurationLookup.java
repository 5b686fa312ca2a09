package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the remote network connections (dial-up, VPN) of the system and their proxy settings.
 */
public interface RemoteNetworkConfigurationLookup {

	RemoteNetworkDescription getNetworkDescription(String id) throws IOException;

	List<RemoteNetworkDescription> getActiveNetworks() throws IOException;

	BrowserProxySettings getProxySettings(String id) throws IOException;
}
