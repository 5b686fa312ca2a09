package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.IPrivilegeManager;
import com.dalvinia.privilege.IdentifierLookupException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

/**
 * Intermediate logic for operations that support manual export of a license set.
 */
abstract class ActivationJobWithManualExport extends LicenseActivationJob {
  /**
   * Load the given license.
   * @param ps The license to manipulate during the process.
   */
  public ActivationJobWithManualExport(PrivilegeSet ps) {
    super(ps);
  }

  /**
   * Builds a manual request into the given file, then destroys the privilege set
   * identified by the serial number string of {@link #_license}.
   */
  protected void saveManualRequest(File to) throws IdentifierLookupException, IOException {
    // The bundle is built and saved before the set is destroyed, so if building or saving throws,
    // the privilege set is left in place.
    IPrivilegeManager apm = PrivilegeManager.getInstance();
    apm.createActivationBundle(_license.getSerial()).save(to);
    apm.destroyPrivilegeSet(_license.getSerial());
  }

  /**
   * Creates a new operation instance that builds a manual request to a named file.
   * Uses {@link #saveManualRequest(File)} to save the operation as the user directed.
   */
  public FileProcessingOperation createManualExportOperation() {
    return new FileProcessingOperation() {
      @Override public File process(String name) throws Exception {
        // ".bundle" is appended only when the file name has no dot; "request" becomes
        // "request.bundle", while "request.txt" is kept as given.
        if (new File(name).getName().lastIndexOf('.') < 0) name += ".bundle";
        File out = new File(name);
        saveManualRequest(out);
        return out;
      }

      @Override public String getTaskName() {
        return getText("manual_export.task");
      }

      // Cancellation gets its own message; any other failure passes its localized message as the
      // text argument.
      @Override public String getErrorMessage(Exception e) {
        if (e instanceof InterruptedException)
          return getText("manual_export.task_cancelled");
        else
          return getText("manual_export.task_failed", e.getLocalizedMessage());
      }
    };
  }
}
