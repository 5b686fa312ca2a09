/*
 * Implements the "ssl" command, which takes no targets and opens the root CA certificate file with
 * the system "open" command, returning the number of errors as the exit code. It also receives
 * multiple-replay events, printing progress to standard output and adding to the same _errors
 * counter when a replay is aborted or fails. When a replay finishes it calls notify so that a
 * thread waiting on this object can resume. Both the command's return value and the replay
 * callbacks read and change the _errors field.
 */
package com.dalvinia.commandline;

import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SSLCertAuthHandler extends BaseCLIHandler implements MultipleReplayListener {
	
	/**
	 * Entry point for the command; takes no targets
	 */
	@Override
	public int execute(CommandLine command_line)
	{
		// Any positional argument makes the command print help and return that result instead.
		String[] remaining_args = command_line.getArgs();
		if (remaining_args.length != 0)
		{
			return printHelp();
		}

		return execute();
	}

	public static final String COMMAND_NAME = "ssl";
	

	@Override
	protected String getCommandName() {
		return COMMAND_NAME;
	}
	
	@Override
	protected String getTargetsDescription() {
		return "";
	}
	
	@Override
	protected void addCommandLineOptions(Options options) {
	}
	
	/**
	 * Shared by the command's result and the replay callbacks.
	 */
	private int _errors = 0;
	
	/**
	 * Opens the root CA certificate with the system installer, returns number of errors encountered
	 * @return int
	 */
	private int execute()
	{
		try
		{
	        // ssl cert auth: the root CA is made, when missing, as the recorder's SSL side makes it
	        ServerCertificateManager.getInstance();
	        // Only an exception from start or waitFor counts as an error; the exit status of
	        // "open" is not checked, and waitFor blocks until that process ends.
	        File f = CredentialsGenerator.getRootcaCerFile();
	        List<String> args = new ArrayList<String>();
	        args.add("open");
	        String path = f.getAbsolutePath();
	        args.add(path);
	        ProcessBuilder pb = new ProcessBuilder(args);
	        Process process = pb.start();
	        process.waitFor();
		}
		catch (Exception e)
		{
			_errors ++;
			Debug.log.out("SSLCertAuthHandler.execute() - unable to open SSL keychain installer on rootCA.cer file", e);
			System.out.println("unable to open SSL keychain installer on rootCA.cer file");
		}
		
		return _errors;
	}
		
	public static void main(String[] args) {
			// The exit status is the error count, 0 or 1 for a fresh instance.
			System.exit(new SSLCertAuthHandler().execute(args));
	}

	@Override
	public void multipleReplayStarted(int items_total)
	{
		System.out.println("replay started - " + items_total + " testcases total.");
	}

	@Override
	public void multipleReplayFinished(int items_completed, boolean aborted,	Exception exception)
	{
		System.out.println("replay finished - " + items_completed + " testcases completed.");

		if (aborted)
		{
			System.out.println("(ABORTED)");
		}
		if (exception != null)
		{
			Throwable cause = null;
			// For a ReplayValidationFailure the wrapped cause is printed, falling back to the
			// exception itself when it has no cause.
			if (exception instanceof ReplayValidationFailure)
			{
				cause = exception.getCause();
			}
			if (cause == null)
			{
				cause = exception;
			}
			System.out.println("Exception encountered: " + cause);
		}
		
		// An abort with an exception still adds only one error.
		if (aborted || exception != null)
		{
			_errors ++;
		}
		
		// notify must be called while holding this object's monitor, otherwise it throws
		// IllegalMonitorStateException.
		synchronized (this)
		{
			notify();
		}
		
	}

	@Override
	public void multipleReplayProgressStart(String name)
	{
		System.out.println("started testcase " + name);
	}

	@Override
	public void multipleReplayProgressFinish(int completed, int total)
	{
		// The listener interface reports no failure count; the errors counted so far stand.
		multipleReplayProgressFinish(completed, total, _errors);
	}

	public void multipleReplayProgressFinish(int completed, int total, int failures)
	{
		System.out.println("finished testcase: " + completed + " of " + total + " testcases completed.");
		
		// Replaces the count rather than adding to it.
		_errors = failures;
	}
}
