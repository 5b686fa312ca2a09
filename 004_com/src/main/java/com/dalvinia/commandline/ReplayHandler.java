/*
 * Replays testcases from a repository file named on the command line and turns the outcome into an
 * exit code. execute(CommandLine) requires exactly one positional argument plus an optional -t
 * name. The private execute() then opens the repository, builds a TestcaseGroup and starts a
 * MultipleReplayController with this object as its listener. The calling thread waits on this
 * object's monitor until multipleReplayFinished sets _finished and notifies, and then it saves the
 * repository. _errors is written by the callbacks and read by the waiting thread as the result.
 */
package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Command line utility that replays testcases from a repository and reports the
 * results. The single command line argument is the repository filename. The
 * result is the number of failed replays, or 1 if the repository can't be opened.
 */
public class ReplayHandler extends BaseCLIHandler implements MultipleReplayListener {

	private String _repository_name;
	private String _testcase_name;

	@Override
	public int execute(CommandLine command_line) {
		String[] remaining_args = command_line.getArgs();

		// Zero or several positional arguments both fall back to the help output.
		if (remaining_args.length != 1) {
			return printHelp();
		}

		_repository_name = remaining_args[0];
		// Null when -t is absent, which later selects every testcase in the repository.
		_testcase_name = command_line.getOptionValue("t");

		return execute();
	}

	@Override
	protected String getCommandName() {
		return COMMAND_REPLAY;
	}

	@Override
	protected String getTargetsDescription() {
		return "repository";
	}

	@Override
	protected void addCommandLineOptions(Options options) {
		options.addOption("t", true, "testcase to replay");
	}

	private int execute() {
		WptRepository repository = CLIUtils.OpenRepository(new File(_repository_name));
		if (repository == null) {
			return 1;
		}

		TestcaseGroup group = new TestcaseGroup();
		if (_testcase_name == null) {
			group.addAllTestcases(repository, TestcaseGroupItem.GroupType.ALL);
		} else {
			// The name is looked up both as a testcase and as a browser testcase, and both matches
			// are added; when neither exists the group stays empty.
			ITestcase testcase = repository.getTestCase(_testcase_name);
			if (testcase != null)
				group.addTestcase(repository, testcase);

			testcase = repository.getBrowserTestcase(_testcase_name);
			if (testcase != null)
				group.addTestcase(repository, testcase);
		}

		MultipleReplayController replay_controller = new MultipleReplayController(group);
		replay_controller.addMultipleReplayListener(this);
		replay_controller.start();

		synchronized (this) {
			try {
				// The loop guards against spurious wakeups; an interrupt leaves the wait early,
				// and the repository is still saved afterwards.
				while (!_finished)
					wait();
			} catch (InterruptedException e) {
				Debug.log.out("ReplayCL.execute() interrupted.", e);
			}
		}

		try {
			repository.save();
		} catch (IOException e) {
			Debug.log.out("ReplayCL.execute() - unable to save file", e);
			System.out.println("Unable to save file");
			_errors++;
		}

		// This is the failed count from the last progress callback, plus one if the run was
		// aborted or ended with an exception, plus one if the save failed.
		return _errors;
	}

	public static void main(String[] args) {
		System.exit(new ReplayHandler().execute(args));
	}

	public void multipleReplayStarted(int queue_size) {
		System.out.println("replay started - " + queue_size + " testcases total.");
	}

	public void multipleReplayFinished(int handled_count, boolean aborted, Exception e) {
		System.out.println("replay finished - " + handled_count + " testcases completed.");
		if (aborted)
			System.out.println("(ABORTED)");

		if (e != null) {
			Throwable cause = null;

			// For a ReplayValidationFailure the wrapped cause is printed when it has one;
			// otherwise the exception itself is printed.
			if (e instanceof ReplayValidationFailure) {
				cause = e.getCause();
			}

			if (cause == null)
				cause = e;

			System.out.println("Exception encountered: " + cause);
		}

		if (aborted || e != null)
			_errors++;

		synchronized (this) {
			_finished = true;
			notify();
		}

	}

	public void multipleReplayProgressStart(String name) {
		System.out.println("started testcase " + name);
	}

	public void multipleReplayProgressFinish(int index, int total_size, int failed_count) {
		System.out.println("finished testcase: " + index + " of " + total_size + " testcases completed.");
		// Assigns rather than adds, so the latest progress callback sets the running failed total.
		_errors = failed_count;
	}

	public static final String COMMAND_REPLAY = "replay";

	private int _errors = 0;

	private boolean _finished = false;

}
