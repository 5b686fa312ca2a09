/*
 * Registers a JVM shutdown hook that asks the cloud engine manager to terminate active cloud
 * instances. For each account whose termination fails, it prints a localized message to standard
 * error. A static flag makes repeated calls return without adding another hook.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineStateManager;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;

public class TerminateCloudEnginesOnShutdown {
    public static void setupShutdownHook() {
        if (_has_set_hook) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                EngineConfigurationManager.INSTANCE.getCloudEngineManager().terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener() {
                    @Override
                    protected void instanceTerminationFailed(CloudAccountConfiguration account, Exception ex) {
                        // The base listener runs first, so its own handling is kept before the
                        // console message is printed.
                        super.instanceTerminationFailed(account, ex);
                        System.err.println(TextFactory.getText("console.TestExecutionHandler.cloud_engine_termination_failed", account, ex.getLocalizedMessage()));
                    }                    
                });
            }
        }));
        _has_set_hook = true;
    }

    private static boolean _has_set_hook = false;
}
