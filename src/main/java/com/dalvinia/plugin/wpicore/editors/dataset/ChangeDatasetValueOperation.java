/*
 * Undoable edit of one dataset cell, addressed by field and row, that keeps the matching
 * TableItem's text in step. execute saves the cell's old contents as raw bytes before writing the
 * new string. undo writes those bytes back and then reads the cell again as a string for display,
 * while redo rewrites the new string. If the TableItem has been disposed, the table row is cleared
 * instead of updated.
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

class ChangeDatasetValueOperation extends AbstractOperation
{
   public ChangeDatasetValueOperation(DatasetEditorPane editor, int field, int row, String value, TableItem tableitem)
   {
      super(TextFactory.getText("DatasetEditor.changevalue"));

      this._editor = editor;
      this._field = field;
      this._row = row;
      this._new_value = value;
      this._tableitem = tableitem;
   }

   public boolean canUndo()
   {
      // Undo is offered only once execute has captured a non-null old value.
      return this._old_value != null;
   }

   @Override
   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      this._old_value = this._editor._dataset.getByteValue(this._field, this._row);

      changeValue();
      return Status.OK_STATUS;
   }

   @Override
   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      changeValue();
      return Status.OK_STATUS;
   }

   @Override
   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      // setValue takes the row before the field, while the getters take the field before the row.
      this._editor._dataset.setValue(this._row, this._field, this._old_value);
      // Display text is read again from the dataset because the saved old value is bytes, not a
      // string.
      updateTableValue(this._editor._dataset.getValue(this._field, this._row));

      return Status.OK_STATUS;
   }

   private void changeValue()
   {
      this._editor._dataset.setValue(this._row, this._field, this._new_value);
      updateTableValue(this._new_value);
   }

   private void updateTableValue(String value)
   {
      // A disposed item can no longer take text, so the row is cleared through the table control
      // instead.
      if (!this._tableitem.isDisposed())
         this._tableitem.setText(this._field, value);
      else
         this._editor._table.getControl().clear(this._row);
   }

   private final String _new_value;
   private final TableItem _tableitem;
   private final DatasetEditorPane _editor;
   private final int _field;
   private final int _row;
   private byte[] _old_value;
}
