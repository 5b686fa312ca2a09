/*
 * Undoable operation for a checkbox that toggles either the dataset's reusable flag or its
 * sharable flag, chosen by the reusable argument. The target value is read from the button's
 * selection when the operation is constructed. execute records the flag's prior state and writes
 * the new one without touching the buttons. redo and undo also set the selection button and, when
 * a second button is given, enable it only while the flag is true.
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
import org.eclipse.swt.widgets.Button;

class ChangeLifespanToggleOperation extends AbstractOperation {
   ChangeLifespanToggleOperation(DataSet dataset, Button button,
         Button button2, boolean reusable) {
      // The undo and redo label includes the button's own text.
      super(TextFactory.getText("DatasetEditor.changeX", new Object[] { button.getText() }));

      this._dataset = dataset;
      this._value = button.getSelection();
      this._reusable = reusable;
      this._selection_button = button;
      this._enable_button = button2;
   }

   public IStatus execute(IProgressMonitor monitor, IAdaptable info)
         throws ExecutionException {
      // Reads the same flag that change() writes, so undo restores the right one.
      this._old_value = (this._reusable ? this._dataset.isReusable() : this._dataset.isSharable());

      change(this._value);
      return Status.OK_STATUS;
   }

   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      changeAndSelect(this._value);
      return Status.OK_STATUS;
   }

   private void change(boolean value) {
      if (this._reusable)
         this._dataset.setReusable(value);
      else
         this._dataset.setSharable(value);
   }

   private void changeAndSelect(boolean value)
   {
      change(value);
      this._selection_button.setSelection(value);
      // The second button is optional, and when it is null enabling is skipped.
      if (this._enable_button != null)
         this._enable_button.setEnabled(value);
   }

   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      changeAndSelect(this._old_value);
      return Status.OK_STATUS;
   }

   private final Button _selection_button;
   private final Button _enable_button;
   private final DataSet _dataset;
   private final boolean _value;
   private final boolean _reusable;
   private boolean _old_value;
}
