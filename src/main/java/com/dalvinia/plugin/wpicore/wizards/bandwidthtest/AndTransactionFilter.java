/*
 * Combines any number of transaction filters with logical AND, usable both directly on an
 * HttpTransaction and as a JFace viewer filter whose selectType delegates to the same test.
 * Filters are kept and checked in the order they were added.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.jface.viewers.TypedViewerFilter;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

class AndTransactionFilter extends TypedViewerFilter<HttpTransaction> implements TransactionFilter {

    public AndTransactionFilter() {
        super(HttpTransaction.class, true);
    }

    @Override
    protected boolean selectType(final Viewer viewer, final Object parentElement, final HttpTransaction testElement) {
        return select(testElement);
    }

    @Override
    public boolean select(final HttpTransaction httpTransaction) {
        // Stops at the first filter that rejects; with no filters at all, every transaction
        // passes.
        for (final TransactionFilter filter : _filters)
            if (!filter.select(httpTransaction))
                return false;
        return true;
    }

    public List<TransactionFilter> getFilters() {
        return Collections.unmodifiableList(_filters);
    }

    public void addFilter(final TransactionFilter filter) {
        Assert.isNotNull(filter);
        _filters.add(filter);
    }

    public void removeFilter(final TransactionFilter filter) {
        // List.remove drops only the first equal entry, and the same filter may have been added
        // more than once.
        _filters.remove(filter);
    }

    private final List<TransactionFilter> _filters = new LinkedList<TransactionFilter>();
}
