/*
 * Launches the platform "open" command on the root CA certificate file from CredentialsGenerator,
 * waits for it to exit and returns an error count as the command result. The same _errors counter
 * is also changed by the replay listener callbacks, which print replay progress to standard
 * output, and the finish callback notifies a thread waiting on this handler's monitor.
 */
package com.dalvinia.commandline;

import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * CLI to open the rootcaCER file to be imported into keychain.
 *
 */
public class SSLCertAuthHandler extends BaseCLIHandler implements MultipleReplayListener {
    /* track the number of any testcases or statistical tests with problems */
    private int _errors = 0;

    public static final String COMMAND_NAME = "ssl";

    public SSLCertAuthHandler() {
    }

    public int execute(CommandLine commandLine) {
        String[] args = commandLine.getArgs();
        // Any positional argument is rejected, and help is printed instead of running the command.
        if (args.length != 0) {
            return printHelp();
        }

        return execute();
    }

    protected String getCommandName() {
        return COMMAND_NAME;
    }

    protected String getTargetsDescription() {
        return "repository";
    }

    protected void addCommandLineOptions(Options options) {
    }

    private int execute() {

        try {
            File rootcaCer = CredentialsGenerator.getRootcaCerFile();
        	List commandList = new ArrayList();
            commandList.add("open");
            commandList.add(rootcaCer.getAbsolutePath());
            ProcessBuilder builder = new ProcessBuilder(commandList);
            Process process = builder.start();
            // Blocks until the launched process ends; its exit code is not checked, so only a
            // thrown exception counts as an error.
            process.waitFor();
    	} catch (Exception ex) {
	        _errors++;
	        Debug.log.out("SSLCertAuthHandler.execute() - unable to open SSL keychain installer on rootCA.cer file", ex);
	        System.out.println("unable to open SSL keychain installer on rootCA.cer file");
	    }
        // Returns 0 when the process started and finished without an exception, otherwise the
        // accumulated error count.
        return _errors;
    }


    public static void main(String[] args) {
    	// The handler's result becomes the JVM exit status.
    	System.exit(new SSLCertAuthHandler().execute(args));
     }


   /* 
     * MultipleReplayListener methods 
     */

    public void multipleReplayStarted(int testcaseCount) {
    	System.out.println("replay started - " + testcaseCount + " testcases total.");
    }

    public void multipleReplayFinished(int testcaseCount, boolean isAborted, Exception exception) {
    	System.out.println("replay finished - " + testcaseCount + " testcases completed.");
    	if( isAborted ) {
    		System.out.println("(ABORTED)");
    	}
    	if( exception != null ) {
    		Throwable cause = null;
    		// For a ReplayValidationFailure the wrapped cause is printed when present, falling
    		// back to the exception itself when the cause is null.
    		if( exception instanceof ReplayValidationFailure ) {
    			cause = exception.getCause();
    		}
    		if( cause == null ) {
    			cause = exception;
    		}
    		System.out.println("Exception encountered: " + cause);
    	}
    	// An aborted run or any exception adds exactly one error, even when both occur.
    	if( isAborted || exception != null ) {
    		_errors += 1;
    	}

        // Holding the monitor is required for notify(), which wakes one thread waiting on this
        // handler.
        synchronized( this ) {
            notify();
        }
    }

    public void multipleReplayProgressStart(String testcasePath) {
    	System.out.println("started testcase " + testcasePath);
    }

    public void multipleReplayProgressFinish(int currentTestcaseNumber, int numberTestcases, int totalActiveUsers) {
    	System.out.println("finished testcase: " + currentTestcaseNumber + " of " + numberTestcases + " testcases completed.");
        _errors = totalActiveUsers;
    }
}
