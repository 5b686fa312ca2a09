/*
 * Runs each testcase of a group in turn through the shared Replayer and reacts to its events.
 * start resets the counters, registers this object as a Replayer listener and plays the first item
 * through startNextReplay. replayStopped tallies the result and arms a Timer, whose timeElapsed
 * then starts the next item. The run ends in finish, cancel or abort; each of these stops the
 * timer, reports multipleReplayFinished and unregisters from the Replayer.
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

public class MultipleReplayController implements
    ReplayerListener,
    TimerListener {

    public MultipleReplayController(TestcaseGroup testcases) {
        _group = testcases;
        
        // When the progress debug flag is on, a logger is added so every event is written to the
        // debug log.
        if (_debug_progress) addMultipleReplayListener(new MultipleReplayProgressLogger());
    }
    
    public void start(){
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_TEST_SUITE);

        _replays = new ArrayList<HTTPTestCaseReplay>();
        _testcases = _group.getTestcases();
        _test_size_limit = PrivilegeManager.getInstance().getFunctionalTestPrivileges().getTestSuiteSizeLimit();	
        Replayer replayer = Replayer.getInstance();
        replayer.setUsageLoggingEnabled(false);
        replayer.addReplayerListener(this);

        // -1 means no item has started yet, and startNextReplay increments before it reads the
        // list; with an empty group size()-1 is also -1, so the first call goes straight to
        // finish.
        _current_testcase = -1;
        _replays_complete = 0;
        _testcases_failed = 0;
        _cancelled = false;
        _total_replays = _testcases.size();
        
        _listener.multipleReplayStarted(_total_replays);
        
        startNextReplay();
    }
    
    private void startNextReplay(){
        if (_debug_progress) Debug.log.out("MultipleReplayController.startNextReplay()");
        
        // With a privilege limit of 3, this cancels once index 2 has played, so a fourth item
        // never starts; a null limit means no cap.
        if (_test_size_limit != null && _current_testcase == _test_size_limit-1) cancel();
        
        if (_cancelled) {
            return;    
        }
        if (_current_testcase == _testcases.size()-1) {
            finish();
            return;    
        }    
        _current_testcase++;    
        TestcaseGroupItem group_item = _testcases.get(_current_testcase);
        
        if (_debug_progress) Debug.log.out("MultipleReplayController.startNextReplay() - starting replay of testcase '"+group_item._testcase.getName()+"' in repository "+group_item._repository.getShortName());
        
        Replayer replayer = Replayer.getInstance();
        replayer.setTestcase(group_item._repository, group_item._testcase);
        replayer.setFastMode(true);
        replayer.setReplayMode(ReplayMode.UNATTENDED);
        replayer.setPlayMode(PlayMode.TESTCASE_BREAK_UNTERMINATED_LOOP);
        try {
            replayer.play();
        }catch(Exception e){
            abort(e);
            return;
        }
        
        _listener.multipleReplayProgressStart(group_item._testcase.getName());
    }
    
    private void abort(Exception e){
        if (_debug_progress) Debug.log.out("MultipleReplayController.abort()");
        stopTimer();
        Replayer replayer = Replayer.getInstance();
        replayer.requestStop();
        _listener.multipleReplayFinished(_replays_complete, true, e);
        replayer.setUsageLoggingEnabled(false);
        replayer.removeReplayerListener(this);
    }
    
    private void finish(){
        if (_debug_progress) Debug.log.out("MultipleReplayController.finish()");
        stopTimer();
        _listener.multipleReplayFinished(_replays_complete, false, null);
        Replayer replayer = Replayer.getInstance();
        replayer.setUsageLoggingEnabled(false);
        replayer.removeReplayerListener(this);
    }
    
    public void cancel(){
        if (_debug_progress) Debug.log.out("MultipleReplayController.cancel()");
        stopTimer();
        // The flag is set before the stop request so that startNextReplay returns early and
        // replayStopped does not count the stopped item as completed.
        _cancelled = true;
        Replayer replayer = Replayer.getInstance();
        replayer.requestStop();
        _listener.multipleReplayFinished(_replays_complete, true, null);
        replayer.setUsageLoggingEnabled(false);
        replayer.removeReplayerListener(this);
    }
    
    private void stopTimer(){
        if(_timer != null){
            _timer.stopTimer();
            _timer.reset();
            _timer = null;
        }    
    }

    /**
     * Returns null when no item is current, for example before start while the index is -1,
     * because the lookup exception is caught.
     */
    public Repository getRepository(){
        try {
            return _testcases.get(_current_testcase)._repository;
        } catch(Exception e){
            return null;
        }
    }
    
    public HTTPTestCaseReplay[] getReplays(){
        return _replays.toArray(new HTTPTestCaseReplay[_replays.size()]);
    }
    
    /**
     * Fired by the timer armed in replayStopped; it moves the run on to the next item.
     */
    public void timeElapsed(Timer t){
        t.stopTimer();
        startNextReplay();
    }
    
    
    public void isThinking(boolean thinking) {
    }


    public void pageCompleted(Object transaction) {
    }


    public void aboutToStartReplay() {
    }
    
    public void replayStarted(){
        // replayStopped reads this list without a null check to decide whether the item failed, so
        // it depends on this event arriving first.
        _errors = Replayer.getInstance().getReplayErrors();
        
    }
    
    public void replayPaused(){
        
    }
    
    /**
     * The item counts as complete unless the run was cancelled, and as failed when its error list
     * is non-empty; the next item is started later by a new Timer rather than directly.
     */
    public void replayStopped(){
        if(!_cancelled){
            _replays_complete++;
        }
        if(_errors.size() > 0) {
            _testcases_failed++;
        }
        
        _listener.multipleReplayProgressFinish(_replays_complete, _total_replays, _testcases_failed);
        _replays.add(Replayer.getInstance().getReplay());
        
        _timer = new Timer(2000);
        _timer.setListener(this);
        _timer.start();
    }
    
    
    public void addMultipleReplayListener(MultipleReplayListener listener){
        _listener_manger.addTarget(listener);
    }
    
    public void removeMultipleReplayListener(MultipleReplayListener listener){
        _listener_manger.removeTarget(listener);
    }
    
    
    
    
    private MethodDispatcher _listener_manger = new MethodDispatcher(MultipleReplayListener.class);
    /**
     * Every event in this class is sent through _listener, which comes from the dispatcher that
     * addMultipleReplayListener and removeMultipleReplayListener update.
     */
    protected MultipleReplayListener _listener = (MultipleReplayListener)MethodDispatcher.getImplementation(_listener_manger);
    
    private TestcaseGroup _group;
    private List<TestcaseGroupItem> _testcases;
    private int _replays_complete;
    private int _current_testcase;
    private int _total_replays;
    private int _testcases_failed = 0;
    private Integer _test_size_limit = null;
    private boolean _cancelled;
    private Timer _timer;
    private List<HTTPTestCaseReplay> _replays;
    private List<com.aldelix.util.Error> _errors;
    
    public static boolean _debug_progress = DebugProperties.getDebugState("MultipleReplayController.progress");
}
