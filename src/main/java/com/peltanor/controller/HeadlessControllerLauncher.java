/*
 * Entry point for the headless controller. It sets up logging and cloud engine cleanup, then
 * starts the web service hub on the UI folder. After that it starts the idle terminator, blocks
 * until requestStop is called, and exits the process.
 */
package com.peltanor.controller;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.TerminateCloudEnginesOnShutdown;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.peltanor.wptwebservice.WebServiceHub;

import java.io.File;

public class HeadlessControllerLauncher implements Runnable
{
	private static HeadlessControllerLauncher LAUNCHER = null;
	private boolean stopRequested = false;
	
	public static void main(String[] args) {
		fixConfigFileLocation();
		LAUNCHER = new HeadlessControllerLauncher();
		// run() is called rather than start(), so the launcher executes on the main thread and
		// main returns only after it.
		new Thread(LAUNCHER).run();
	}
	
	public void run() {
		Debug.setLogger(new FileAndConsoleLogger());
		CloudAccounts.initLogFolder(null);
		TerminateCloudEnginesOnShutdown.setupShutdownHook();
		
		File ui_folder = new File(SystemProperties.getInstance().getHeadlessControllerUIFolder());
		// With no UI folder, run logs the problem and returns without starting the hub or calling
		// System.exit.
		if ( !ui_folder.exists() || !ui_folder.isDirectory() )	{
            Debug.log.out("HeadlessController.run() - The WebControllerUI folder does not exist. Cannot start the controller. Expected to find it at " + ui_folder.getAbsolutePath() );
        }
		else {
            Debug.log.out("HeadlessController.run() - WebControllerUIFolder=" + ui_folder);
    	
            // Start the web service hub serving the UI folder
            WebServiceHub.start(false, false, true, ui_folder);
    	
            waitForAWhile();

            System.exit(0);
        }
	}

    private void waitForAWhile()
    {
        IdleControllerTerminator.getInstance().start();
        synchronized (this) {
            try {
                Debug.log.out("HeadlessController.run() - running");
                // The loop covers wakeups that arrive before stopRequested has been set.
                while (!stopRequested)
                    wait();
            }
            catch (InterruptedException e) {}
        }

        Debug.log.out("HeadlessController.run() - stopping");
        // Waits one more second after the stop request before control returns to System.exit.
        try { Thread.sleep(1000L); } catch (InterruptedException e) {}
    }
	
	/**
	 * Requires main to have created LAUNCHER. It sets the flag and wakes the waiting thread under
	 * the same lock that wait() uses, and it always returns true.
	 */
	public static Boolean requestStop() {
	    synchronized (LAUNCHER) {
	    	Debug.log.out("HeadlessController.requestStop()");
	        LAUNCHER.stopRequested = true;
	        LAUNCHER.notify();
	    }
	    return true;
	}

    private static void fixConfigFileLocation()
    {
        String loc = SystemProperties.getConfigFileLocation();
        // The fallback is tried only when the configured location is not a directory; the relative
        // path resolves against the working directory and gets a trailing separator.
        if (new File(loc).isDirectory())
            return;
        File alt_loc = new File("plugins/WpiUtils/config");
        if (alt_loc.isDirectory())
            SystemProperties.setConfigFileLocation(alt_loc.getAbsolutePath() + File.separator);
    }
}
