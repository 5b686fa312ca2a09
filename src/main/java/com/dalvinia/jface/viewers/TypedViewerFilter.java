package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A {@link ViewerFilter} that selects elements based on whether they are
 * instances of a given type.
 */
public abstract class TypedViewerFilter<T> extends ViewerFilter {

    /**
     * Constructor.
     * @param type The type to filter
     * @param untypedResult The value to return if the element tested is not
     * on the filtered type.
     */
    public TypedViewerFilter(Class<T> type, boolean untypedResult) {
        _type = type;
        _untyped_result = untypedResult;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // A null element is not an instance, so it gets the untyped result.
        if (!_type.isInstance(element)) {
            return _untyped_result;
        }

        // The cast cannot fail after the isInstance check.
        return selectType(viewer, parentElement, _type.cast(element));
    }

    /**
     * Derived classes define type specific filtering in this method.
     * The type of element has already been asserted by the base class method.
     */
    protected abstract boolean selectType(Viewer viewer, Object parentElement, T element);

    public Class<T> getFilteredType() {
        return _type;
    }

    public boolean getUntypedResult() {
        return _untyped_result;
    }

    /**
     * Creates a {@link TypedViewerFilter} instance that filters out instances of
     * the type specified. All other elements are passed.
     * @param type the type to filter out
     * @return the filter
     */
    public static <T> TypedViewerFilter<T> filterOut(Class<T> type) {
        // Instances of type select false and everything else true.
        return new StrictTypeViewerFilter<T>(type, true);
    }

    /**
     * Creates a {@link TypedViewerFilter} instance that passes only instances of
     * the type specified.
     * @param type the type to show
     * @return the filter
     */
    public static <T> TypedViewerFilter<T> showOnly(Class<T> type) {
        // Instances of type select true and everything else false.
        return new StrictTypeViewerFilter<T>(type, false);
    }


    private final Class<T> _type;
    private final boolean _untyped_result;


}
