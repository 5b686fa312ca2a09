/*
 * Removes one field (column) from the dataset shown in a DatasetEditorPane as an undoable
 * operation. Before removing the field, execute may ask the user whether data sources that
 * reference the field should be deleted too, and keeps that removal command for redo and undo.
 * Execute then snapshots the whole dataset, and removeAndRefresh drops the field from both the
 * dataset and the table. Undo reverses the data source removal first, then imports the snapshot
 * back.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Remove a field from the dataset
 * 
 * 
 */
class RemoveDatasetFieldOperation extends AbstractOperation {

	private final DatasetEditorPane _editor;
	private final int _field;

	/**
	 * Snapshot taken in execute before the field goes: name, field names and values. Undo imports
	 * it back, restoring the field, its values and its position.
	 */
	private DataSet _old_values;
	/**
	 * Null unless the user agreed to delete referencing data sources. Redo and undo replay or
	 * reverse it only when it is present.
	 */
	private RemoveDataSourceCommand _datasource_remover;

	/**
	 * Remove a field from the dataset
	 * 
	 * @param editor
	 *            the active editor
	 * @param field
	 *            the field index to remove
	 */
	public RemoveDatasetFieldOperation(final DatasetEditorPane editor,
			final int field) {
		super(TextFactory.getText("DatasetEditor.removefield")); //$NON-NLS-1$
		_editor = editor;
		_field = field;
	}

	@Override
	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info)
			throws ExecutionException {
		// Runs before the snapshot and removal because the selector it builds reads the name at
		// _field from the live dataset, so the command executes while that field still exists.
		checkRemoveDatasources();
		final DataSet set = _editor._dataset;
		_old_values = new DataSet(set.getName(), set.getFieldNames(),
				set.peekValues());
		removeAndRefresh();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (_datasource_remover != null) {
			// Replayed before removeAndRefresh, while the field that undo restored is again at
			// _field, so the selector matches the same sources.
			_datasource_remover.execute();
		}
		removeAndRefresh();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (_datasource_remover != null) {
			_datasource_remover.undo();
		}
		// The snapshot brings back the removed column as well as its values, so the table is
		// refreshed through refreshDataset and other views through RefreshManager.
		_editor._dataset.importData(_old_values);
		_editor._table.refreshDataset();
		RefreshManager.getInstance().refreshNow(
				_editor.getControl().getDisplay());
		return Status.OK_STATUS;
	}

	private void removeAndRefresh() {
		// Any open cell editor is cancelled before the column it may be editing is removed.
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeField(_field);
		_editor._table.removeColumn(_field);

		// tell the outside world to refresh itself (i.e., in case names or
		// such have changed)
		RefreshManager.getInstance().refreshNow(
				_editor.getControl().getDisplay());
	}

	/**
	 * Check to see if we should force the referencing DataSources to be removed
	 * also
	 * 
	 */
	private void checkRemoveDatasources() {
		// Starts as NO, so when the dataset is not in use no dialog is shown and no remover is
		// created.
		int result = SWT.NO;
		// if DataSet is in use
		if (DataSetUsageLocator.isInUse(_editor._dataset,
				_editor._repo.getTestcaseList(), _editor._repo.getBrowserTestcaseList())) {
			// should we force a delete?
			MessageBox confirm_action = new MessageBox(_editor.getControl()
					.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			confirm_action.setText(TextFactory
					.getText("DatasetEditor.should_delete_references")); //$NON-NLS-1$
			confirm_action
					.setMessage(TextFactory
							.getText("DatasetEditor.should_delete_references.warning")); //$NON-NLS-1$
			result = confirm_action.open();
		}

		// On No, or when nothing uses the dataset, the field is still removed, but referencing
		// data sources are left as they are.
		if (result != SWT.YES) {
			return;
		}

		_datasource_remover = new RemoveDataSourceCommand(
				_editor._repo.getTestcaseList(),
				new DataSourceSelector<DataSource>() {

					@Override
					public boolean select(DataSource testcase) {
						// Selects only dataset-backed parameter sources whose parameter uses this
						// dataset and whose field equals the name at _field. Every other source is
						// skipped.
						if (!(testcase instanceof DatasetParameterSource)) {
							return false;
						}
						DatasetParameterSource dpsource = (DatasetParameterSource) testcase;

						if (dpsource.getParamID().usesDataSet(
								_editor._dataset)
								&& dpsource
										.getParamID()
										.getField()
										.equals(
												_editor._dataset
														.getField(_field))) {
							return true;
						}
						return false;
					}
				});
		_datasource_remover.execute();
	}

}
