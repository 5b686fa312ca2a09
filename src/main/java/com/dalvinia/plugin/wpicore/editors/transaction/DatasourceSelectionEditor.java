/*
 * Editor that pairs a tree of a compound data source with a SelectableDatasourceEditor for the
 * node chosen in the tree. Tree selections load the chosen node into the inner editor. Edits
 * reported by the inner editor are spliced into the root through a DataSourceReplacementContext,
 * the tree is rebuilt with its selection carried over, and listeners receive the new root.
 * Listeners are removed around each programmatic update so the tree and the editor do not echo
 * changes back. The tree is hidden unless the root is a CompoundDataSource.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasourceSelectionEditor extends DatasourceEditor implements DatasourceTreeViewerListener, DatasourceEditListener
{
    public DatasourceSelectionEditor(DatasourceEditorInitializationContext init_context, Composite parent)
    {
        super(init_context, parent);
        _body = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        _tree = new DatasourceTreeViewer(_body);
        // Giving the inner editor a context that holds this tree lets its showEditor select nested
        // sources in the tree instead of opening a dialog.
        _editor = new SelectableDatasourceEditor(new DatasourceEditorInitializationContext(init_context, _tree), _body);
        _editor.addDatasourceEditListener(this);
        _body.setWeights(new int[] { 1, 2 });
        // This editor is not yet a tree listener; setSource or the first non-null edit registers
        // it.
        updateTreeVisibility();
    }

    @Override public Control getControl()    {
        return _body;
    }

    public boolean isDirty()
    {
        return _dirty;
    }

    /** The edited source has been saved: the editor is clean again. */
    public void markSaved()
    {
        _dirty = false;
    }

    public void selectionChanged(Collection<DataSource> selection)
    {
        final DataSource value;
        switch (selection.size())
        {
        case 0:
            value = null;
            break;
        case 1:
            value = CollectionUtils.first(selection);
            break;
        default:
            Debug.log.out("DatasourceSelectionEditor.selectionChanged() - multi-select not yet supported here!");
            return;
        }
        // Remembers which nodes the inner editor now shows, so datasourceChanged knows which nodes
        // to replace. With more than one node selected the method returns early, and the previous
        // selection stays.
        _active_selection = selection;
        _editor.removeDatasourceEditListener(this);
        try
        {
            _editor.setSource(new DatasourceSelectionContext(value));
        }
        finally
        {
            _editor.addDatasourceEditListener(this);
        }
    }

    public void datasourceChanged(DataSource new_version)
    {
        if (new_version == null)
        {
            // A null edit is passed straight on, and the root, the tree and the dirty flag stay as
            // they are.
            _datasource_edit_listeners.datasourceChanged((DataSource)null);
            return;
        }
        final DataSource old_root = _root_source;
        DataSourceReplacementContext context = null;
        if (old_root == null)
        {
            _root_source = new_version;
        }
        else
        {
            context = new DataSourceReplacementContext();
            for (DataSource old : _active_selection)
            {
                // Every selected node maps to the one new version. For example, with B selected
                // under root R, B is replaced by the edit wherever replaceReferences finds it.
                context.substitueReplacement(old, new_version);
            }
            _root_source = old_root.replaceReferences(context);
        }
        // Identity check: if replaceReferences returns the same root, nothing is marked dirty and
        // no event fires.
        if (_root_source == old_root)
        {
            //no change
            return;
        }
        _dirty  = true;
        _tree.removeDatasourceTreeListener(this);
        try
        {
            _tree.setRootDataSource(_root_source, context);
            if (old_root == null)
            {
                _tree.showSource(_root_source);
            }
        }
        finally
        {
            _tree.addDatasourceTreeListener(this);
        }
        _active_selection = Collections.singleton(new_version);
        updateTreeVisibility();
        fireChangeEvent();
    }

    public DataSource getSource()
    {
        return _root_source;
    }

    public void setSource(DatasourceEditorSelectionContext context)
    {
        // Replaces the whole edited value. _dirty is not reset here; only markSaved clears it.
        _root_source = context.getSource();
        _tree.removeDatasourceTreeListener(this);
        try
        {
            // No replacement context is passed, so the old tree selection is not carried over.
            // Selecting the root makes it the active node.
            _tree.setRootDataSource(_root_source, null);
            if (_root_source != null)
            {
                _tree.showSource(_root_source);
                _active_selection = Collections.singleton(_root_source);
            }
            else
            {
                _active_selection = Collections.emptySet();
            }
        }
        finally
        {
            _tree.addDatasourceTreeListener(this);
        }
        _editor.removeDatasourceEditListener(this);
        try
        {
            _editor.setSource(context);
        }
        finally
        {
            _editor.addDatasourceEditListener(this);
        }
        updateTreeVisibility();
    }

    private void updateTreeVisibility()
    {
        Control maximized = null;
        if (!(_root_source instanceof CompoundDataSource))
        {
            maximized = _editor.getControl();
        }
        _body.setMaximizedControl(maximized);
    }

    private Collection<DataSource> _active_selection = Collections.<DataSource>emptySet();
    private boolean _dirty = false;
    private DataSource _root_source;
    private final DatasourceTreeViewer _tree;
    private final SashForm _body;
    private final SelectableDatasourceEditor _editor;
}
