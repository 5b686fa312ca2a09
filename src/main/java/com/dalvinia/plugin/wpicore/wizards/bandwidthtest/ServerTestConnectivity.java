package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Each constant becomes a radio button in declaration order and needs the text key
 * BandwidthWizard.SelectServerPage.<NAME>.
 */
enum ServerTestConnectivity {
	EXTERNAL_TEST,
	INTERNAL_TEST,
	INTERNAL_RESTRICTED,
	;

	public static ServerTestConnectivity evaluateConnectivity(String host) {
		InetAddress ip_array[];
		try {
			ip_array = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(
					host);
		} catch (UnknownHostException e) {
			// no sense making implications with respect to connectivity
			return INTERNAL_RESTRICTED;
		}
		// A single site-local, loopback or link-local address makes the host restricted. An empty
		// address array gives EXTERNAL_TEST.
		for (InetAddress ip : ip_array) {
			// Site-local, loopback and link-local addresses are treated as restricted to the internal network
			if (ip.isSiteLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress()) {
				return INTERNAL_RESTRICTED;
			}
		}
		return EXTERNAL_TEST;
	}

}
