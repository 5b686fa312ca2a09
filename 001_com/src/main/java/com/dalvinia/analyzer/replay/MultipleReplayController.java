/*
 * Replays the items of a test group one at a time on the shared Replayer singleton, as a local
 * replay. start resets the counters, registers this object as a replay listener and launches the
 * first item. Each finished replay arrives in replayStopped, which counts it, stores its result
 * and arms a two-second Timer. The Timer's timeElapsed callback then launches the next item. The
 * run ends through finish when the items run out, through cancel when the caller cancels or the
 * privilege size limit is reached, or through abort when play throws. Progress goes to every
 * MultipleReplayListener added through the method dispatcher.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timer;
import com.aldelix.util.TimerListener;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.List;

/**
 Replays all the TestcaseGroupItems in a TestcaseGroup ...
 uses the replayer and does not worry about any current transactions/page.
 Firstly, this is a local replay - not a VU replay.
 */
public class MultipleReplayController
		implements ReplayerListener, TimerListener
{

	/**
	 * When the progress debug flag is set, a logger listener is attached at construction, so it
	 * sees every event from the first start onward.
	 */
	public MultipleReplayController (TestcaseGroup inTestcases)
	{
		_group = inTestcases;

		if (_debug_progress)
		{
			addMultipleReplayListener (new MultipleReplayProgressLogger ());
		}
	}

	/**
	 * Must be called before getReplays, which reads the list created here.
	 */
	public void start ()
	{
		UsageLoggingManager.getInstance ().
				getSessionLog ().incrementFeatureCount (SessionLog.FEATURE_TEST_SUITE);
		_replays = new ArrayList<HTTPTestCaseReplay> ();
		_testcases = _group.getTestcases ();
		// A null limit means the number of items replayed is not capped.
		_test_size_limit =
				PrivilegeManager.getInstance ().getFunctionalTestPrivileges ().getTestSuiteSizeLimit ();

		// add listeners, etc.
		Replayer r = Replayer.getInstance ();
		r.setUsageLoggingEnabled (false); // don't log usage for now...
		r.addReplayerListener (this);

		// Starting at -1 makes the first increment in startNextReplay select item 0.
		_current_testcase = -1;
		_replays_complete = 0;
		_testcases_failed = 0;
		_cancelled = false;
		_total_replays = _testcases.size ();

		_listener.multipleReplayStarted (_total_replays);

		startNextReplay ();
	}

	/**
	 * Start, (or continue) the replay process.
	 */
	private void startNextReplay ()
	{
		// Called once from start and after that only from timeElapsed, so each item starts only
		// after the previous one has stopped.
		if (_debug_progress)
		{
			Debug.log.out ("MultipleReplayController.startNextReplay()");
		}

		if (_test_size_limit != null)
		{
			// With a limit of 3, items 0, 1 and 2 run, and the call made when _current_testcase is
			// 2 cancels the run. A limit of 0 cancels before anything plays.
			if (_current_testcase == _test_size_limit.intValue () - 1)
			{
				cancel ();
			}
			// else, continue with case
		}

		if (_cancelled)
		{
			return;
		}

		// With an empty group, size minus 1 is -1, which equals the starting index, so finish is
		// reported with zero items replayed.
		if (_current_testcase == _testcases.size () - 1)
		{
			finish ();
			return;
		}

		// Start the next replay...
		_current_testcase++;

		TestcaseGroupItem group_item = _testcases.get (_current_testcase);
		if (_debug_progress)
		{
			Debug.log.out ("MultipleReplayController.startNextReplay() - starting" +
										 " replay of testcase '" + group_item._testcase.getName () +
										 "' in repository " + group_item._repository.getShortName ());
		}

		Replayer r = Replayer.getInstance ();
		// The singleton is set up again for every item, because each item may come from a
		// different repository.
		r.setTestcase (group_item._repository, group_item._testcase);
		r.setFastMode (true);
		r.setReplayMode (ReplayMode.UNATTENDED);
		r.setPlayMode (PlayMode.TESTCASE_BREAK_UNTERMINATED_LOOP); // allow unterminated loops to complete...
		try
		{
			r.play ();
		}
		catch (Exception e)
		{
			// A failure to start playing ends the whole run, and listeners get aborted set to true
			// along with the exception. No progress-start event is sent for that item.
			abort (e);
			return;
		}

		_listener.multipleReplayProgressStart (group_item._testcase.getName ());
	}

	/**
	 * Tears down the run like cancel but passes the exception on. It doesn't set the cancelled
	 * flag.
	 */
	private void abort (Exception exception)
	{
		if (_debug_progress)
		{
			Debug.log.out ("MultipleReplayController.abort()");
		}

		stopTimer ();

		Replayer r = Replayer.getInstance ();
		r.requestStop ();
		_listener.multipleReplayFinished (_replays_complete, true, exception);
		r.setUsageLoggingEnabled (false);
		r.removeReplayerListener (this);
	}

	private void finish ()
	{
		if (_debug_progress)
		{
			Debug.log.out ("MultipleReplayController.finish()");
		}

		stopTimer ();

		_listener.multipleReplayFinished (_replays_complete, false, null);

		Replayer r = Replayer.getInstance ();
		r.setUsageLoggingEnabled (false);
		r.removeReplayerListener (this);
	}

	/**
	 * The flag set here makes a pending timer-driven startNextReplay return without starting
	 * another item.
	 */
	public void cancel ()
	{
		if (_debug_progress)
		{
			Debug.log.out ("MultipleReplayController.cancel()");
		}

		stopTimer ();

		_cancelled = true;

		Replayer r = Replayer.getInstance ();
		r.requestStop ();
		_listener.multipleReplayFinished (_replays_complete, true, null);
		r.setUsageLoggingEnabled (false);
		r.removeReplayerListener (this);
	}

	/**
	 * Nulling the timer lets finish, cancel and abort each call this without stopping a timer
	 * twice.
	 */
	private void stopTimer ()
	{
		if (_timer != null)
		{
			_timer.stopTimer ();
			_timer.reset ();
			_timer = null;
		}
	}

	/**
	 * Returns null before start or while the index is still -1, because the failed lookup is
	 * caught.
	 */
	public Repository getRepository ()
	{
		try
		{
			return (_testcases.get (_current_testcase)._repository);
		}
		catch (Exception e)
		{
			return (null);
		}
	}

	public HTTPTestCaseReplay[] getReplays ()
	{
		return (_replays.toArray (new HTTPTestCaseReplay[_replays.size ()]));
	}

	/**
	 * This is called 2 seconds after a replay completes if a timer was set, and starts the next replay.
	 *
	 * @param inTimer the timer that was being used
	 */
	public void timeElapsed (Timer inTimer)
	{
		// Stops the one-shot timer before moving on to the next item.
		inTimer.stopTimer ();
		startNextReplay ();
	}

	public void isThinking (boolean inState)
	{
	} // nop

	public void pageCompleted (int inPage)
	{
	} // nop

	public void aboutToStartReplay ()
	{
	} // nop.

	public void replayStarted ()
	{
		// The error list is taken at the start of each replay so that replayStopped can decide
		// whether that item failed.
		_errors = Replayer.getInstance ().getReplayErrors ();
	}

	public void replayPaused ()
	{ // nop
	}

	public void replayStopped ()
	{
		// A replay that stops after a cancel is not counted as completed, but its errors and
		// result are still recorded.
		if (!_cancelled)
		{
			_replays_complete++;
		}

		// count errors, if any were encountered
		if (_errors.size () > 0)
		{
			_testcases_failed++;
		}

		_listener.multipleReplayProgressFinish (
				_replays_complete, _total_replays, _testcases_failed);

		_replays.add (Replayer.getInstance ().getReplay ());

		// wait a couple of seconds and then start the next replay...
		_timer = new Timer (2000);
		_timer.setListener (this);
		_timer.start ();
	}

	public void addMultipleReplayListener (MultipleReplayListener inListener)
	{
		_listener_manger.addTarget (inListener);
	}

	public void removeMultipleReplayListener (MultipleReplayListener inListener)
	{
		_listener_manger.removeTarget (inListener);
	}

	/**
	 * Events sent to _listener reach each target added through addMultipleReplayListener.
	 */
	private MethodDispatcher _listener_manger =
			new MethodDispatcher (MultipleReplayListener.class);
	protected MultipleReplayListener _listener =
			(MultipleReplayListener) MethodDispatcher.getImplementation (_listener_manger);
	private TestcaseGroup _group;
	private List<TestcaseGroupItem> _testcases;
	/**
	 * Index into _testcases of the item being replayed; it is -1 until the first replay starts.
	 */
	private int _current_testcase;
	private int _total_replays;
	private int _testcases_failed = 0;
	private boolean _cancelled;
	private Timer _timer;
	private List<HTTPTestCaseReplay> _replays;
	private List<com.aldelix.util.Error> _errors;
	private int _replays_complete;

	private Integer _test_size_limit = null;

	/**
	 * Read once when the class loads, so changing the debug property later has no effect.
	 */
	public static boolean _debug_progress =
			DebugProperties.getDebugState (
					"MultipleReplayController.progress");
}
