package com.dalvinia.jface.viewers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * A {@link ViewerFilter} to hide tree nodes whose children are all removed by the
 * viewer's filters. A non-leaf node stays visible only if running its children
 * through all of the viewer's filters in turn leaves a non-empty array. Leaf nodes
 * are always passed.
 */
public class EmptyTreeNodeFilter extends ViewerFilter {

    /**
     * A hook to enable derived classes to augment or redefine what constitutes
     * a leaf for the purpose of filtering.
     * @param element the element to test
     * @param children the element's children
     * @return whether the element is a leaf; by default when it has no children
     */
    protected boolean isLeaf(Object element, Object [] children) {
        return (children == null) || (children.length == 0);
    }

    @Override
    public Object[] filter(Viewer viewer, Object parent_element, Object[] elements) {
        // Non-structured viewers pass everything.
        if (!(viewer instanceof StructuredViewer)) {
            return elements;
        }

        StructuredViewer structured_viewer = (StructuredViewer) viewer;

        // Keeps the change listener registered with the viewer's current content provider.
        updateListenerAssociation(structured_viewer);

        ViewerFilter[] all_filters = structured_viewer.getFilters();
        // When this is the only filter, nothing else can empty a node, so the children need not be
        // fetched.
        if ((all_filters == null) || (all_filters.length == 0) || ((all_filters.length == 1) && (all_filters[0] == this))) {
            return elements;
        }

        IContentProvider content_provider = structured_viewer.getContentProvider();
        if (!(content_provider instanceof ITreeContentProvider)) {
            // We don't support non-tree viewers
            return elements;
        }

        ITreeContentProvider tree_content_provider = (ITreeContentProvider) content_provider;

        List<Object> valid = new ArrayList<Object>(elements.length);

        itemLoop:
        for (Object item : elements) {
            // Children are fetched for every item, leaves included, since isLeaf decides using
            // them.
            Object[] children = tree_content_provider.getChildren(item);

            if (isLeaf(item, children)) {
                valid.add(item);
                continue;
            }

            // This filter is among all_filters, so it also runs on the children. A node whose
            // non-leaf children all end up empty is therefore hidden too, and the check walks down
            // the whole subtree.
            for (ViewerFilter filter : all_filters) {
                children = filter.filter(viewer, item, children);

                // Once a filter leaves no children, the remaining filters are skipped and the node
                // is hidden.
                if ((children == null) || (children.length == 0)) {
                    // Node's filtered children are empty
                    continue itemLoop;
                }
            }

            // This filter didn't filter beyond hiding empty nodes.
            valid.add(item);
        }

        return valid.toArray();
    }


    /**
     * @see #filter(Viewer, Object, Object[])
     */
    @Override
    public Object[] filter(Viewer viewer, TreePath parentTreePath, Object[] elements) {
        if (!(viewer instanceof StructuredViewer)) {
            return elements;
        }

        StructuredViewer structured_viewer = (StructuredViewer) viewer;
        updateListenerAssociation(structured_viewer);

        ViewerFilter[] all_filters = structured_viewer.getFilters();
        if ((all_filters == null) || (all_filters.length == 0) || ((all_filters.length == 1) && (all_filters[0] == this))) {
            return elements;
        }

        IContentProvider content_provider = structured_viewer.getContentProvider();
        List<Object> valid = new ArrayList<Object>(elements.length);

        itemLoop:
        for (Object item : elements) {
            TreePath child_path;
            Object [] children;

            // The full path lets path-aware filters see the child's position.
            child_path = parentTreePath.createChildPath(item);
            if (content_provider instanceof ITreePathContentProvider) {
                children = ((ITreePathContentProvider)content_provider).getChildren(child_path);
            } else {
                // The whole input is returned unfiltered, discarding any decisions already made
                // for earlier items.
                if (!(content_provider instanceof ITreeContentProvider)) {
                    // Unsupported content provider.
                    return elements;
                }
                children = ((ITreeContentProvider) content_provider).getChildren(item);
            }

            if (isLeaf(item, children)) {
                valid.add(item);
                continue;
            }

            for (ViewerFilter filter : all_filters) {
                // The TreePath variant is used, so a recursive pass through this filter keeps the
                // path.
                children = filter.filter(viewer, child_path, children);

                if ((children == null) || (children.length == 0)) {
                    // Node's filtered children are empty
                    continue itemLoop;
                }
            }

            // This filter didn't filter beyond hiding empty nodes.
            valid.add(item);
        }

        return valid.toArray();

    }

    /**
     * Single-element form of the same test. The change listener calls it through each filter's
     * select.
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (!(viewer instanceof StructuredViewer)) {
            return true;
        }

        StructuredViewer structured_viewer = (StructuredViewer) viewer;
        updateListenerAssociation(structured_viewer);

        ViewerFilter[] all_filters = structured_viewer.getFilters();
        if ((all_filters == null) || (all_filters.length == 0) || ((all_filters.length == 1) && (all_filters[0] == this))) {
            return true;
        }

        IContentProvider content_provider = structured_viewer.getContentProvider();
        if (!(content_provider instanceof ITreeContentProvider)) {
            // We don't support non-tree viewers
            return true;
        }

        ITreeContentProvider tree_content_provider = (ITreeContentProvider) content_provider;

        Object[] children = tree_content_provider.getChildren(element);

        if (isLeaf(element, children)) {
            return true;
        }

        for (ViewerFilter filter : all_filters) {
            children = filter.filter(viewer, element, children);

            if ((children == null) || (children.length == 0)) {
                // Node's filtered children are empty
                return false;
            }
        }

        // This filter didn't filter beyond hiding empty nodes.
        return true;
    }


    /**
     * Maps the viewer to its content provider when that provider reports tree changes, otherwise
     * to null, and moves the listener registration when the provider changes.
     */
    private void updateListenerAssociation(StructuredViewer important_viewer) {
        TreeContentChangeProvider provider = null;

        IContentProvider content_provider = important_viewer.getContentProvider();

        if (content_provider instanceof TreeContentChangeProvider) {
            provider = (TreeContentChangeProvider) content_provider;
        }

        TreeContentChangeProvider old_listener = _listener_association.put(important_viewer, provider);
        // Identity comparison. This includes both being null.
        if (old_listener == provider) {
            // Nothing to change
            return;
        }

        // Remove since old listener is either expired or unregistered.
        if (old_listener != null) {
            old_listener.removeTreeElementListener(_listener);
        }

        if (provider != null) {
            provider.addTreeElementListener(_listener);

            // Each provider change adds another dispose listener. Later ones find the entry
            // already removed and do nothing.
            important_viewer.getControl().addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    // Stops the provider notifying this filter about a disposed viewer.
                    TreeContentChangeProvider listener = _listener_association.remove(important_viewer);
                    if (listener != null) {
                        listener.removeTreeElementListener(_listener);
                    }
                }
            });
        }
    }

    /**
     * One listener is shared by every viewer this filter serves; the viewer arrives as an
     * argument.
     */
    final TreeContentChangeListener _listener = new TreeContentChangeListener() {

        @Override
        public void treeNodeChanged(StructuredViewer list_viewer,  TreeContentChangeProvider provider, Object node) {
            // testFindItem finds only nodes that already have a widget item.
            if (list_viewer.testFindItem(node) != null) {
                // This is a visible node. (See JavaDoc for testFindItem )
                // Nothing to do if it is already displayed.
                return;
            }

            // Item was hidden or filtered to begin with; its visibility may
            // have changed, so update it and its ancestors.
            updateParentVisibility(list_viewer, provider, node);
        }

        @Override
        public void treeNodeAdded(StructuredViewer list_viewer, TreeContentChangeProvider provider, Object parent_node, Object added_node) {
            if (list_viewer.testFindItem(parent_node) != null) {
                // This is a visible node. (See JavaDoc for testFindItem )
                // Nothing to do.
                return;
            }


            // The parent isn't shown. Only update its visibility if the added
            // node passes all of the viewer's filters.
            ViewerFilter[] filters = list_viewer.getFilters();

            // Includes this filter, so the added node itself must be a leaf or have visible
            // children.
            for (ViewerFilter filter: filters) {
                if (!filter.select(list_viewer, parent_node, added_node)) {
                    // added node is hidden. No need to inspect further.
                    return;
                }
            }

            updateParentVisibility(list_viewer, provider, parent_node);
        }

        // Walks up from initial_element to the first ancestor that has a widget item and shows the
        // branch under it. It stops as soon as some element along the way is filtered out.
        private void updateParentVisibility( StructuredViewer list_viewer, TreeContentChangeProvider provider, Object initial_element) {
            ViewerFilter[] filters = list_viewer.getFilters();

            Object element = initial_element;
            Object parent;

            do {
                parent = provider.getParent(element);

                // Check if parent is filtered out for other reasons.
                for (ViewerFilter filter: filters) {
                    // At the root, parent is null and the filters are asked with a null parent.
                    if (!filter.select(list_viewer, parent, element)) {
                        // element is hidden. No need to inspect further.
                        return;
                    }
                }

                if ((parent != null) && (list_viewer.testFindItem(parent) != null) ) {
                    // The first visible ancestor was found; add the element below it.
                    if (list_viewer instanceof AbstractTreeViewer) {
                        AbstractTreeViewer tree = (AbstractTreeViewer) list_viewer;
                        // Adds only this element. Other viewers refresh the whole ancestor
                        // instead.
                        tree.add(parent, element);
                    } else {
                        list_viewer.refresh(parent);
                    }

                    return;
                }

                // After the root is checked, parent is null and the loop ends.
                element = parent;
            } while (parent != null);

            // No visible ancestor was found; refresh the whole viewer.
            list_viewer.refresh();
        }
    };

    // Weakly keyed by viewer, so entries of garbage collected viewers are dropped from the map.
    final Map<StructuredViewer, TreeContentChangeProvider> _listener_association = new WeakHashMap<StructuredViewer, TreeContentChangeProvider>(6);
}
