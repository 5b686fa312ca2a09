/*
 * Callback for the URL group tree, reporting new groups and each transaction stored in a matching
 * group.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

public interface UrlGroupListener {

	void groupAdded(UrlGroup group);

	void transactionAdded(UrlMatchGroup group, HttpTransaction added_transaction);

}
