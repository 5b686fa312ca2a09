/*
 * Yes/no dialog asking whether to terminate active cloud engine instances. Its settings key, one
 * of the two constants, picks the description text: one for the end of a test and one for
 * shutdown. On yes it asks the engine configuration manager's cloud engine manager to terminate
 * the active instances, and each failed termination opens an error dialog naming that instance.
 * Both answers are logged with the settings key, and cancel then defers to the base class.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineStateManager;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public class TerminateCloudEnginesDialog extends RememberChoiceDialog {
  /**
   * These constants serve as the settings keys that remember the choice and as the switch for the
   * description text.
   */
  public static final String AT_TEST_END = "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_TEST_END";
  public static final String AT_SHUTDOWN = "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_SHUTDOWN";

  public TerminateCloudEnginesDialog(Shell shell, String settings_key) {
    super(shell, settings_key);
  }

  //- RememberChoiceDialog overrides

  @Override
  protected void performOkAction() {
    CloudAccounts.log.out("User accepted cloud engine termination : " + getSettingsKey());
    EngineConfigurationManager configs = EngineConfigurationManager.INSTANCE;
    CloudEngineStateManager manager = configs.getCloudEngineManager();
    // The anonymous listener runs the base failure handling first and then shows the error dialog
    // for that instance.
    manager.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener() {
      @Override
      protected void instanceTerminationFailed(final CloudAccountConfiguration instance, final Exception ex) {
        super.instanceTerminationFailed(instance, ex);
        // Wraps the exception in an error status so the error dialog can show it as details.
        Status status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", null, ex);
        ErrorDialog.openError(TerminateCloudEnginesDialog.this.getShell(), null,
            TextFactory.getText("WpiCore.shutdowncloudengines.failure", new Object[] {instance}), status);
      }
    });
  }

  @Override
  protected void performCancelAction() {
    CloudAccounts.log.out("User cancelled cloud engine termination : " + getSettingsKey());
    super.performCancelAction();
  }

  @Override
  protected boolean isYesNo() {
    return true;
  }

  @Override
  protected String getDialogDescription() {
    // Any key other than AT_TEST_END, including AT_SHUTDOWN, gets the shutdown description.
    if (getSettingsKey().equals(AT_TEST_END))
      return TextFactory.getText("TerminateCloudEnginesDialog.description.at_end");
    return TextFactory.getText("TerminateCloudEnginesDialog.description.at_shutdown");
  }

  @Override
  protected int getDefaultMessageType() {
    return 1;
  }

}
