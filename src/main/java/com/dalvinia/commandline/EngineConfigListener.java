/*
 * Reports EngineActivationListener callbacks as one-line messages on standard error. The three
 * failure callbacks also pass the message and the full exception to Debug.log, so the exception is
 * logged while the console gets a single line. Each callback stands alone and keeps no state.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

class EngineConfigListener implements EngineActivationListener {
    public void engineConfigurationAdded(EngineConfiguration configuration) {
        System.err.println("Added engine configuration: "
                + configuration.getEngineName() + ".");
    }

    public void engineActivationStateChanged(EngineConfiguration configuration) {
        // An enabled local engine gets a short fixed message. A disabled local engine, or any
        // other engine, falls through to the generic line with name, status and version.
        if(configuration instanceof LocalEngineConfiguration
                && configuration.isEnabled())
            System.err.println("Using local load engine.");
        else
            System.err.println("Engine " + configuration.getEngineName()
                    + " is now " + configuration.getStatusDescription()
                    + ". (" + configuration.getVersion() + ")");
    }

    public void engineForcablyDisabled(
            EngineConfiguration configuration,
            EngineMetricSetDefinition definition, Exception exception) {
        // Only the exception message reaches the console, printed as "null" when the exception has
        // none. The exception itself must be non-null, since getMessage is called on it.
        System.err.println("Engine "
                + configuration.getEngineName() + " was forcably disabled ("
                + exception.getMessage() + ").");
        Debug.log.out("Engine " + configuration.getEngineName()
                + " was forcably disabled.", exception);
    }

    public void engineConfigurationRemoved(EngineConfiguration configuration) {
        System.err.println("Removed engine configuration: "
                + configuration.getEngineName() + ".");
    }

    public void engineAutoActivationFailed(EngineConfiguration configuration,
            Exception exception) {
        // Same split as engineForcablyDisabled: the console gets the message, and Debug.log gets
        // the exception.
        System.err.println("Automatic activation of engine "
                + configuration.getEngineName() + " failed ("
                + exception.getMessage() + ").");
        Debug.log.out("Automatic activation of engine "
                + configuration.getEngineName() + " failed.", exception);
    }

    public void engineConfigurationStateChanged(
            CloudEngineConfiguration configuration) {
        System.err.println("Cloud engine " + configuration.getEngineName()
                + " is now " + configuration.getStatusDescription() + ".");
    }

    public void engineConfigurationStateChangeFailed(
            CloudEngineConfiguration configuration, Exception exception) {
        // Cloud state-change failures follow the same console and log split.
        System.err.println("Cloud engine "
                + configuration.getEngineName() + " failed ("
                + exception.getMessage() + ").");
        Debug.log.out("Cloud engine "
                + configuration.getEngineName() + " failed.", exception);
    }
}
