/*
 * Root of a URL grouping tree that sorts transactions into protocol child groups and broadcasts
 * tree events to its registered listeners. The super call passes a null parent, which marks this
 * node as the root.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.HttpTransaction;

public class UrlRootGroup extends UrlGroupContainer {
	public UrlRootGroup() {
		super(null, "Root");
	}

	@Override
	protected String getChildName(HttpTransaction txn) {
		// The protocol comes from isSecure alone, not from the URL text.
		String protocol = "http";
		if (txn.isSecure()) {
			protocol = "https";
		}
		return protocol;
	}

	@Override
	protected UrlGroup createChild(String group_name) {
		// Each protocol name returned by getChildName becomes a UrlProtocolGroup whose parent is
		// this root.
		return new UrlProtocolGroup(this, group_name);
	}

	
	/**
	 * Each add or remove replaces this array with the result returned by ArrayUtils.
	 */
	private UrlGroupListener[] _listeners = new UrlGroupListener[0];
	public void addGroupListener(UrlGroupListener listener) {
		// Null is rejected here so the fire loops never call a null listener.
		if (listener == null) throw new NullPointerException("listener");
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	public void removeGroupListener(UrlGroupListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}
	
	/**
	 * Package-private, so only classes in this package can raise events.
	 */
	void fireTransactionAdded(UrlMatchGroup group, HttpTransaction txn) {
		for (UrlGroupListener listener : _listeners) {
			listener.transactionAdded(group, txn);
		}
	}
	
	void fireGroupAdded(UrlGroup group) {
		for (UrlGroupListener listener : _listeners) {
			listener.groupAdded(group);
		}
	}
}
