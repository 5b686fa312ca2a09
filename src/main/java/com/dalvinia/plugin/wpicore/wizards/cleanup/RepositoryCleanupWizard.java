/*
 * A wizard that optionally backs up a repository and then removes the entries the user picked.
 * addPages builds a backup page, two item pages holding five selectors between them, and a final
 * confirmation page. Three of the entry sets are also given the test case selector. performFinish
 * runs a RepositoryCleanupRunner in the wizard container. When constructed, the runner captures
 * the backup file name and the selected entries; it then saves the backup and removes each entry
 * only if that save succeeded. Finish is enabled only on the last page, and a failure is shown
 * there while the wizard stays open.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.GarbageCollectionResponse;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RepositoryCleanupWizard extends WpiWizard {

  /**
   * The repository must be non-null, but the test case may be null and is passed on to the entry
   * sets. Without a toolkit factory, one bound to this wizard is created, and dispose releases it.
   */
  public RepositoryCleanupWizard(WptRepository r, HTTPTestCase o, FormToolkitCreator toolkit_factory) {

    Assert.isNotNull(r);
    _repo = r;
    _testcase = o;
    if(toolkit_factory == null) {
      toolkit_factory = new FormToolkitCreator(this);
    }
    _toolkit_creator = toolkit_factory;
   
    // The progress monitor is required by the container.run call in performFinish.
    setNeedsProgressMonitor(true);
    
  }

  @Override
  public void addPages() {

    // The backup page comes first, and the runner later reads its file name to decide whether to
    // save.
    _backup_page = new RepositoryBackupPage("BackupPage", null, _repo);
    _backup_page.configureText("RepositoryBackupPage", null, null, null, null);
    addPage(_backup_page);

    final CleanupSelector testcase_selector = new CleanupSelector(new TestcaseCleanupSet(_repo, _testcase));
    // This anonymous subclass attaches the content warning right after the base createControls has
    // built the selector's controls.
    final CleanupSelector content_selector = new CleanupSelector(new ContentCleanupEntrySet(testcase_selector, _repo, _testcase)) {
      @Override
      public void createControls(Composite parent, FormToolkit toolkit) {
        super.createControls(parent, toolkit);
        attachContentCleanupWarning(this);
      }
    };
    final CleanupSelector testresult_selector = new CleanupSelector(new TestResultCleanupEntrySet(_repo));
    final CleanupSelector replay_selector = new CleanupSelector(new ReplayCleanupEntrySet(testcase_selector, _repo, _testcase));
    // The first page shows test cases, content and load test results, and the second shows replays
    // and data sets.
    final CleanupSelector[] selectors_1 = new CleanupSelector[]    { testcase_selector,      content_selector,           testresult_selector   };
    final CleanupSelector[] selectors_2 = new CleanupSelector[] {   replay_selector,
                                                                    new CleanupSelector(new DataSetCleanupEntrySet(testcase_selector, _repo))};
    
    _cleanup_page_1 = new RepositoryCleanupItemsPage(_repo, _testcase, _toolkit_creator, selectors_1);
    _cleanup_page_2 = new RepositoryCleanupItemsPage(_repo, _testcase, _toolkit_creator, selectors_2);
    addPage(_cleanup_page_1);
    addPage(_cleanup_page_2);

    _last_page = new PlainTextWizardPage("RepositoryStartCleanupPage", _toolkit_creator);
    // The repository's file path is passed as the single message argument of the final page's
    // text.
    _last_page.configureText("RepositoryStartCleanupPage", null, null, new Object[] {_repo.getFilePath()}, null);
    addPage(_last_page);

  }

  /**
   * Asks for confirmation the first time content entries are selected;
   * cancelling clears the selection.
   */
  private static void attachContentCleanupWarning(
      final CleanupSelector content_selector) {
    content_selector.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {

        // The event source is treated as an SWT List, and an event that leaves nothing selected
        // returns without a warning.
        List l = (List) e.widget;
        if (l.getSelectionCount() <= 0) return;
        
        // MessageDialog.CANCEL is the index of the Cancel label here, so Cancel is the preselected
        // button.
        MessageDialog warning_dlg = new MessageDialog(l.getShell(),
            TextFactory.getText("RepositoryCleanupItemsPage.content_warning_title"), 
            null,
            TextFactory.getText("RepositoryCleanupItemsPage.content_warning_message"), 
            MessageDialog.WARNING,
            new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 
            MessageDialog.CANCEL);
        // open returns the index of the pressed button; pressing Cancel resets the selector, and
        // confirming removes this listener so the warning is not shown again for that list.
        if (warning_dlg.open() == MessageDialog.CANCEL) {
          content_selector.reset();
        } else {
          l.removeSelectionListener(this);
        }
      }
    });
  }
  
  @Override
  public boolean performFinish() {

    // The running message is shown before the blocking run starts.
    _last_page.setMessage(TextFactory.getText("RepositoryCleanupWizard.running"), IMessageProvider.INFORMATION);

        String error = null;
        try {
          // The runner is built here on the calling thread, so the page selections and backup file
          // name are read before the work is forked.
          RepositoryCleanupRunner runner = new RepositoryCleanupRunner();
          // fork=true runs the runner off the UI thread, and cancelable=true allows cancelling;
          // the call returns when the runner finishes.
          getContainer().run(true, true, runner);
          // A backup failure leaves a message here, and a successful run leaves null.
          error = runner.getErrorMessage();
        }
        catch (InterruptedException e) {
          Debug.log.out("RepositoryCleanupWizard.performFinish()", e);
          // Both exception types are logged and turned into the same localized failure text
          // carrying the exception message.
          error = TextFactory.getText("RepositoryCleanupWizard.failed", new Object[] {e.getMessage()});
        } catch (InvocationTargetException e) {
          Debug.log.out("RepositoryCleanupWizard.performFinish()", e);
          error = TextFactory.getText("RepositoryCleanupWizard.failed", new Object[] {e.getMessage()});
        }
        
        if (error != null) {
          _last_page.setErrorMessage(error);
          // Returning false keeps the wizard open with the error shown on the last page.
          return (false);
        }

        // The shared GarbageCollectionResponse instance is notified when the wizard's shell is
        // disposed after a successful finish.
        getContainer().getShell().addDisposeListener(GarbageCollectionResponse.INSTANCE);
 
        return (true);
    
  }

  private class RepositoryCleanupRunner implements IRunnableWithProgress {

    /**
     * Detail dialogs shown during the save are parented by the container itself when it is a shell
     * provider, otherwise by its current shell.
     */
    RepositoryCleanupRunner() {
      final IWizardContainer container = getContainer();
      IShellProvider sheller;
      if (container instanceof IShellProvider) {
        sheller = (IShellProvider) container;
      } else {
        sheller = new SameShellProvider(container.getShell());
      }
      _detail_dialog_sheller = sheller;
      _entries = new ArrayList<CleanupEntry>();
      _entries.addAll(_cleanup_page_1.getSelectedEntries());
      _entries.addAll(_cleanup_page_2.getSelectedEntries());
    }
    
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      
      // The total is UNKNOWN, so the worked(1) ticks only show activity.
      monitor.beginTask(TextFactory.getText("RepositoryCleanupWizard.task"), IProgressMonitor.UNKNOWN);
      
      // A failed backup skips the cleanup entirely, so nothing is removed after a requested backup
      // could not be saved.
      if (performBackup(monitor)) {
        performCleanup(monitor);
      }
      
      monitor.done();
      
    }

    /** 
     * @return true if no backup was requested or the backup was saved
     */
    private boolean performBackup(IProgressMonitor monitor) throws InterruptedException {
      
      if (_backup_filename == null) return (true);
      
        monitor.subTask(TextFactory.getText("RepositoryCleanupWizard.saving"));
        RepositorySaveOperation rso = new WptRepositorySaveOperation(_repo, new File(_backup_filename), null, null);
        // saveAndCatchSerious returns a DetailedError on failure or null on success, and the
        // error's description becomes the message performFinish reports.
        DetailedError error= CoreRepoSaveManager.saveAndCatchSerious(_detail_dialog_sheller, rso);
        if (error != null) {
          _error_message = error.getDescription();
        } else {
          monitor.worked(1);
        }
        return (error == null);
    }

    /* will NOT rollback on exception!
     */
    private void performCleanup(IProgressMonitor monitor){
        monitor.subTask(TextFactory.getText("RepositoryCleanupWizard.cleaning"));
        // Entries are removed in page order, first page then second, and within each page in
        // selector order.
        for (CleanupEntry e : _entries) {
          e.remove();
        }
        monitor.worked(1);
      
    }
    
    public String getErrorMessage() { return (_error_message); }

    /**
     * Field initializers run before the constructor body, so the file name is read when the runner
     * is created, not when run executes.
     */
    private final String                    _backup_filename = _backup_page.getFileName();
    private final java.util.List<CleanupEntry> _entries;
    private final IShellProvider  _detail_dialog_sheller;
    /**
     * The message is written on the runner's thread and read by performFinish on the calling
     * thread.
     */
    private volatile String                _error_message = null;

  }
  
  @Override
  public boolean canFinish() {
    // Finish is enabled only while the confirmation page is showing.
    return (getContainer().getCurrentPage() == _last_page);
  }

  public void dispose() {
    if(_toolkit_creator != null) {
      // The toolkit is released for this wizard before the superclass disposes its pages.
      _toolkit_creator.dispose(this);
    }
    super.dispose();
  }

  final WptRepository             _repo;
  private final HTTPTestCase               _testcase;
  private final FormToolkitCreator _toolkit_creator;
  RepositoryBackupPage             _backup_page;
  private PlainTextWizardPage             _last_page;
  RepositoryCleanupItemsPage       _cleanup_page_1;
  RepositoryCleanupItemsPage       _cleanup_page_2;
  
}
