/*
 * Base for widgets that edit a DataSource and report their edits. Subclasses supply the control
 * and the current source, and fireChangeEvent sends getSource() to listeners held in a
 * DatasourceEditListenerDispatcher. showEditor lets a subclass drill into a nested source. It
 * selects that source in the context's tree viewer, or, when there is no tree or no match, opens a
 * modal DatasourceEditDialog.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class DatasourceEditor
{
    public DatasourceEditor(DatasourceEditorInitializationContext init_context, Composite parent)
    {
        _init_context = init_context;
    }

    public abstract Control getControl();

    public abstract void setSource(DatasourceEditorSelectionContext context);

    public abstract DataSource getSource();

    protected void fireChangeEvent()
    {
        _datasource_edit_listeners.datasourceChanged(getSource());
    }

    /**
     * Returns null when valid, otherwise a localized message; the base check only rejects a null
     * current source.
     */
    protected String isValid()
    {
        if (getSource() == null)
        {
            return TextFactory.getText("Invalid");
        }
        return null;
    }

    /**
     * Returns a replacement only when the dialog was used, closed with OK, and produced a non-null
     * source that is not the same object as source. Selecting the source in the tree, cancelling,
     * or making no change all give null.
     */
    protected DataSource showEditor(DataSource source)
    {
        final DatasourceTreeViewer viewer = _init_context._tree_viewer;
        if ((viewer != null) && viewer.showSource(source))
        {
            return null;
        }
        // The dialog is parented on this editor's shell, so getControl must already return a
        // created widget.
        final DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, source);
        dialog.setBlockOnOpen(true);
        if (dialog.open() != Window.OK)
        {
            return null;
        }
        final DataSource newValue = dialog.getDataSource();
        if ((newValue == null) || (newValue == source))
        {
            //no change
            return null;
        }
        return newValue;
    }

    public void addDatasourceEditListener(DatasourceEditListener l)
    {
        _datasource_edit_listeners.addListener(l);
    }

    public void removeDatasourceEditListener(DatasourceEditListener l)
    {
        _datasource_edit_listeners.removeListener(l);
    }

    protected final DatasourceEditListenerDispatcher _datasource_edit_listeners = new DatasourceEditListenerDispatcher();

    /**
     * SWT listener that subclasses can attach to their widgets, so that any event it is registered
     * for fires a change event carrying the current source.
     */
    protected class DataSourceChangedByWidgetListener implements Listener
    {
        public DataSourceChangedByWidgetListener()
        {
        }

        public void handleEvent(Event event)
        {
            fireChangeEvent();
        }
    }

    protected final DatasourceEditorInitializationContext _init_context;
}
