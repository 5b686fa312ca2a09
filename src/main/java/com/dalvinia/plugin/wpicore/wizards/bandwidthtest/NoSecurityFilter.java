/*
 * Viewer filter that hides secure traffic: groups named "https" are dropped, while other elements
 * go to the superclass. There, transactions pass only when they are not secure, and everything
 * else passes. INSTANCE is one shared filter object.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlProtocolGroup;

import org.eclipse.jface.viewers.Viewer;

public class NoSecurityFilter extends TransactionAndGroupFilter {
	public static final NoSecurityFilter INSTANCE = new NoSecurityFilter();

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof UrlProtocolGroup) {
			// Calling equals on the literal avoids a NullPointerException when a group has no
			// name.
			return !"https".equals(((UrlProtocolGroup) element).getName());
		}
		return super.select(viewer, parentElement, element);
	}

	/**
	 * 
	 * @param Transaction
	 *            to test for filter matching
	 * @return True if the transaction is not secure
	 */
	@Override
	public boolean select(HttpTransaction Transaction) {
		return !Transaction.isSecure();
	}
}
