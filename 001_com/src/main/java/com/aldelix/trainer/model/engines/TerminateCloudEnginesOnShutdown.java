/*
 * Registers a JVM shutdown hook that asks EngineConfigurationManager's cloud engine manager to
 * terminate all active cloud instances. For each account whose termination fails, it runs the
 * listener's default handling and then prints a localized message to standard error. A static flag
 * lets later calls return without adding a second hook.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineStateManager;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;

/**
 * Class responsible for ensuring that all cloud engines are
 * terminated on Trainer shutdown.
 */
public class TerminateCloudEnginesOnShutdown {

    public static void setupShutdownHook() {

        // Repeated calls return here, so at most one hook is added through this method.
        if (_has_set_hook) {
            return;
        }
        // The runnable runs on its own thread while the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                EngineConfigurationManager.INSTANCE.getCloudEngineManager().terminateActiveCloudInstances(
                        new CloudEngineStateManager.TerminationFailureListener() {
                    @Override
                    protected void instanceTerminationFailed(CloudAccountConfiguration account, Exception ex) {
                        // Keeps the listener's default failure handling before writing the console
                        // message.
                        super.instanceTerminationFailed(account, ex);

                        System.err.println(TextFactory.getText("console.TestExecutionHandler.cloud_engine_termination_failed", new Object[]{
                                    account,
                                    ex.getLocalizedMessage()
                                }));
                    }
                });
            }
        }));
        // Set only after registration succeeds; if addShutdownHook throws, for example because
        // shutdown has already begun, the flag stays false.
        _has_set_hook = true;
    }

    private static boolean _has_set_hook = false;
}
