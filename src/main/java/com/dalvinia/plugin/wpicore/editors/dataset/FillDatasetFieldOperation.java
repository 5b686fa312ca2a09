package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable operation that fills a field of the edited dataset with a list of values.
 */
class FillDatasetFieldOperation extends AbstractOperation
{
    private final DatasetEditorPane _editor;
    private final int _field_index;
    private final List<String> _values;
    /**
     * Taken on execute and put back on undo. Redo reapplies _values and leaves this snapshot as it
     * is.
     */
    private byte[][][] _old_values;

    /**
     * Constructor.
     *
     * @param editor      the editor pane whose dataset is filled
     * @param field_index field to fill index
     * @param values      list of values to fill
     */
    FillDatasetFieldOperation(DatasetEditorPane editor, int field_index, List<String> values)
    {
        super(TextFactory.getText("DatasetFillDialog.title"));
        _editor = editor;
        _field_index = field_index;
        _values = values;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable adaptable)
        throws ExecutionException
    {
        // clone() on an array copies only the outermost level; the nested arrays are still the
        // ones the dataset holds.
        _old_values = _editor._dataset.peekValues().clone();

        fillAndRefresh();

        return Status.OK_STATUS;
    }

    private void fillAndRefresh()
    {
        // User may be editing a cell, cancel that so we don't allow them to modify
        // the content of a column and then have their cell edit override what
        // was just assigned
        _editor.cancelActiveCellEditor();

        _editor._dataset.setValues(_field_index, _values);
        _editor._table.refreshValues();
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable adaptable)
        throws ExecutionException
    {
        // Does not take a new snapshot; undo after redo returns to the state captured by execute.
        fillAndRefresh();
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable adaptable)
        throws ExecutionException
    {
        // Cancelled before the restore so an open cell edit cannot write over the restored values.
        _editor.cancelActiveCellEditor();

        _editor._dataset.setValues(_old_values);
        _editor._table.refreshValues();
        return Status.OK_STATUS;
    }
}
