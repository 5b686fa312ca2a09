package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * This class is used for editing Datasets located in a Repository.
 *
 **/
public class BaseDatasetEditor extends BaseRepositoryEditor implements ModifyListener
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseDatasetEditor"; //$NON-NLS-1$

   /**
    * This method is called as the editor is opened in the UI.
    */
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      // This runs after super.init. The cast throws ClassCastException unless the workbench
      // supplied a BaseDatasetInput.
      _input = (BaseDatasetInput)input; // don't know real type until now
   }

   /**
    * This method was inherited from BaseRepositoryEditor and is required
    * to be implemented by this subclass.
    * <p>
    * Set a proper layout on the given composite, and add whatever else
    * we want under here (like child panels).
    * <p>
    * Implement all of your UI here.
    *
    * @param userPanel The parent composite where you must add your controls
    *
    */
   protected void fillUserPanel(Composite userPanel)
   {
      userPanel.setLayout(new FillLayout());

      // The vertical sash stacks the read-only output above the comment field, in creation order.
      SashForm info_panel = new SashForm(userPanel, SWT.VERTICAL);

      _default_ui_output = new Text(info_panel, SWT.MULTI);
      _default_ui_output.setEditable(false);

      _comment_field = new Text(info_panel, SWT.MULTI);
      // The listener is attached at creation. The setText in datasetAvailable therefore also fires
      // modifyText, which writes the same comment back into the properties.
      _comment_field.addModifyListener(this);
   }

   /**
    * This callback is invoked when the repository becomes available.
    */
   public void repositoryAvailable(Repository repo)
   {
      super.repositoryAvailable(repo);
      // The lookup uses the name stored in the input. If nothing is found, an error is shown,
      // _dataset is left unchanged and the content panel is not shown.
      DataSet dataset = repo.getDataset(_input.getDatasetName());

      if (dataset != null)
      {
         _dataset = dataset;
         datasetAvailable(dataset);
      }
      else
         showErrorMessage(
            TextFactory.getText("BaseDatasetEditor.message.not_found", //$NON-NLS-1$
                                new Object[]
                                {
                                   _input.getDatasetName(),
                                   repo.getFilePath()
                                }));
   }

   /** This is a user callback called after the dataset becomes available */
   public void datasetAvailable(DataSet dataset)
   {
      // The following code demonstrates some of what you can do to get the dataset
      // and use its properties in a UI

      _dataset = dataset;
      StringBuffer sb = new StringBuffer("Dataset "); //$NON-NLS-1$
      sb.append(dataset.getName());
      // Example with two fields: "Dataset D has 2 fields:\nA\nB", with no trailing newline.
      sb.append(" has ").append(dataset.getNumberFields()).append(" fields:\n"); //$NON-NLS-1$ //$NON-NLS-2$
      for (int i = 0; i < dataset.getNumberFields(); i++)
      {
         if (i != 0)
            sb.append('\n');
         sb.append(dataset.getField(i));
      }
      _default_ui_output.setText(sb.toString());

      // Get persistent comments field to show in the text area.
      String comment = _input.getProperties().getString("comments"); //$NON-NLS-1$
      // With no stored comment, the field keeps its current text.
      if (comment != null)
         _comment_field.setText(comment);

      showContentPanel(); // show the main display
   }

   public DataSet getDataset()
   {
      return _dataset;
   }

   /**
    * Editor return our dataset as the selection
    */
   public ISelection getSelection()
   {
      // _dataset is null until the repository has delivered the dataset.
      return new DatasetSelection(_dataset, getRepository());
   }

   /**
    * Save the current state to editor input.
    */
   public void updateInput()
   {
      BaseDatasetInput input = (BaseDatasetInput)getEditorInput();
      // This requires a loaded dataset; with _dataset still null it throws NullPointerException.
      // The name is written before super.updateInput so the part name uses it.
      input.setDatasetName(_dataset.getName());
      super.updateInput();
   }

   /**
    * Repository change callback
    */
   public void itemRemoved(Repository repo, Object obj)
   {
      // If our dataset is the 'removed' item, close this editor.
      if (obj == _dataset)
         asyncClose();
   }

   /**
    * Implementation of the ModifyListener interface
    */
   public void modifyText(ModifyEvent e)
   {
      // Save the comment in the persistent input object
      _input.getProperties().setString("comments", _comment_field.getText()); //$NON-NLS-1$
   }

   private Text _default_ui_output; // sample ui output
   private Text _comment_field;
   private BaseDatasetInput _input;
   private DataSet _dataset;

}
