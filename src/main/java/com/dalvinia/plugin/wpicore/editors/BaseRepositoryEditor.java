/*
 * Shows one repository in a workbench editor whose body is a stack of three panels: an opening
 * message, a user panel that subclasses fill through fillUserPanel, and an error panel.
 * createPartControl builds the panels and then calls setRepository, which either uses a repository
 * the manager already holds or asks RepositoryManager to open it with this editor as the
 * OpenRepositoryListener. repositoryAvailable, the entry point for a loaded repository, registers
 * this editor as its RepositoryListener, switches the stack to the user panel and recomputes
 * whether editing is allowed. The editor also observes the manager's repository list from
 * construction until dispose, and closes itself asynchronously when its repository is removed from
 * that list.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;

public class BaseRepositoryEditor extends BaseEditor implements OpenRepositoryListener, ListObserver, RepositoryListener
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor";

   /**
    * Only one child of _body is visible at a time, the one set as topControl; the editor switches
    * between the loading, user and error panels by reassigning it and laying out _body again.
    */
   private StackLayout _panel_stack_layout;
   private Composite _body;
   private Composite _user_panel;
   private Composite _error_panel;
   private Text _default_ui_output;
   /**
    * Cast from the editor input in init; repositoryAvailable replaces its repository name with the
    * repository's file path, and the removal handlers compare against that path.
    */
   private BaseRepositoryInput _input;
   private Label _error;

   private Repository _repository;
   
   /**
    * Recomputed by updateModifiable after each new repository: true only when a repository is set
    * and it reports write access.
    */
   public boolean _isModifiable;
   

   /**
    * The list registration made here is removed again in dispose.
    */
   public BaseRepositoryEditor()
   {
      // Observe the RepositoryList
      RepositoryManager.getInstance().getRepositoryList().addObserver(this);
   }

   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      // Callers must pass a BaseRepositoryInput; any other input type fails this cast with a
      // ClassCastException.
      _input = (BaseRepositoryInput)input;
   }

   public void createPartControl(Composite parent)
   {
      _body = new Composite(parent, SWT.NONE);

      _panel_stack_layout = new StackLayout();
      _body.setLayout(_panel_stack_layout);

      Composite loading_panel = new Composite(_body, SWT.NONE);
      loading_panel.setLayout(new CenterLayout());
      Label label = new Label(loading_panel, SWT.CENTER);
      label.setText(TextFactory.getText("BaseRepositoryEditor.message.opening", new Object[]{_input.getRepositoryName()}));

      _user_panel = new Composite(_body, SWT.NONE);
      fillUserPanel(_user_panel);

      _error_panel = new Composite(_body, SWT.NONE);
      buildErrorPanel(_error_panel);

      // The opening message stays on top until a repository callback switches the top control.
      _panel_stack_layout.topControl = loading_panel;
      _body.layout();

      // Must come after all three panels exist, because the open callbacks switch topControl to
      // _user_panel or _error_panel and post work against _body.
      setRepository(_input.getRepositoryName());

      // The base implementation returns null, so help is attached only when a subclass overrides
      // getHelpContextId.
      String help_context_id = getHelpContextId();
      if (help_context_id != null)
      {
         IWorkbench workbench = getSite().getWorkbenchWindow().getWorkbench();
         workbench.getHelpSystem().setHelp(_body, help_context_id);
      }
   }

   public String getHelpContextId()
   {
      return null;
   }

   public void dispose()
   {
      super.dispose();
      // Both registrations are dropped so neither the repository list nor the repository keeps
      // calling back into a disposed editor.
      RepositoryManager.getInstance().getRepositoryList().removeObserver(this);
      if (_repository != null)
      {
         _repository.removeRepositoryListener(this);
      }
      _repository = null;
   }

   public void saveState()
   {
   }

   public BaseRepositoryInput getInput()
   {
      return _input;
   }

   protected void fillUserPanel(Composite parent)
   {
      parent.setLayout(new FillLayout());
      _default_ui_output = new Text(parent, SWT.MULTI);
   }

   public void setRepository(String repositoryName)
   {
      RepositoryManager repository_manager = RepositoryManager.getInstance();
      // A null result means the repository is not loaded yet, so it is opened and this editor is
      // told the outcome through its OpenRepositoryListener methods.
      Repository repository = repository_manager.getRepository(repositoryName);
      if (repository == null)
      {
         repository_manager.openWptRepository(repositoryName, this);
      }
      else
      {
         repositoryOpened(repository);
      }
   }

   public void repositoryAvailable(Repository repository)
   {
      // Detaching from the previous repository first keeps a second call from leaving this editor
      // registered on two repositories.
      if (_repository != null)
      {
         // Clean out the old one
         _repository.removeRepositoryListener(this);
      }
      _repository = repository;
      _repository.addRepositoryListener(this);

      // Only the default fillUserPanel creates _default_ui_output; a subclass that overrides
      // fillUserPanel leaves it null, so the listing, the path rewrite and the panel switch below
      // are skipped and the subclass must show its own content.
      if (_default_ui_output != null)
      {
         StringBuffer sb = new StringBuffer(TextFactory.getText("BaseRepositoryEditor.message.repo_available", new Object[]{_input.getRepositoryName()}));
         // List the names of the repository's test cases
         List<HTTPTestCase> testcases = repository.getTestcaseList();
         for (HTTPTestCase testcase : testcases)
         {
            sb.append("\n  ");
            sb.append(testcase.getName());
         }
         _default_ui_output.setText(sb.toString());
         _user_panel.layout();

         // Make sure we've got the right full repository name/path
         _input.setRepositoryName(repository.getFilePath());
         showContentPanel();
      }
      // Runs whether or not the default output exists, so modifiability follows every repository
      // this editor takes.
      updateModifiable();
   }



   protected void close()
   {
      getSite().getPage().closeEditor(this, false);
   }

   public Repository getRepository()
   {
      return _repository;
   }

   public void setFocus()
   {
      _body.setFocus();
   }

   protected void buildErrorPanel(Composite parent)
   {
      parent.setLayout(new CenterLayout());

      _error = new Label(parent, SWT.CENTER);
      _error.setText(TextFactory.getText("BaseRepositoryEditor.message.repo_error", new Object[]{_input.getRepositoryName()}));
   }

   protected void showErrorMessage(String message)
   {
      // The check keeps a late callback from touching a label whose editor has already been
      // disposed.
      if (!_error.isDisposed())
      {
         _error.setText(message);
         _panel_stack_layout.topControl = _error_panel;
         // Both composites are laid out: _body to bring the error panel to the top and
         // _error_panel so the label is sized for its new text.
         AsyncUpdater.getInstance().layout(_body);
         AsyncUpdater.getInstance().layout(_error_panel);
      }
   }

   protected void showContentPanel()
   {
      _panel_stack_layout.topControl = _user_panel;
      AsyncUpdater.getInstance().layout(_body);
   }

   public Composite getUserPanel()
   {
      return _user_panel;
   }

   private void updateModifiable()
   {
      // Starts as true and is cleared for a missing repository or one whose isWriteEnabled is
      // false; for example, a read-only repository gives false.
      _isModifiable = true;
      if (_repository == null || _repository.isWriteEnabled() == false)
      {
         _isModifiable = false;
      }
      // Update actions state
      updateModifyItems();
   }

   public void updateModifyItems()
   {
      Debug.log.out("BaseRepositoryEditor.updateModifyItems() - unhandled method call");
   }

   public boolean isModifiable()
   {
      return _isModifiable;
   }

   public void asyncClose()
   {
      Display display = _body.getDisplay();
      Runnable exec = new CloseEditorRunner(this);
      // Display.asyncExec queues the CloseEditorRunner for the UI thread and returns at once, so
      // the caller is not inside the close.
      display.asyncExec(exec);
   }

   // **********************************************
   // * OpenRepositoryListener methods             *
   // **********************************************
   public void repositoryOpened(Repository repository)
   {
      // Does not act on the repository here; it hands this editor and the repository to a
      // RepoAvailableRunner and passes it, with _body, to AsyncUpdater.asyncIfNotDisposed.
      AsyncUpdater.asyncIfNotDisposed(_body, new RepoAvailableRunner(this, repository));
   }

   public void repositoryOpenFailed(String error_message, int status_code)
   {
      // Shows the error panel with the text set up in buildErrorPanel.
      _panel_stack_layout.topControl = _error_panel;
      AsyncUpdater.getInstance().layout(_body);
   }

   // **********************************************
   // * RepositoryListener methods             *
   // **********************************************
   public void itemAdded(Repository repository, Object item) {}
   public void itemRemoved(Repository repository, Object item) {}


    public void elementsRetained(List list, Collection col_retainees) {}
    public void elementReplaced(List list, int index) {}
    public void error(List list, String error, int code) {}
    public void elementsAdded(List list, int index, int element_count) {}

    public void elementRemoved(List list, Object object, int element_count)
    {
       // Matches by file path, which equals the input's repository name once repositoryAvailable
       // has rewritten it.
       if (object instanceof Repository)
       {
          Repository repo = (Repository)object;
          if (repo.getFilePath().equals(_input.getRepositoryName()))
          {
             // Close ourself
             try
             {
                // SWT's getDisplay throws when _body is already disposed; the empty catch then
                // drops the close request.
                Display display = _body.getDisplay();
                Runnable exec = new CloseEditorRunner(this);
                display.asyncExec(exec);
             }
             catch (Exception e) {}
          }
       }
    }

   public void elementsRemoved(List list)
   {
      Debug.log.out("BaseRepositoryEditor.elementsRemoved()");
   }

   public void elementsRemoved(List list, Collection col_removed)
   {
      Debug.log.out("BaseRepositoryEditor.elementsRemoved()");
      // Closes on the first removed repository whose path matches the input, then stops scanning.
      for (Object removed : col_removed)
      {
         if (removed instanceof Repository && ((Repository)removed).getFilePath().equals(_input.getRepositoryName()))
         {
            // Close ourself
            asyncClose();
            return;
         }
      }
   }



   class RepositoryObserver implements ListObserver
   {
      public void elementsRetained(List list, Collection col_retainees) {}
      public void elementReplaced(List list, int index) {}
      public void error(List list, String error, int code) {}
      public void elementsAdded(List list, int index, int element_count) {}

      public void elementRemoved(List list, Object object, int element_count)
      {
         if (object instanceof Repository)
         {
            Repository repo = (Repository)object;
            if (repo.getFilePath().equals(_input.getRepositoryName()))
            {
               // Close ourself
               asyncClose();
            }
         }
      }

      public void elementsRemoved(List list)
      {
         Display display = _body.getDisplay();
         Runnable exec = new CloseEditorRunner(BaseRepositoryEditor.this);
         display.asyncExec(exec);
      }

      public void elementsRemoved(List list, Collection col_removed)
      {
         for (Object removed : col_removed)
         {
            if (removed instanceof Repository)
            {
               Repository repo = (Repository)removed;
               if (repo.getFilePath().equals(_input.getRepositoryName()))
               {
                  // Close ourself
                  Display display = _body.getDisplay();
                  Runnable exec = new CloseEditorRunner(BaseRepositoryEditor.this);
                  display.asyncExec(exec);
                  return;
               }
            }
         } // end of removed enumeration
      }
   } // end RepositoryObserver class

}
