/*
 * Shuffles the rows of the dataset in the editor as an undoable operation. Execute copies the
 * values, shuffles, and refreshes the table. Undo captures the shuffled values before restoring
 * the copy, so redo puts back that exact order instead of shuffling again.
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
 * Operation for shuffling rows in a dataset editor
 * 
 * 
 */
class ShuffleDatasetOperation extends AbstractOperation {

	private final DatasetEditorPane _editor;

	/**
	 * Copy taken in execute before shuffling. It also controls canUndo.
	 */
	private byte[][][] _old_values;
	/**
	 * Shuffled values captured on undo. It stays null until the first undo, which keeps canRedo
	 * false until then.
	 */
	private byte[][][] _new_values;

	/**
	 * Shuffle constructor
	 * 
	 * @param editor
	 *            dataset editor pane
	 */
	public ShuffleDatasetOperation(final DatasetEditorPane editor) {
		super(TextFactory.getText("Shuffle")); //$NON-NLS-1$
		_editor = editor;
	}

	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info)
			throws ExecutionException {
		// make a copy of the old values in case we need to revert
		_editor.cancelActiveCellEditor();
		_old_values = _editor._dataset.getCopyOfValues();
		// shuffle the dataset
		_editor._dataset.shuffleRows();
		// refresh the UI
		_editor._table.refreshValues();
		return Status.OK_STATUS;
	}

	@Override
	public boolean canRedo() {
		// Redo is only offered after an undo has recorded the shuffled order.
		return _new_values != null;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		changeAndRefresh(_new_values);
		return Status.OK_STATUS;
	}

	private void changeAndRefresh(final byte[][][] undo_to) {
		_editor.cancelActiveCellEditor();
		_editor._dataset.setValues(undo_to);
		_editor._table.refreshValues();
	}

	@Override
	public boolean canUndo() {
		return _old_values != null;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Grabs the current, shuffled values before they are replaced, so redo can restore this
		// same order.
		_new_values = _editor._dataset.peekValues();
		changeAndRefresh(_old_values);
		return Status.OK_STATUS;
	}

}
