/*
 * Shows a data source in a JFace tree, with the references of each CompoundDataSource as its
 * children, and reports which sources are selected. The viewer's input is this object, whose root
 * field the nested content provider reads, so setRootDataSource only swaps the root and refreshes.
 * Selection events become an identity-deduplicated list of sources, passed on through the
 * MethodDispatcher that tree listeners register with. showSource finds a source by tree path and
 * selects it, which raises that event too.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasourceTreeViewer implements ISelectionChangedListener
{
    public DatasourceTreeViewer(Composite parent)
    {
        _viewer = new TreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        _label_provider = new DataSourceLabelProvider();
        _viewer.setLabelProvider(_label_provider);
        _viewer.setContentProvider(_content_provider);
        // The input is this viewer object rather than the root, so changing the root needs only
        // refresh, not setInput.
        _viewer.setInput(this);
        _viewer.addSelectionChangedListener(this);
    }

    public Control getControl()
    {
        return _viewer.getControl();
    }

    /**
     * With a replacement context, the current selection is read before the root changes, and each
     * element is mapped to its replacement so the same nodes are reselected in the new tree.
     * Without a context, no selection is reapplied.
     */
    public void setRootDataSource(DataSource root_source, DataSourceReplacementContext replacement_context)
    {
        ISelection new_sel = null;
        if (replacement_context != null)
        {
            ISelection sel = _viewer.getSelection();
            if (sel instanceof ITreeSelection)
            {
                TreePath[] paths = ((ITreeSelection)sel).getPaths();
                for (int idx = paths.length - 1; idx >= 0; --idx)
                {
                    paths[idx] = rebuild(paths[idx], replacement_context);
                }
                new_sel = new TreeSelection(paths);
            }
            else if (sel instanceof IStructuredSelection)
            {
                Object[] entries = ((IStructuredSelection)sel).toArray();
                for (int idx = entries.length - 1; idx >=0 ; --idx)
                {
                    entries[idx] = getNewValue(entries[idx], replacement_context);
                }
                new_sel = new StructuredSelection(entries);
            }
        }
        _root_source = root_source;
        // expandAll after every refresh shows the whole structure. setSelection comes last because
        // the rebuilt paths only exist in the refreshed tree.
        _viewer.refresh();
        _viewer.expandAll();
        if (new_sel != null)
        {
            _viewer.setSelection(new_sel);
        }
    }

    /**
     * Elements that are not sources pass through unchanged; sources are replaced by whatever the
     * context records for them.
     */
    private static Object getNewValue(Object old_value, DataSourceReplacementContext replacement_context)
    {
        if (old_value instanceof DataSource)
        {
            old_value = replacement_context.lookupReplacedValue((DataSource)old_value);
        }
        return old_value;
    }

    /**
     * Maps every segment, so ancestors recorded in the context are replaced along with the
     * selected node.
     */
    private static TreePath rebuild(TreePath input, DataSourceReplacementContext replacement_context)
    {
        Object[] new_segments = new Object[input.getSegmentCount()];
        for (int idx = 0; idx < new_segments.length; ++idx)
        {
            new_segments[idx] = getNewValue(input.getSegment(idx), replacement_context);
        }
        return new TreePath(new_segments);
    }

    /**
     * Returns false when there is no root or the source is not in the tree. On success, the
     * selection change also reaches the tree listeners.
     */
    public boolean showSource(DataSource source)
    {
        TreePath path = findSource(source);
        if (path == null)
        {
            return false;
        }
        _viewer.setSelection(new TreeSelection(path));
        return true;
    }

    /**
     * Searches below the currently selected paths first, then the whole tree from the root, so a
     * source that occurs in several places is found nearest the selection. For example, with
     * shared node S under A and B and B selected, the path R, B, S wins.
     */
    private TreePath findSource(DataSource target)
    {
        if (_root_source == null)
        {
            return null;
        }
        ISelection existing_selection = _viewer.getSelection();
        if (existing_selection instanceof ITreeSelection)
        {
            TreePath[] paths = ((ITreeSelection)existing_selection).getPaths();
            for (TreePath path : paths)
            {
                TreePath result = DatasourceContentProvider.findElement(target, path);
                if (result != null)
                {
                    return result;
                }
            }
        }
        return DatasourceContentProvider.findElement(target, new TreePath(new DataSource[] { _root_source }));
    }

    /**
     * A non-structured or empty selection gives an empty set, and a source selected on two paths
     * is listed once.
     */
    public void selectionChanged(SelectionChangedEvent event)
    {
        final ISelection selection = event.getSelection();
        Collection<DataSource> selected_values = Collections.emptySet();
        if ((selection instanceof IStructuredSelection) && (!selection.isEmpty()))
        {
            List<?> nodes = ((IStructuredSelection)selection).toList();
            selected_values = new ArrayList<DataSource>(nodes.size());
            for (Object obj : nodes)
            {
                if (obj instanceof DataSource)
                {
                    //Only add entries once!!
                    if (!CollectionUtils.containsIdentity(selected_values, obj))
                    {
                        selected_values.add((DataSource)obj);
                    }
                }
            }
        }
        _listener.selectionChanged(selected_values);
    }

    private final TreeViewer _viewer;
    private final DatasourceContentProvider _content_provider = new DatasourceContentProvider();
    private DataSourceLabelProvider _label_provider;
    /**
     * Package-visible so the content provider can read it from the viewer input.
     */
    DataSource _root_source;

    /**
     * Tree-path content provider: the single root element comes from the input viewer, children
     * are the references of a CompoundDataSource, and every other source is a leaf. Node matching
     * uses object identity.
     */
    static class DatasourceContentProvider implements ITreePathContentProvider
    {
        private DatasourceTreeViewer _input;

        public Object[] getElements(Object input)
        {
            if (input instanceof DatasourceTreeViewer)
            {
                DataSource root = ((DatasourceTreeViewer)input)._root_source;
                if (root != null)
                {
                    return new DataSource[] { root };
                }
            }
            return EMPTY_CHILDREN;
        }

        public Object[] getChildren(TreePath parentPath)
        {
            Object parent = parentPath.getLastSegment();
            if (parent instanceof CompoundDataSource)
            {
                Collection<?> children = ((CompoundDataSource)parent).getReferences();
                return children.toArray();
            }
            return EMPTY_CHILDREN;
        }

        public boolean hasChildren(TreePath path)
        {
            Object parent = path.getLastSegment();
            if (parent instanceof CompoundDataSource)
            {
                return !(((CompoundDataSource)parent).getReferences().isEmpty());
            }
            return false;
        }

        public TreePath[] getParents(Object element)
        {
            // Depends on the input recorded by inputChanged. With no input, no root, or an element
            // that is not a source, it returns no paths.
            if ((_input != null) && (_input._root_source != null) && (element instanceof DataSource))
            {
                ArrayList<TreePath> result = new ArrayList<TreePath>();
                findParents((DataSource)element, _input._root_source, new ArrayList<DataSource>(), result);
                return result.toArray(new TreePath[result.size()]);
            }
            return new TreePath[0];
        }

        /**
         * Depth-first search that keeps the ancestor chain in parents as a stack. Each time target
         * is reached, the chain so far is stored as one parent path. A source referenced from
         * several compounds therefore yields several paths, and the root itself yields one empty
         * path.
         */
        private static void findParents(DataSource target, DataSource current, ArrayList<DataSource> parents, ArrayList<TreePath> result)
        {
            if (current == target)
            {
                result.add(new TreePath(parents.toArray()));
                return;
            }
            if (current instanceof CompoundDataSource)
            {
                int save = parents.size();
                parents.add(current);
                for (DataSource child : ((CompoundDataSource<?>)current).getReferences())
                {
                    findParents(target, child, parents, result);
                }
                // save is an int, so this is the index overload: it pops the node pushed above and
                // leaves parents as the caller passed it.
                parents.remove(save);
            }
        }

        /**
         * Searches depth-first from the end of start_path and returns the first full path whose
         * last segment is target, or null.
         */
        public static TreePath findElement(DataSource target, TreePath start_path)
        {
            Object node = start_path.getLastSegment();
            if (node == target)
            {
                return start_path;
            }
            if (node instanceof CompoundDataSource)
            {
                for (DataSource child : ((CompoundDataSource<?>)node).getReferences())
                {
                    TreePath path = findElement(target, start_path.createChildPath(child));
                    if (path != null)
                    {
                        return path;
                    }
                }
            }
            return null;
        }

        public void dispose()
        {
            _input = null;
        }

        /**
         * Tracks the input for getParents; any input that is not a DatasourceTreeViewer clears it.
         */
        public void inputChanged(Viewer viewer, Object old_input, Object new_input)
        {
            if (new_input instanceof DatasourceTreeViewer)
            {
                _input = (DatasourceTreeViewer)new_input;
            }
            else
            {
                _input = null;
            }
        }
        private static final Object[] EMPTY_CHILDREN = new Object[0];
    }

    public void addDatasourceTreeListener(DatasourceTreeViewerListener l)
    {
        _listener_manger.addTarget(l);
    }

    public void removeDatasourceTreeListener(DatasourceTreeViewerListener l)
    {
        _listener_manger.removeTarget(l);
    }

    private final MethodDispatcher _listener_manger = new MethodDispatcher(DatasourceTreeViewerListener.class);
    /**
     * Field initializers run in declaration order and before the constructor body, so this must
     * stay after _listener_manger. selectionChanged reports through this object, which comes from
     * the same dispatcher that add/removeDatasourceTreeListener register with.
     */
    protected final DatasourceTreeViewerListener _listener = (DatasourceTreeViewerListener)MethodDispatcher.getImplementation(_listener_manger);
}
