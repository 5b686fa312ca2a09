package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

/**
 * Performs a backup of a single license, and presents status messages.
 */
class BackupSingleLicenseOperation implements FileProcessingOperation {
  /**
   * Creates the operation.
   * @param l License to back up
   */
  BackupSingleLicenseOperation(PrivilegeSet l) {
    _license = l;
  }

  @Override public File process(String name) throws Exception {
    // ".license" is appended only when the name contains no dot.
    if (name.lastIndexOf('.')<0) name += ".license";
    File output = new File(name);
    export(output);
    return output;
  }

  /**
   * Backup the current license.
   * Resolves a file to copy via {@code SerializableFile}, then copies that file to {@code destination}
   * @param destination The file to fill with serialized license.
   * @throws IOException if the temporary file cannot be retrieved or copied
   */
  protected void export(File destination) throws IOException {
    // The file returned by SerializableFile is the one copied; any temporary files it made are
    // removed after the copy.
    SerializableFile main_file = new SerializableFile(_license.getSource());
    FileUtilities.copyFile(main_file.getFile(),destination);
    main_file.cleanupTemporaryFiles();
  }

  final protected PrivilegeSet _license; // The license to be backed up

  @Override public String getTaskName() {
    return TextFactory.getText("BackupSingleLicenseOperation.export_task_name");
  }

  @Override public String getErrorMessage(Exception e) {
    // Cancellation has its own message; other failures pass their localized message as the
    // argument.
    if (e instanceof InterruptedException)
      return TextFactory.getText("BackupSingleLicenseOperation.export_cancelled");
    else
      return TextFactory.getText("BackupSingleLicenseOperation.export_error",new Object[]{e.getLocalizedMessage()});
  }
}
