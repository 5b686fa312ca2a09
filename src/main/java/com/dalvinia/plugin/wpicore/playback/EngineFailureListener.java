package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.swt.async.MessageDialogUpdate;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Shell;

/**
 * This class listens to the loadtest controller for completion
 * and to the EngineConfigurationManager for engines being
 * forcibly disabled.  If the loadtest is completed, or if
 * any engine is disabled, we remove ourselves from the
 * listener lists.
 */
public class EngineFailureListener implements iProcessListener, EngineActivationListener {

    /** Cannot initialize to null and still be useful. */
    private final Shell _shell;

    /** This is private, use prepareListener instead */
    private EngineFailureListener(Shell shell) {
        // A null shell fails the JFace assertion at construction.
        Assert.isNotNull(shell);
        _shell = shell;
    }

    /**
     * Prepare the engine failure listeners.
     * @param shell : Active shell
     */
    public static void prepareListener(Shell shell) {
        // The listener is registered with both sources and holds no other reference, so it stays
        // active until destroy removes it from both.
        EngineFailureListener l = new EngineFailureListener(shell);
        LoadtestController.getInstance().addListener(l);
        EngineConfigurationManager.INSTANCE.addListener(l);
    }

    /**
     * Called on any of our completion conditions, all of which
     * should remove this from the listeners
     */
    private void destroy() {
        // Both subscriptions are removed together, so either ending condition stops all
        // notifications.
        LoadtestController.getInstance().removeListener(this);
        EngineConfigurationManager.INSTANCE.removeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see com.aldelix.process.iProcessListener#update(com.aldelix.process.ProcessEvent)
     */
    public void update(ProcessEvent event) {
        // Only a progress event at exactly 100 percent ends listening; every other type or value
        // is ignored.
        if(event.getType() == 2 // progress
            && event.getPercentFinished() == 100)
            destroy();
    }

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineActivationStateChanged
     * (com.aldelix.trainer.controller.engines.EngineConfiguration)
     */
    public void engineActivationStateChanged(EngineConfiguration config) {}

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineAutoActivationFailed(com.aldelix.trainer.controller.engines.
     * EngineConfiguration, java.lang.Exception)
     */
    public void engineAutoActivationFailed(EngineConfiguration config, Exception exception) {}

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineConfigurationAdded(com.aldelix.trainer.controller.engines.EngineConfiguration)
     */
    public void engineConfigurationAdded(EngineConfiguration config) {}

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineConfigurationRemoved(com.aldelix.trainer.controller.engines.EngineConfiguration)
     */
    public void engineConfigurationRemoved(EngineConfiguration config) {}

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineConfigurationStateChanged(com.aldelix.trainer.controller.engines.
     * CloudEngineConfiguration)
     */
    public void engineConfigurationStateChanged(CloudEngineConfiguration config) {}

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineConfigurationStateChangeFailed
     * (com.aldelix.trainer.controller.engines.CloudEngineConfiguration,
     * java.lang.Exception)
     */
    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception exception) {}

    /*
     * (non-Javadoc)
     * @see com.aldelix.trainer.controller.engines.EngineActivationListener#
     * engineForcablyDisabled(com.aldelix.trainer.controller.engines.
     * EngineConfiguration, java.lang.Exception)
     */
    public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definitions, Exception exception) {
        // The listener is removed after the first forced disable, so later disabled engines
        // produce no further dialog from this instance.
        MessageDialogUpdate.openError(_shell, com.aldelix.util.TextFactory.getText("EngineFailure.engine_failure_title"),
                com.aldelix.util.TextFactory.getText("EngineFailure.engine_failure"));
        destroy();
    }

}
