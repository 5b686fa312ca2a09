/*
 * Makes the type test decisive: matching elements get the inverse of the untyped result, and all
 * others get that result itself.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.Viewer;

class StrictTypeViewerFilter<T> extends TypedViewerFilter<T> {

    public StrictTypeViewerFilter(Class<T> type, boolean untyped_result) {
        super(type, untyped_result);
    }

    @Override
    protected boolean selectType(Viewer viewer, Object parentElement, T element) {
        return !getUntypedResult();
    }
}
