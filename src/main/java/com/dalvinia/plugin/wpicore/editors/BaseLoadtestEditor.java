package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;

import java.util.List;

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
 * This class is used for editing testresult objects located in a Repository.
 *
 **/
public class BaseLoadtestEditor extends BaseRepositoryEditor implements ModifyListener
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor"; //$NON-NLS-1$

   /**
    * This method is called as the editor is opened in the UI.
    */
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      // This runs after super.init. The cast throws ClassCastException unless the input is a
      // BaseLoadtestInput.
      _input = (BaseLoadtestInput)input; // don't know real type until now
   }

   /**
    * This method was inherited from BaseRepositoryEditor and is required to be implemented by this subclass.
    *
    * Set a proper layout on the given composite, and add whatever else we want under here (like child panels).
    *
    * Implement all of your UI here.
    *
    * @param userPanel The parent composite where you must add your controls
    *
    */
   protected void fillUserPanel(Composite userPanel)
   {
      userPanel.setLayout(new FillLayout());

      SashForm info_panel = new SashForm(userPanel, SWT.VERTICAL);

      _default_ui_output = new Text(info_panel, SWT.MULTI);
      _default_ui_output.setEditable(false);

      // Creation order puts the comment field below the read-only output in the vertical sash.
      _comment_field = new Text(info_panel, SWT.MULTI);
      _comment_field.addModifyListener(this);
   }

   /**
    * This callback is invoked when the repository becomes available.
    */
   public void repositoryAvailable(Repository repo)
   {
      super.repositoryAvailable(repo);
      // The lookup uses the name stored in the input. If nothing is found, only an error is shown
      // and _loadtest is left unchanged.
      LoadProfile loadtest = repo.getLoadtest(_input.getLoadtestName());

      if (loadtest != null)
         loadtestAvailable(loadtest, repo);
      else
         showErrorMessage(
            TextFactory.getText("BaseLoadTestEditor.message.not_found", //$NON-NLS-1$
                                new Object[]
                                {
                                   _input.getLoadtestName(),
                                   repo.getFilePath()
                                }));
   }

   /** This is a user callback called after the loadtest becomes available */
   public void loadtestAvailable(LoadProfile loadtest, Repository repo)
   {
      // The following code demonstrates some of what you can do to get the load test
      // and use its properties in a UI

      _loadtest = loadtest;
      // If the UI has not been built, only _loadtest is stored and the content panel is not shown.
      if (_default_ui_output != null)
      {
         StringBuffer sb = new StringBuffer();
         // Example: "Load test: L\nTestcases:\n  A\n  B".
         sb.append("Load test: ").append(_loadtest.getName()).append("\nTestcases:"); //$NON-NLS-1$ //$NON-NLS-2$

         // The raw cast does not check the elements. An entry that is not a LoadProfileEntry
         // throws ClassCastException in the loop.
         for (LoadProfileEntry entry : (List<LoadProfileEntry>)(List)loadtest.getEntries())
            sb.append("\n  ").append(entry.getName()); //$NON-NLS-1$

         _default_ui_output.setText(sb.toString());

         // Get persistent comments field to show in the text area.
         String comment = _input.getProperties().getString("comments"); //$NON-NLS-1$
         // The setText fires modifyText, which writes the same comment back into the properties.
         if (comment != null)
            _comment_field.setText(comment);

         showContentPanel(); // show the main display
      }
   }

   public LoadProfile getLoadtest()
   {
      return _loadtest;
   }

   /**
    * Set the load test shown by this editor.
    *
    * @param loadtest
    */
   public void setLoadtest(LoadProfile loadtest)
   {
      // This only replaces the reference; the displayed text is not refreshed.
      _loadtest = loadtest;
   }

   /**
    * Save the current state to editor input.
    */
   public void updateInput()
   {
      BaseLoadtestInput input = (BaseLoadtestInput)getEditorInput();
      // This requires a load test; with _loadtest null it throws NullPointerException.
      input.setLoadtestName(_loadtest.getName());
      super.updateInput();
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
   private BaseLoadtestInput _input;
   private LoadProfile _loadtest;

}
