package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.PrivilegeSet;

/**
 * Activates a license, either automatically or through a manual request.
 */
class LicenseActivatorJob extends ActivationJobWithManualExport {

  public LicenseActivatorJob(PrivilegeSet ps) {
    super(ps);
  }

  /**
   * Calls {@link LicenseActivator#activate(PrivilegeSet)} and assigns {@link #_activated}.
   */
  @Override public void autoSubmit() throws ActivationException {
    // The activated set is kept for the optional export after the automatic submission.
    _activated = LicenseActivator.activate(_license);
  }

  /**
   * Returns {@code true} as there is no relevant action to reverse.
   */
  @Override public boolean requestCancel(LicenseActivationWizard w) {
    return true;
  }

  @Override public Boolean exportAfterAutosubmit() {
    // null: the export page is offered, but the wizard may finish from the progress page without
    // it.
    return null;
  }

  @Override public FileProcessingOperation createExportLicenseOperation() {
    // Backs up the activated set rather than _license, so autoSubmit must have run before this is
    // called.
    return new BackupSingleLicenseOperation(_activated);
  }

  private PrivilegeSet _activated = null;
}
