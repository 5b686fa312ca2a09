package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.privilege.LicenseException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Wizard to guide the automatic or manual process of activation, including saving the required files.
 */
public class LicenseActivationWizard extends Wizard {
  public LicenseActivationWizard(LicenseActivationJob job) {
    _job = job;
    _toolkit_creator = new FormToolkitCreator(this);
    // The title key is resolved under the job's prefix, so each job type supplies its own title.
    setWindowTitle(_job.getText(LicenseActivationJob.KEY_WIZARD_TITLE));
    setNeedsProgressMonitor(true);
  }

  @Override public void addPages() {
    // Option 0 is automatic and option 1 manual; getNextPage relies on this order.
    _type_page = new ToggleWizardPage("ActivationTypeSelection",null,_job.getAutomaticOptionKeySuffix(),".button_manual");
    _type_page.configureText(_job.getTextKeyPrefix()+"wizard_intro",null,new Object[]{_job._license.getSerial()},null,null);
    addPage(_type_page);

    _auto_activate_page = new PlainTextWizardPage("ActivationJobProgress",null);
    prepareAutoProgressText();
    addPage(_auto_activate_page);
    // The export page is added unless the job answers FALSE; both null (optional) and TRUE
    // (required) add it.
    if (!Boolean.FALSE.equals(_job.exportAfterAutosubmit())) {
      _auto_export_page = new FileSelectionPage("ExportLicense",null);
      _auto_export_page.configureText(_job.getTextKeyPrefix()+"auto_export",null,null,null,null);
      _auto_export_page.suggestFileNameInUserHome(lookupSuggestedFileName("auto_export"));
      addPage(_auto_export_page);
    }

    // Always added last, so the linear sequence in getNextPage never runs past the instructions
    // page.
    _manual_exported_page = new PlainTextWizardPage("ManualExportInstructions",_toolkit_creator);
    _manual_exported_page.setExpandWizardTextURLs(true);
    _manual_exported_page.setParseWizardTextTags(true);
    if (_job instanceof ActivationJobWithManualExport) {
      _manual_selection_page = new FileSelectionPage("ManualActivationExport",null);
      _manual_selection_page.configureText(_job.getTextKeyPrefix()+"manual_export",null,null,null,null);
      _manual_selection_page.suggestFileNameInUserHome(lookupSuggestedFileName("manual_export"));
      addPage(_manual_selection_page);
    }
    else configureManualExportInstructions(null);
    addPage(_manual_exported_page);
  }

  /**
   * Looks up the suggested file name for either an automatically or manually exported license.
   * @param type Either {@code auto_export} or {@code manual_export}
   */
  private String lookupSuggestedFileName(String type) {
    return _job.getText(type+".suggested_file",_job._license.getSerial());
  }

  @Override public boolean performFinish() {
    _successful = true;
    // The export runs only when finishing from the export page; finishing from the progress page
    // when export is optional skips it.
    if (getContainer().getCurrentPage()==_auto_export_page) {
      _successful &= _auto_export_page.runFileOperation(_job.createExportLicenseOperation())!=null;
    }
    // If using manual interface, the file was saved in the flip to the page with the instructions.
    return _successful;
  }

  @Override public boolean performCancel() {
    _successful = false;
    // The job can veto cancellation; super.performCancel runs only when the job agrees.
    return _job.requestCancel(this)&&super.performCancel();
  }

  /**
   * Finish is only possible on the pages that can be the last to be shown.
   */
  @Override public boolean canFinish() {
    IWizardPage cp = getContainer().getCurrentPage();
    // Finish is allowed on the instructions page, on the export page, or on the progress page when
    // export is not required (null or FALSE), and in every case only once that page is complete.
    return (cp==_manual_exported_page ||
        cp==_auto_export_page&&_auto_export_page!=null ||
        cp==_auto_activate_page&&!Boolean.TRUE.equals(_job.exportAfterAutosubmit()))&&
        cp.isPageComplete();
  }

  /**
   * Discriminates between automatic and manual actions when leaving the type selection page.
   * All other pages are done in a linear sequence.
   * @param current_page The page to get the next step after
   */
  @Override public IWizardPage getNextPage(IWizardPage current_page) {
    // Any option other than 0 or 1 leaves no next page, which keeps Next disabled.
    if (current_page == _type_page) {
      switch (_type_page.getSelectedToggleOption()) {
      case 0:
        return _auto_activate_page;
      case 1:
        PlainTextWizardPage next_page = _manual_selection_page;
        if (next_page == null)
          next_page = _manual_exported_page;
        return next_page;
      default:
        return null;
      }
    }
    else {
      // The automatic path ends at the export page, or at the progress page when there is no
      // export page. Without this stop, the default ordering would go on from there into the
      // manual pages, since all pages share one list.
      PlainTextWizardPage next_page = _auto_export_page;
      if (next_page == null)
        next_page = _auto_activate_page;
      if (current_page!=next_page && current_page!=_manual_exported_page)
        return super.getNextPage(current_page);
    }
    return null;
  }

  @Override public void dispose() {
    _toolkit_creator.dispose(this);
    super.dispose();
  }

  void prepareAutoProgressText() {
    // Kept incomplete until the runner succeeds, so Next and Finish stay disabled during and after
    // a failed attempt.
    _auto_activate_page.setPageComplete(false);
    _auto_activate_page.configureText(_job.getTextKeyPrefix()+"auto_activate_progress",null,null,
        new Object[]{_job._license.getSerial()},null);
  }

  /**
   * Watches for the transition to the progress page, then runs a modal blocking progress monitor to perform the automatic activation.
   */
  class AutoActivationRunner implements Runnable,IRunnableWithProgress,IPageChangedListener {
    /**
     * Every arrival at the progress page resets its text and starts the job again until a run
     * succeeds.
     */
    @Override public void pageChanged(PageChangedEvent event) {
      if (event.getSelectedPage() == _auto_activate_page) {
        prepareAutoProgressText();
        ((IShellProvider)event.getPageChangeProvider()).getShell().getDisplay().asyncExec(this);
      }
    }

    @Override public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
      // The job reports no steps, so the monitor shows indeterminate progress.
      monitor.beginTask(_job.getText(LicenseActivationJob.KEY_PROGRESS_TASK),IProgressMonitor.UNKNOWN);
      try {
         _job.autoSubmit();
      }
      catch (LicenseException e) {
        // run(IProgressMonitor) may only throw these two types; the license exception is unwrapped
        // again in run().
        throw new InvocationTargetException(e);
      }
      monitor.done();
    }

    @Override public void run() {
      Exception reason = null;
      try {
        // The job runs on a forked thread and cannot be cancelled by the user.
        getContainer().run(true,false,this);
        // Reached only when the job completed without throwing.
        _auto_activate_page.setPageComplete(true);
      }
      catch (InvocationTargetException ite) {
        Throwable cause = ite.getCause();
        // A license exception reports its own message; any other cause reports the wrapper's
        // message.
        if (cause instanceof LicenseException) reason = (LicenseException)cause;
        else reason = ite;
      }
      catch (InterruptedException ire) {
        reason = ire;
      }
      String key;
      if (reason==null) {
        key = "auto_activate_success";
        // After success the page cannot go back, and the listener is removed so the job never runs
        // twice. After a failure the listener stays, so leaving and re-entering the page retries.
        _auto_activate_page.allowFlipToPreviousPage(false); // Can't go "back" past this point
        getContainer().updateButtons(); // Submitting the status text changes the button bar
        ((IPageChangeProvider)getContainer()).removePageChangedListener(this); // Don't need status flip notification anymore
      }
      else key = "auto_activate_failed";
      Object[] exception_message = null;
      if (reason!=null) exception_message = new Object[]{reason.getLocalizedMessage()};
      // The failure text receives the exception message as an argument; on success it is null.
      _auto_activate_page.configureText(_job.getTextKeyPrefix()+key,null,null,new Object[]{_job._license.getSerial()},exception_message);
    }
  }

  /**
   * Adds the automatic activation runner to the container and, for manual export jobs,
   * an {@link IPageChangingListener} that saves the request when flipping from the manual selection page to the instruction page.
   */
  @Override public void setContainer(IWizardContainer container) {
    super.setContainer(container);
    // Automatic activation starts only in containers that report page changes.
    if (container instanceof IPageChangeProvider) {
      ((IPageChangeProvider)container).addPageChangedListener(new AutoActivationRunner());
    }
    // The save-on-flip listener is installed only for manual export jobs shown in a WizardDialog.
    if (_job instanceof ActivationJobWithManualExport)
      if (container instanceof WizardDialog) {
        ((WizardDialog)container).addPageChangingListener(new IPageChangingListener() {
            @Override public void handlePageChanging(PageChangingEvent e) {
              if (e.getTargetPage()==_manual_exported_page) {// The manual selection page, completed, is being superseded
                File target = _manual_selection_page.runFileOperation(((ActivationJobWithManualExport)_job).createManualExportOperation());
                boolean done = target != null;
                if (done)
                  configureManualExportInstructions(new Object[]{target.getAbsolutePath()}); // Displays the file name
                // On failure the selection page is marked incomplete and the flip is vetoed, so
                // the user stays to pick another file.
                _manual_selection_page.setPageComplete(done);
                _manual_exported_page.allowFlipToPreviousPage(false); // Once the instructions are shown, can't go "back" to choose file again.
                e.doit &= done; // Cancel the flip if the job failed
              }
            }
          });
      }
  }

  /**
   * Configures labels and instructions for the final download request page.
   * @param args An optional array of objects representing arguments to the instructions, such as the name of the request bundle file
   */
  void configureManualExportInstructions(Object[] args) {
    _manual_exported_page.setTitle(_job.getText("manual_export_instructions.title"));
    _manual_exported_page.setDescription(_job.getText("manual_export_instructions.description"));
    _manual_exported_page.setMessage(_job.getText("manual_export_instructions.message"));
    _manual_exported_page.setWizardText(_job.getText(_job.getManualExportInstructionsKey(),args));
    // The height hint is read from the text bundle; a value that is not an integer is logged and
    // no height is suggested.
    String hint = _job.getText("manual_export_instructions.wiz_text_height");
    try {
      _manual_exported_page.suggestTextHeight(Integer.parseInt(hint));
    }
    catch (NumberFormatException nfe) {
      Debug.log.out("Height suggestion for page "+_manual_exported_page.getName()+" invalid: "+hint);
    }
  }

  private ToggleWizardPage _type_page = null;
  PlainTextWizardPage _auto_activate_page = null;
  PlainTextWizardPage _manual_exported_page = null;
  FileSelectionPage _auto_export_page = null;
  FileSelectionPage _manual_selection_page = null;

  final private FormToolkitCreator _toolkit_creator;

  public final LicenseActivationJob _job;
  /**
   * Set true by performFinish and false by performCancel.
   */
  public boolean _successful = false;
}
