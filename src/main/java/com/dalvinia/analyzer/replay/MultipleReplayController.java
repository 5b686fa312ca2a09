/*
 * Runs a list of testcases one after another through the shared Replayer singleton and reports
 * progress to listeners through a single dispatcher proxy. start builds the list, registers as
 * replayer listener and plays the first testcase. Each replayStopped records the replay and arms a
 * Timer(2000), whose timeElapsed starts the next testcase. The run ends in finish, abort or
 * cancel, which stop the timer, report the end and unregister from the replayer. The index,
 * counters and cancelled flag are shared across these callbacks.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timer;
import com.aldelix.util.TimerListener;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class controls multiple replays and fires off events to currently
 * registered listeners.
 */
public class MultipleReplayController implements ReplayerListener, TimerListener
{
	/**
	 * Constructor.
	 * @param aRepository is the repository to replay.
	 * @param aTestcase is the HTTP or browser testcase to replay, or null for all of them.
	 */
	public MultipleReplayController (Repository aRepository, ITestcase aTestcase, boolean aExhaustDatasets)
	{
		_repository = aRepository;
		_testcase = aTestcase;		
		_exhaust_datasets = aExhaustDatasets;
		// The static flag is read once at class load, so a progress logger is attached to every
		// controller built while it is set.
		if (_debug_progress)
		    addMultipleReplayListener(new MultipleReplayProgressLogger());
	}
	
	/**
	 * Starts the replay. If no testcase was given, every testcase in the
	 * repository is replayed.
	 */
	public void start ()
	{
	    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
	    
		// A new list each start means getReplays returns only this run's results.
		_replays = new ArrayList<HTTPTestCaseReplay> ();
		// build list of testcases
		if (_testcase == null)
		{
			// With no testcase given, HTTP testcases come first, then browser testcases. The new
			// ArrayList keeps addAll from changing the list the repository returned.
			_testcases = new ArrayList<ITestcase> (_repository.getTestcaseList());
			_testcases.addAll(_repository.getBrowserTestcaseList());
		}
		else
		{
			_testcases = new ArrayList<ITestcase> (1);
			_testcases.add(_testcase);   
		}	
		// Registration must happen before play, so that replayStopped reaches this controller.
		Replayer.getInstance().addReplayerListener(this);
		// Starting at -1 makes the first startNextReplay increment to index 0.
		_current_testcase = -1;
		_replays_complete = 0;
		_cancelled = false;
		_total_replays = _testcases.size();
        _listener.multipleReplayStarted(_total_replays);
        if (_debug_progress)
            Debug.log.out("MultipleReplayController.run() - repository=" + _repository.getFilePath()
                + ", testcase=" + _testcase + ", exhaust=" + _exhaust_datasets);
        // Only the first replay starts here; each later one starts from the timer callback.
        startNextReplay ();
	}
	
	private void startNextReplay ()
	{
	    if (_debug_progress)
	        Debug.log.out("MultipleReplayController.startNextReplay()");
	    
        // After cancel, a timer tick that still arrives starts nothing.
        if (_cancelled) return;
        
        // With 5 testcases, the call after index 4 has played finishes instead of moving to 5.
        // With an empty list, size-1 is -1, which equals the starting index, so the run finishes
        // at once without playing.
        if (_current_testcase == _testcases.size()-1)
        {
            finish ();
            return;
        }
        
        _current_testcase += 1;
        
        if (_debug_progress)
            Debug.log.out("MultipleReplayController.startNextReplay() - starting replay " + _current_testcase);
        
        Replayer replayer = Replayer.getInstance();        
        replayer.setTestcase(_repository, _testcases.get(_current_testcase));
                
        // Every replay is forced out of fast mode and into play mode 1, whatever the replayer held
        // before.
        replayer.setFastMode(false);              //turn off fast mode
        replayer.setPlayMode(1);
                                                  
        // - play
        try
		{
			// A failing play aborts the whole run, skips the remaining testcases, and sends no
			// progress-start event for the failed one.
			replayer.play();
		}
		catch (Exception e)
		{
			abort (e);
			return;
		}
        _listener.multipleReplayProgressStart(_testcases.get(_current_testcase).getName());
	}

	private void abort (Exception aEx)
	{
	    if (_debug_progress)
            Debug.log.out("MultipleReplayController.abort()");
	    
		stopTimer ();
		Replayer.getInstance().requestStop();
		// notify listeners that the replay is complete
		_listener.multipleReplayFinished(_replays_complete, true, aEx);
		Replayer.getInstance().removeReplayerListener(this);
	}

	private void finish ()
	{
	    if (_debug_progress)
            Debug.log.out("MultipleReplayController.finish()");
	    
		stopTimer ();
		// notify listeners that the replay is complete
		_listener.multipleReplayFinished(_replays_complete, false, null);
		// Unregistering keeps later replays, started by anything else, from driving this
		// controller.
		Replayer.getInstance().removeReplayerListener(this);
	}
	
	// cancel the current replay
	public void cancel ()
	{
	    if (_debug_progress)
            Debug.log.out("MultipleReplayController.cancel()");
	    
		stopTimer ();
		// The flag is set before requestStop, so a replayStopped delivered for the stopped replay
		// does not count it.
		_cancelled = true;
		Replayer.getInstance().requestStop();
		// notify listeners that the replay is complete
		_listener.multipleReplayFinished(_replays_complete, true, null);
		Replayer.getInstance().removeReplayerListener(this);
	}

	private void stopTimer()
	{
		// The null check makes stopping harmless before any replay has stopped, or when the timer
		// was already cleared.
		if (_timer != null)
		{
			_timer.stopTimer();
			_timer.reset();
			_timer = null;
		}
	}



	public Repository getRepository()
	{
		return _repository;
	}
	
	public HTTPTestCaseReplay [] getReplays ()
	{
		return _replays.toArray(new HTTPTestCaseReplay [_replays.size()]);
	}
	
	// --------- LISTENER INTERFACES ---------
	// TimerListener
	public void timeElapsed(Timer aTimer)
	{
		// The next replay is started from the timer callback, so each testcase begins only after
		// the delay set in replayStopped.
		aTimer.stopTimer();
		startNextReplay();
	}

	// ReplayerListener
	public void replayStarted()
	{
	}

	public void replayStopped()
	{
	    // A cancelled replay is not counted, but the progress event is still sent and its replay
	    // still collected.
	    if (!_cancelled)
            _replays_complete += 1;
        _listener.multipleReplayProgressFinish(_replays_complete, _total_replays);
        _replays.add(Replayer.getInstance().getReplay());
        // The timer is kept in _timer so that finish, abort or cancel can stop it before it fires.
        _timer = new Timer(2000);
        _timer.addListener(this);
        _timer.start();
	}

	public void pageCompleted(int aPageIndex)
	{
		// not implemented
	}
	
	public void isThinking (boolean aThinking)
	{
		//not implemented
	}
	
	public void replayPaused()
	{
		//not implemented	
	}
	public void aboutToStartReplay()
	{
		//not implemented
	}
	// --------- END LISTENER INTERFACES ---------
	
	public void addMultipleReplayListener(MultipleReplayListener aListener)
	{
	    _listener_manger.addTarget(aListener);
	}
	
	public void removeMultipleReplayListener(MultipleReplayListener aListener)
	{
	    _listener_manger.removeTarget(aListener);
	}
	
	// listener_manager is the mechanism to add and remove listeners
	private MethodDispatcher _listener_manger = new MethodDispatcher(MultipleReplayListener.class);
	
	// _listener forwards each notification to all registered listeners
	protected MultipleReplayListener _listener = (MultipleReplayListener)MethodDispatcher.getImplementation(_listener_manger);

	private Repository _repository;
	private ITestcase _testcase;
	private boolean _exhaust_datasets;
	private List<ITestcase> _testcases;	
	private int _replays_complete;
	private int _current_testcase;
	private int _total_replays;
	private boolean _cancelled;
	private Timer _timer;
	private List<HTTPTestCaseReplay> _replays;

	public static boolean _debug_progress;
	
	static
    {
        // The flag is read once from the debug properties when the class loads.
        _debug_progress = DebugProperties.getDebugState("MultipleReplayController.progress");
    }

}
