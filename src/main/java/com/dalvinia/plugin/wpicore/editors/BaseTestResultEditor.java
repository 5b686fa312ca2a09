/*
 * Shows one load-test result, named by the input's test result name, in a repository editor. After
 * the base class has taken the repository, repositoryAvailable looks the result up, keeps it in
 * _test_result, hands it to EmbeddedDashboardContext and writes a summary into a read-only pane.
 * An editable comments pane below it writes its text to the input's "comments" property on every
 * change. A missing result shows an error message instead, and removing the shown result from the
 * repository closes the editor through a ResultsClosedRunner posted to the display.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseTestResultEditor extends BaseRepositoryEditor implements ModifyListener, ListObserver
{
   public final static String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor";

   /**
    * Hides the base class's private field of the same name; because fillUserPanel is overridden,
    * the base field stays null and the base repositoryAvailable skips its own listing and panel
    * switch.
    */
   private Text _default_ui_output;

   private Text _comment_field;

   private BaseTestResultInput _input;

   protected LoadtestResult _test_result;



   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      _input = (BaseTestResultInput)input;
   }

   protected void fillUserPanel(Composite parent)
   {
      parent.setLayout(new FillLayout());
      SashForm sashform = new SashForm(parent, SWT.VERTICAL);

      _default_ui_output = new Text(sashform, SWT.MULTI);
      _default_ui_output.setEditable(false);

      _comment_field = new Text(sashform, SWT.MULTI);
      _comment_field.addModifyListener(this);
   }

   public void repositoryAvailable(Repository repository)
   {
      super.repositoryAvailable(repository);
      // Runs after the base call, so the repository listener and modifiable state are already in
      // place when the result is looked up.
      LoadtestResult ltr = repository.getTestResult(_input.getTestResultName());
      if (ltr != null)
      {
         _test_result = ltr;
         EmbeddedDashboardContext.getInstance().setLoadtestResult(repository, ltr);
         testresultsAvailable(ltr);
      }
      else
      {
         String msg = TextFactory.getText("BaseTestResultsEditor.message.not_found",
               new Object[]{_input.getTestResultName(), repository.getFilePath()});
         showErrorMessage(msg);
      }
   }

   public void testresultsAvailable(LoadtestResult lt_results)
   {
      if (_default_ui_output != null)
      {
         // The summary reads _test_result rather than the parameter, so _test_result must be set
         // first, as repositoryAvailable does.
         StringBuffer sb = new StringBuffer();
         sb.append("Test results: ");
         sb.append(_test_result.getName());
         sb.append("\nTestcases:");
         List<LoadProfileEntry> lpes = _test_result.getLoadProfile().getEntries();
         for (LoadProfileEntry lpe : lpes)
         {
            sb.append("\n  ");
            sb.append(lpe.getName());
         }
         sb.append("\nStart time: ");
         sb.append(DateFormat.getDateTimeInstance().format(new Date(_test_result.getStartTime())));
         sb.append("\nDuration = ");
         sb.append(DateUtil.toDurationString(_test_result.getDuration(), 3));
         sb.append("\nErrors = ");
         sb.append(_test_result.getErrors().size());
         _default_ui_output.setText(sb.toString());

         // Restores comments saved earlier; SWT's setText fires modifyText, which writes the same
         // text back into the property.
         String comments = _input.getProperties().getString("comments");
         if (comments != null)
         {
            _comment_field.setText(comments);
         }
         // Show our contents panel
         showContentPanel();
      }
   }

   public void dispose()
   {
      super.dispose();
      _test_result = null;
   }

   public void testResultsClosed()
   {
      getSite().getPage().closeEditor(this, false);
   }

   public LoadtestResult getTestResult()
   {
      return _test_result;
   }

   public void updateInput()
   {
      IEditorInput ei = getEditorInput();
      BaseTestResultInput ltei = (BaseTestResultInput)ei;
      // Only valid once a result has been loaded, since the name is taken from _test_result before
      // the base updateInput runs.
      ltei.setTestResultName(_test_result.getName());
      super.updateInput();
   }


   // *****************************************************
   // * ModifyListener methods *
   // *****************************************************
   public void modifyText(ModifyEvent modify_event)
   {
      _input.getProperties().setString("comments", _comment_field.getText());
   }



   // **********************************************
   // * RepositoryListener methods *
   // **********************************************
   public void itemRemoved(Repository repository, Object item)
   {
      if (item instanceof LoadtestResult)
      {
         // Compares by identity, so only the same object held in _test_result triggers the close.
         if (item == _test_result)
         {
            Display display = getSite().getShell().getDisplay();
            Runnable exec = new ResultsClosedRunner(this);
            display.asyncExec(exec);
         }
      }
   }
}
