package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeSet;

/**
 * Defines the specific parts of a license activation wizard process that must be customized.
 * For processes that support manual activation and deactivation, subclasses should extend {@link ActivationJobWithManualExport}
 */
abstract class LicenseActivationJob {
  /**
   * The set to be manipulated by this job.
   */
  final PrivilegeSet _license;

  /**
   * Create the activation or deactivation process.
   * @param ps The license to manipulate during the process.
   */
  public LicenseActivationJob(PrivilegeSet ps) {
    // Fails at construction so every subclass and the wizard can use _license without null checks.
    if (ps==null) throw new NullPointerException();
    _license = ps;
  }

  /**
   * Performs the actions necessary for the job, without human intervention.
   * <p>The subclass implementation stores the result on the instance for later use \u2014 generally,
   * until the export has been performed.</p>
   * @throws LicenseException Pass-through of the privilege exception
   */
  public abstract void autoSubmit() throws LicenseException;

  /**
   * Creates a new operation instance that represents the backup of the given license.
   * @return Backup operation instance.
   */
  public abstract FileProcessingOperation createExportLicenseOperation();

  /**
   * Asks the job whether the wizard should still cancel.
   * @param context The wizard requesting the cancellation
   * @return {@code true} if the wizard should still cancel, {@code false} if it should not.
   */
  public abstract boolean requestCancel(LicenseActivationWizard context);

  /**
   * Asks the job if the user should be offered an export step after the automatic submission.
   * @return {@code true} to require the export step, {@code false} to leave it out,
   * {@code null} to offer it while still allowing the wizard to finish without it
   */
  public abstract Boolean exportAfterAutosubmit();

  /**
   * Gets the key suffix for the label of the automatic option on the automatic/manual option page of the wizard.
   * @return Key suffix for the automatic option
   */
  public String getAutomaticOptionKeySuffix() {
    // The wizard pairs this suffix with ".button_manual" for the second option; both are looked up
    // under the job's key prefix.
    return ".button_automatic";
  }

  /**
   * Gets the key for the wizard text to display when the manual exported page is displayed.
   * The key is appended to {@link #getTextKeyPrefix()} when the text is looked up.
   * @return Key for the text
   */
  public String getManualExportInstructionsKey() {
    // Returned without the prefix; getText adds it, so for LicenseActivatorJob this resolves
    // "LicenseActivatorJob.manual_export_instructions.wiz_text".
    return "manual_export_instructions.wiz_text";
  }

  /**
   * Determines the prefix to indicate messages for this job (and associated wizard).
   * Consists of the classname of the job, followed by a period.
   * @return Text key prefix
   */
  public String getTextKeyPrefix() {
    // Each subclass gets its own keys: "wizard.title" in LicenseDeactivatorJob becomes
    // "LicenseDeactivatorJob.wizard.title". An anonymous subclass has an empty simple name, so its
    // keys would start with ".".
    return getClass().getSimpleName()+'.';
  }

  /**
   * Shorthand for getting text without arguments.
   * @param key The key to append to the prefix
   */
  public String getText(String key) {
    // The cast passes null as the whole argument array rather than as a one-element array holding
    // null.
    return getText(key,(Object[])null);
  }

  /**
   * Shorthand for getting text, optionally passing arguments to properly format the text.
   * Both forms call {@link #getTextKeyPrefix()} to correct the key.
   * @param key The key to append to the prefix
   * @param args Optional array of objects to resolve arguments.
   */
  public String getText(String key,Object... args) {
    return TextFactory.getText(getTextKeyPrefix()+key,args);
  }

  /**
   * The title of the wizard.
   */
  static public final String KEY_WIZARD_TITLE = "wizard.title";
  /**
   * The progress monitor task label.
   */
  static public final String KEY_PROGRESS_TASK = "autoprogress.task";
}
