/*
 * Replaces the contents of an editor's dataset with newly imported data as an undoable operation.
 * execute first captures the current name, field names, values and import config into a new
 * DataSet. All three actions then go through changeAndRefresh: undo applies that capture and redo
 * reapplies the new data, so undo needs execute to have run first.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

// Allow undoing of reload operation.
//
public class ReloadDatasetOperation extends AbstractOperation {
    private final DatasetEditorPane _editor;
    private final DataSet _new_values;
    private DataSet _old_values;

    ReloadDatasetOperation(final DatasetEditorPane editor, final DataSet new_dataset) {
        super(TextFactory.getText("DatasetEditor.reloaddataset"));
        _editor = editor;
        _new_values = new_dataset;
    }

    @Override
    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        // Built from peekValues() of the dataset as it stands just before the reload.
        _old_values = new DataSet(_editor._dataset.getName(), _editor._dataset.getFieldNames(), _editor._dataset.peekValues());
        _old_values.setImportConfig(_editor._dataset.getImportConfig());
        changeAndRefresh(_new_values);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        changeAndRefresh(_new_values);
        return Status.OK_STATUS;
    }

    private void changeAndRefresh(final DataSet dataset) {
        // Any open cell editor is cancelled before the data under it is replaced, and the table is
        // refreshed last to show the new rows.
        _editor.cancelActiveCellEditor();
        _editor._dataset.importData(dataset);
        _editor._dataset.setImportConfig(dataset.getImportConfig());
        _editor._table.refreshDataset();
    }

    @Override
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        changeAndRefresh(_old_values);
        return Status.OK_STATUS;
    }

}
