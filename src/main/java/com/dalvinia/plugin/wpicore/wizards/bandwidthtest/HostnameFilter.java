/*
 * Filters a transaction viewer down to one host. Host group rows match by name, with or without a
 * port, and transactions match when their request's host is exactly equal to the filter host.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlHostGroup;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

class HostnameFilter extends TransactionAndGroupFilter {
	final String _host;
	private final Pattern _host_group_name_matcher;

	HostnameFilter(String filter_host) {
		Assert.isNotNull(filter_host);
		_host = filter_host;
		_host_group_name_matcher = Pattern.compile("\\Q" + filter_host + "\\E(?:\\:\\d+)?");
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object obj) {
		if (obj instanceof UrlHostGroup) {
			return hostPortMatches(((UrlHostGroup) obj).getName());
		}
		// Rows that are not host groups are handled by the parent filter.
		return super.select(viewer, parent, obj);
	}
	public boolean hostPortMatches(String name) {
		return _host_group_name_matcher.matcher(name).matches();
	}
	@Override
	public boolean select(HttpTransaction trans) {
		return _host.equals(BandwidthTestWizard.getHost(trans.getRequest()));
	}
}
