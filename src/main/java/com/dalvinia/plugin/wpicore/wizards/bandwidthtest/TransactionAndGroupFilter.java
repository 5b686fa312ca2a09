package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A viewer filter that applies the transaction filter to transactions and lets all other elements, such as groups,
 * pass.
 */
abstract class TransactionAndGroupFilter extends ViewerFilter implements TransactionFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Only transactions go through the transaction filter. Anything else, such as a group,
		// passes so that its children can still be checked.
		if (element instanceof HttpTransaction) {
			return select((HttpTransaction) element);
		}
		return true;
	}
}
