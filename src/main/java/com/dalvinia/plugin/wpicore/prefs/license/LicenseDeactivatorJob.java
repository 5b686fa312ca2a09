/*
 * Deactivates a license and then requires the user to export the deactivated set. autoSubmit
 * stores the result of LicenseActivator.deactivate in _deactivated. createExportLicenseOperation
 * later hands that set to a MoveLicenseOperation, and requestCancel checks it to warn the user
 * before a cancel once deactivation has happened.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Deactivates a license, either automatically or through a manual request.
 * The deactivated license is then moved to a file chosen by the user.
 */
class LicenseDeactivatorJob extends ActivationJobWithManualExport {
  public LicenseDeactivatorJob(PrivilegeSet ps) {
    super(ps);
  }

  /**
   * Calls {@link LicenseActivator#deactivate(PrivilegeSet)} and assigns {@link #_deactivated}.
   */
  @Override public boolean requestCancel(LicenseActivationWizard w) {
    boolean can_cancel;
    // Until autoSubmit succeeds nothing has been deactivated, so cancelling loses nothing.
    if (_deactivated == null) can_cancel = true;
    else {
      // Button 0, the save choice, is the default, and the cancel goes ahead only when the dialog
      // returns anything other than 0.
      can_cancel = new MessageDialog(w.getContainer().getShell(),TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_title"),null,
            TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_message"),MessageDialog.WARNING,
            new String[]{TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_button_save"),
              TextFactory.getText("LicenseDeactivatorJob.warning_deactivation_button_nosave")},0).open()!=0;
    }
    return can_cancel;
  }

  @Override public void autoSubmit() throws ActivationException {
    _deactivated = LicenseActivator.deactivate(_license);
  }

  @Override public Boolean exportAfterAutosubmit() {
    // TRUE stops the wizard from finishing on the progress page, so the user must pass through the
    // export page.
    return Boolean.TRUE;
  }

  @Override public FileProcessingOperation createExportLicenseOperation() {
    return new MoveLicenseOperation(_deactivated);
  }

  /**
   * This stays null until a call to autoSubmit succeeds.
   */
  PrivilegeSet _deactivated = null;
}
