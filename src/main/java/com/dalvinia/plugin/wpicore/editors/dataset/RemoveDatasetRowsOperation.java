/*
 * Deletes the rows selected in the dataset editor's table as an undoable operation. The row
 * indices are fixed when the operation is built. Execute stores the value array and removes the
 * rows, and undo restores that array and reselects the removed rows.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Delete dataset row(s) operation.
 * 
 * 
 */
class RemoveDatasetRowsOperation extends AbstractOperation {
	private final DatasetEditorPane _editor;

	/**
	 * Clone of the value array taken in execute. An array clone copies only the outer level.
	 */
	private byte[][][] _undo_to;
	private final int[] _remove_rows;

	/**
	 * Delete dataset row(s) operation to the table editor
	 * 
	 * @param editor
	 *            the table editor
	 */
	public RemoveDatasetRowsOperation(final DatasetEditorPane editor) {
		super(TextFactory.getText("DatasetEditor.removerows")); //$NON-NLS-1$
		_editor = editor;
		// Rows come from the table's selection at construction time, so the operation must be
		// built while that selection holds the rows to delete.
		_remove_rows = _editor._table.getControl().getSelectionIndices();
	}

	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info)
			throws ExecutionException {
		_undo_to = _editor._dataset.peekValues().clone();
		return doRemoval();
	}

	private IStatus doRemoval() {
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeRows(_remove_rows);

		removeFromControl();
		_editor._table.fireSelectionChanged();

		return Status.OK_STATUS;
	}

	private void removeFromControl() {
		// Deselects before listeners are notified, so they see an empty selection instead of stale
		// indices.
		_editor._table.getControl().deselectAll();
		_editor._table.refreshValues();
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return doRemoval();
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		_editor._dataset.setValues(_undo_to);
		_editor._table.refreshValues();

		// If every row was removed, for example 5 of 5, the restored row count equals the array
		// length and the whole table is selected. Otherwise the original indices are selected
		// again.
		if (_remove_rows.length == _editor._dataset.getNumberRows()) {
			_editor._table.getControl().selectAll();
		} else {
			_editor._table.getControl().setSelection(_remove_rows);
		}

		_editor._table.fireSelectionChanged();
		return Status.OK_STATUS;
	}

}
