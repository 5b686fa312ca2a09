/*
 * Renames one dataset field as an undoable operation. Execute records the old name. If the dataset
 * is used by test cases, it asks whether references should be rewritten as well, and runs a
 * rewrite command if the user agrees. setAndRefresh then changes the name in the dataset and in
 * the column header. Redo and undo replay or reverse the stored rewrite command before setting the
 * new or old name.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.trainer.command.RewriteDatasetReferences;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Rename field operation for the dataset editor.
 * 
 * 
 */
class RenameDatasetFieldOperation extends AbstractOperation {

	private final DatasetEditorPane _editor;
	private final int _field;
	private final String _new_name;

	/**
	 * Captured in execute before anything changes. Undo sets the field back to it.
	 */
	private String _old_name;
	/**
	 * Set only when the dataset is in use and the user agreed to rewrite references. When null,
	 * redo and undo change only the name.
	 */
	private RewriteDatasetReferences _rename_command;

	/**
	 * Rename field operation
	 * 
	 * @param editor
	 *            the editor
	 * @param field
	 *            the field index
	 * @param new_name
	 *            the new name
	 */
	public RenameDatasetFieldOperation(final DatasetEditorPane editor,
			final int field, final String new_name) {
		super(TextFactory.getText("DatasetEditor.renamefield")); //$NON-NLS-1$
		_editor = editor;
		_field = field;
		_new_name = new_name;
	}

	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info)
			throws ExecutionException {
		// Read before the rename, so both the reference rewrite and undo know the prior name.
		_old_name = _editor._dataset.getField(_field);

		// first, find out if the dataset is used elsewhere
		if (DataSetUsageLocator.isInUse(_editor._dataset,
				_editor._repo.getTestcaseList(), _editor._repo.getBrowserTestcaseList())) {

			MessageBox confirm_action = new MessageBox(_editor._fill.getShell(),
					SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			confirm_action.setText(TextFactory
					.getText("DatasetEditor.should_rename_references")); //$NON-NLS-1$
			confirm_action
					.setMessage(TextFactory
							.getText("DatasetEditor.should_rename_references.warning")); //$NON-NLS-1$
			final int result = confirm_action.open();
			// Answering No still renames the field in this dataset. Only references elsewhere keep
			// the old name.
			if (result == SWT.YES) {
				_rename_command = RewriteDatasetReferences
						.renameDatasetField(_editor._repo, _editor._dataset,
								_old_name, _new_name);
				_rename_command.execute();
			}
		}
		setAndRefresh(_new_name);
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (_rename_command != null) {
			_rename_command.execute();
		}
		setAndRefresh(_new_name);
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (_rename_command != null) {
			// References are reverted before the field name, the reverse of the order in execute.
			_rename_command.undo();
		}
		setAndRefresh(_old_name);
		return Status.OK_STATUS;
	}

	private void setAndRefresh(String new_name) {
		_editor._dataset.setFieldName(_field, new_name);
		// Uses the field index as the column index, so the header shows the same name as the
		// dataset field.
		_editor._table.getControl().getColumn(_field).setText(new_name);

		// tell the outside world to refresh itself (i.e., in case names or
		// such have changed)
		RefreshManager.getInstance().refreshNow(
				_editor.getControl().getDisplay());
	}

}
