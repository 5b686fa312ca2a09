/*
 * Replays testcases from a repository named on the command line, then saves and closes it and
 * returns the number of errors seen. The calling thread starts a MultipleReplayController with
 * this object as listener, then waits on its own monitor until multipleReplayFinished sets
 * _finished and notifies. The callbacks print progress to stdout and add to _errors: each finished
 * testcase adds the Replayer's recorded error count, and an aborted or failed run adds one. A
 * failed save also adds one.
 */
package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ReplayHandler extends BaseCLIHandler implements
		MultipleReplayListener
{
	public static final String COMMAND_REPLAY = "replay";
	
	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#execute(org.apache.commons.cli.CommandLine)
	 */
	@Override
	public int
	execute(CommandLine cmdline)
	{
		String[] args = cmdline.getArgs();
		// Exactly one positional argument, the repository path, is accepted.
		if(args.length != 1)
		{
			return printHelp();
		}
		// Options are kept in fields because the no-argument execute reads them.
		_repository_name = args[0];
		_testcase_name = cmdline.getOptionValue("t");
		return execute();
	}

	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#getCommandName()
	 */
	@Override
	protected String
	getCommandName()
	{
		return COMMAND_REPLAY;
	}

	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#getTargetsDescription()
	 */
	@Override
	protected String
	getTargetsDescription()
	{
		return "repository";
	}

	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#addCommandLineOptions(org.apache.commons.cli.Options)
	 */
	@Override
	protected void
	addCommandLineOptions(Options options)
	{
		options.addOption("t", true, "testcase to replay");
	}
	
	private int
	execute()
	{
		String fname = _repository_name;

		WptRepository connector = CLIUtils.OpenRepository(new File(fname));
		if(connector == null)
		{
			// Returns 1 when the repository cannot be opened; OpenRepository has already printed
			// the reason.
			return 1;
		}

		ITestcase httptc = null;
		// With no -t, httptc is still null when it reaches the controller, which replays all.
		if(_testcase_name != null)
		{
			httptc = connector.getTestCase(_testcase_name);
			// a browser testcase of that name, if there is no HTTP one
			if(httptc == null)
				httptc = connector.getBrowserTestcase(_testcase_name);
			if(httptc == null)
			{
				System.out.println("Couldn't find '" + _testcase_name + "' inside '" + connector.getShortName() + "'.");
				// Closes the repository before returning 1, as the normal path does after saving.
				connector.close();
				return 1;
			}
		}
		MultipleReplayController controller = new MultipleReplayController(connector, httptc, false);
		controller.addMultipleReplayListener(this);
		controller.start();

		synchronized (this)
		{
			try
			{
				// Released by the notify in multipleReplayFinished, unless the replay already finished.
				while (!_finished)
					wait();
			}
			catch (InterruptedException e)
			{
				Debug.log.out("ReplayCL.execute() interrupted.", e);
			}
		}

		try
		{
			// Saving runs even after an aborted or failed replay, and a failed save counts as one
			// more error.
			connector.save();
		}
		catch (IOException e1)
		{
			Debug.log.out("ReplayCL.execute() - unable to save file", e1);
			System.out.println("Unable to save file");
			_errors++;
		}
		connector.close(); // unlocks it for the launcher's next command
		
		// The error total is the exit code: 0 is a clean run, and two recorded errors plus an
		// aborted run give 3.
		return _errors;
	}
	
	public static void
	main(String[] args)
	{
		System.exit(new ReplayHandler().execute(args));
	}

	/*
	 * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayStarted(int)
	 */
	public void
	multipleReplayStarted(int totalTestcases)
	{
		System.out.println("replay started - " + totalTestcases
				+ " testcases total.");
	}

	/*
	 * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayFinished(int, boolean,
	 *      java.lang.Exception)
	 */
	public void
	multipleReplayFinished(int completedTestcases, boolean aborted,
			Exception exception)
	{
		System.out.println("replay finished - " + completedTestcases
				+ " testcases completed.");
		if (aborted)
			System.out.println("(ABORTED)");
		if (exception != null)
		{
			// For a ReplayValidationFailure, its wrapped cause is printed if it has one. Other
			// exceptions, or a failure with no cause, print as themselves.
			Throwable rootCause = null;
			if (exception instanceof ReplayValidationFailure)
			{
				rootCause = exception.getCause();
			}
			if (rootCause == null)
				rootCause = exception;
			System.out.println("Exception encountered: " + rootCause);
		}
		if(aborted || exception != null)
		{
			_errors++;
		}
		// _finished is set under the same monitor the waiting thread uses, so a finish that
		// arrives before the wait begins is still caught by the while check.
		synchronized (this)
		{
			_finished = true;
			notify();
		}
	}

	/*
	 * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayProgressStart(java.lang.String)
	 */
	public void
	multipleReplayProgressStart(String testcaseName)
	{
		System.out.println("started testcase " + testcaseName);
	}

	/*
	 * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayProgressFinish(int, int)
	 */
	public void
	multipleReplayProgressFinish(int completed, int total)
	{
		System.out.println("finished testcase: " + completed + " of " + total
				+ " testcases completed.");
		// Reads the Replayer singleton's current result and adds its error count to _errors for
		// each finished testcase.
		int errorcount = Replayer.getInstance().getResult().getErrors().size();
		if(errorcount > 0)
		{
			System.out.println(errorcount + " errors recorded");
			_errors += errorcount;
		}
	}

	/**
	 * Exit code, built up by the listener callbacks and the save step.
	 */
	private int _errors = 0;
	/**
	 * Set by multipleReplayFinished under this object's monitor to release the waiting execute.
	 */
	private boolean _finished = false;
	private String _repository_name;
	private String _testcase_name;

}
