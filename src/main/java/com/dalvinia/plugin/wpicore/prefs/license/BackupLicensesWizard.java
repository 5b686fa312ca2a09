/*
 * A one-page wizard that lets the user choose a file and packs the source file of every installed
 * privilege set into one zip archive. addPages builds the file selection page with a suggested
 * name in the user's home directory. performFinish passes an anonymous operation to that page's
 * runFileOperation and reports success only when a file, not null, comes back.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.wizard.Wizard;

class BackupLicensesWizard extends Wizard {
  BackupLicensesWizard() {
    setNeedsProgressMonitor(true);
  }

  @Override public void addPages() {
    _selection_page = new FileSelectionPage("SelectBackup",null);
    _selection_page.configureText("BackupLicensesWizard.select_backup",null,null,null,null);
    _selection_page.suggestFileNameInUserHome(TextFactory.getText("BackupLicensesWizard.select_backup.suggested_file"));
    addPage(_selection_page);
    setWindowTitle(_selection_page.getTitle());
  }

  @Override public boolean performFinish() {
    return _selection_page.runFileOperation(
        new FileProcessingOperation() {
          @Override public File process(String name) throws IOException {
            // The dot test runs on the whole path, so a dot in a directory name also stops the
            // suffix: "/home/a.b/backup" is kept as given, while "/home/ab/backup" becomes
            // "/home/ab/backup.zip".
            if (name.lastIndexOf('.')<0) name += ".zip";
            File zip_file = new File(name);
            ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip_file),8*1024));
            // Level 2 on the Deflater scale of 0 to 9 favours speed over size.
            zout.setLevel(2);
            zout.setComment(TextFactory.getText("BackupLicensesWizard.zip_comment",new Object[]{new Date()}));
            PrivilegeManager pm = PrivilegeManager.getInstance();
            byte[] buffer = new byte[2*1024];
            // Each entry is named only by its file's base name, so two sets whose source files
            // share a name in different directories make putNextEntry throw a ZipException, and
            // the backup fails.
            for (int s = 0; s<pm.getNumberPrivilegeSets(); s++) {
              PrivilegeSet ps = pm.getPrivilegeSet(s);
              File f = ps.getSource().getFile();
              ZipEntry ze = new ZipEntry(f.getName());
              zout.putNextEntry(ze);
              InputStream in = new FileInputStream(f);
              int l;
              // read returns -1 only at end of stream, so a read of zero bytes keeps the loop
              // going.
              while ((l = in.read(buffer))>=0)
                zout.write(buffer,0,l);
              in.close();
              zout.closeEntry();
            }
            // Closing the stream writes the central directory and the comment, and without it the
            // archive cannot be read.
            zout.close();
            return zip_file;
          }

          @Override public String getTaskName() {
            return TextFactory.getText("BackupLicensesWizard.backup_task_name");
          }

          // Cancellation gets its own message, and any other exception has its localized message
          // put into the failure text.
          @Override public String getErrorMessage(Exception e) {
            if (e instanceof InterruptedException)
              return TextFactory.getText("BackupLicensesWizard.error_backup_task_cancelled");
            else
              return TextFactory.getText("BackupLicensesWizard.error_backup_task_failed",new Object[]{e.getLocalizedMessage()});
          }
        }) != null;
  }

  /**
   * This is assigned in addPages, which must run before performFinish uses it.
   */
  private FileSelectionPage _selection_page;
}
