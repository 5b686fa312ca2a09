/*
 * Undoable operation that appends a named field to the dataset shown in a DatasetEditorPane and
 * refreshes its table. execute records the new field's index before adding it, so undo and redo
 * act on that same index. When rows exist, execute also clears the table selection and opens a
 * cell editor on the new field in the first row. undo and redo cancel any active cell editor
 * before they change the dataset.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class AddDatasetFieldOperation extends AbstractOperation {

   public AddDatasetFieldOperation(DatasetEditorPane editor, String name) {
      super(TextFactory.getText("DatasetEditor.addfield"));
      this._editor = editor;
      this._field_name = name;
   }

   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      // The field count before adding is the new field's index. For example, with 3 fields the new
      // one is index 3, which undo later removes.
      this._field = this._editor._dataset.getNumberFields();
      addField();
      // With no rows there is no cell to edit, so the editor is not opened.
      if (this._editor._dataset.getNumberRows() > 0) {
         this._editor._table.getControl().deselectAll();
         this._editor._table.fireSelectionChanged();
         DatasetEditorPane.DatasetEditingSupport support = this._editor.getEditingSupport();
         support.setEditFieldsFirst(false);
         support.activateEditor(this._field, 0);
      }
      return Status.OK_STATUS;
   }

   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      this._editor.cancelActiveCellEditor();
      addField();
      return Status.OK_STATUS;
   }

   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      this._editor.cancelActiveCellEditor();
      this._editor._dataset.removeField(this._field);
      this._editor._table.refreshDataset();
      return Status.OK_STATUS;
   }

   private void addField() {
      this._editor._dataset.addField(this._field_name);
      this._editor._table.refreshDataset();
   }

   /**
    * Holds -1 until execute records the field index.
    */
   private int _field = -1;

   private final String _field_name;

   private final DatasetEditorPane _editor;
}
