/*
 * Undoable operation that appends an empty row to the editor's dataset, inserts a matching
 * TableItem at the same index, selects it and notifies selection listeners. execute also opens a
 * cell editor on column 0 of the new row, through an EditContext tied to this operation. redo
 * repeats the add without opening an editor, and undo removes the row from both the dataset and
 * the table control.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.TableItem;

class AddDatasetRowOperation extends AbstractOperation {

   public AddDatasetRowOperation(DatasetEditorPane editor) {
      super(TextFactory.getText("DatasetEditor.addrow"));
      this._editor = editor;
   }

   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      // The row count before adding is the new row's index. For example, with 5 rows the new row
      // is index 5, and redo and undo reuse it.
      this._row = this._editor._dataset.getNumberRows();
      TableItem item = addRow();
      DatasetEditorPane.DatasetEditingSupport support = this._editor.getEditingSupport();

      support.activateEditor(this._editor.new EditContext(0, this._row, item, this));

      return Status.OK_STATUS;
   }

   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      this._editor.cancelActiveCellEditor();
      addRow();
      return Status.OK_STATUS;
   }

   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      this._editor.cancelActiveCellEditor();
      this._editor._dataset.removeRows(new int[] { this._row });
      this._editor._table.getControl().remove(this._row);
      this._editor._table.fireSelectionChanged();
      return Status.OK_STATUS;
   }

   private TableItem addRow() {
      this._editor._dataset.addRow("");
      // Inserting at _row keeps the table item index equal to the dataset row index, which undo
      // relies on when it removes the row from both.
      TableItem item = new TableItem(this._editor._table.getControl(), 0, this._row);
      this._editor._table.getControl().setSelection(this._row);
      this._editor._table.fireSelectionChanged();
      return item;
   }

   private final DatasetEditorPane _editor;

   private int _row = -1;
}
