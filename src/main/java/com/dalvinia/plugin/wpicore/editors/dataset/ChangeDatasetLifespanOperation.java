/*
 * Undoable operation that sets the dataset's lifespan and remembers the previous one. execute
 * changes only the dataset and leaves the editor's lifespan selector as it is. redo and undo also
 * move that selector to the index that DataSet.getLifespanIndexForID gives for the lifespan they
 * apply.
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

class ChangeDatasetLifespanOperation extends AbstractOperation {

   public ChangeDatasetLifespanOperation(DatasetEditorPane editor, int lifespan) {
      super(TextFactory.getText("DatasetEditor.changelifespan"));
      this._editor = editor;
      this._lifespan = lifespan;
   }

   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      this._old_lifespan = this._editor._dataset.getLifespan();
      this._editor._dataset.setLifespan(this._lifespan);
      return Status.OK_STATUS;
   }

   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      changeAndSelect(this._lifespan);
      return Status.OK_STATUS;
   }

   /**
    * Writes the lifespan to the dataset and keeps the selector showing it.
    */
   private void changeAndSelect(int lifespan) {
      this._editor._dataset.setLifespan(lifespan);
      this._editor._lifespan
            .select(DataSet.getLifespanIndexForID(lifespan));
   }

   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      changeAndSelect(this._old_lifespan);
      return Status.OK_STATUS;
   }

   private final DatasetEditorPane _editor;

   private final int _lifespan;

   /**
    * Holds Integer.MIN_VALUE until execute records the previous lifespan.
    */
   private int _old_lifespan = -2147483648;
}
