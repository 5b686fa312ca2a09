/*
 * Keeps one application state, starting at IDLE, and derives it from events of three singletons:
 * the recorder, the replayer and the load-test controller. Inner listeners registered in the
 * constructor turn each event into a setState call. setState passes only real changes on to the
 * AppStateListeners added through addAppStateListener. The shared instance is built during class
 * initialization, and dispose unregisters the three inner listeners.
 */
package com.dalvinia.plugin.wpicore;

import com.aldelix.net.WebPage;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.recorder.iHTTPRecorderListener;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.MethodDispatcher;

/**
 * The AppStateMonitor is a singleton registered with the Recorder and Replayer so can keep track of their state and
 * update the rest of the system.
 */
public class AppStateMonitor {
    
    public static AppStateMonitor getInstance() {
		return INSTANCE;
	}   

    public AppStateMonitor() {
        Recorder.getInstance().addRecorderListener(_recorder_listener);
        
        _replayer_listener = new ReplayStateListener();
        Replayer.getInstance().addReplayerListener(_replayer_listener);
        _loadtest_listener = new LoadtestControllerListener();
        LoadtestController.getInstance().addListener(_loadtest_listener);
    }
    
    public void dispose() {
        Recorder recorder = Recorder.getInstance();
        // Guarded so dispose proceeds when a singleton accessor returns null.
        if(recorder != null) {
            recorder.removeRecorderListener(_recorder_listener);
        }
        
        Replayer replayer = Replayer.getInstance();
        if(replayer != null) {
            replayer.removeReplayerListener(_replayer_listener);
        }
        
        if(_loadtest_listener != null) {
            LoadtestController.getInstance().removeListener(_loadtest_listener);
        }
    }
    
    // set the state
    private void setState(AppState state) {
		// Repeated events for the same state, such as two replayStarted calls, produce no log line
		// and no listener call.
		if (! _state.equals(state)) {
			_state = state;
			if (_debug_state) {
				Debug.log.out("AppStateMonitor.setState() - " + _state);
			}
			if (_listener != null) {
                // _listener is the implementation obtained from the same dispatcher that
                // addAppStateListener and removeAppStateListener update, so this one call is how
                // registered listeners are reached.
                _listener.applicationStateChanged(_state);
			}
		} 
	}
    
    // get the state
    public AppState getState(){
        return _state;
    }
    
    public void addAppStateListener(AppStateListener listener) {
		_listener_manger.addTarget(listener);
	}
	
	public void removeAppStateListener(AppStateListener listener) {
		_listener_manger.removeTarget(listener);
	}
    
    private MethodDispatcher _listener_manger = new MethodDispatcher(AppStateListener.class);
    /**
     * Must stay after _listener_manger, because field initializers run in textual order and the
     * dispatcher has to exist first.
     */
    protected AppStateListener _listener = (AppStateListener) MethodDispatcher.getImplementation(_listener_manger);
    
    class RecorderListener implements iHTTPRecorderListener{
        
        /* (non-Javadoc)
         * @see com.aldelix.trainer.recorder.iHTTPRecorderListener#finishedWebPage(com.aldelix.net.WebPage)
         */
        public void finishedWebPage(WebPage newPage) {
        }  
        public void finishedCommand(HttpTransaction command) {
        }

        /* (non-Javadoc)
         * @see com.aldelix.trainer.recorder.iHTTPRecorderListener#started()
         */
        public void started() {
            setState(AppState.RECORDING);        
        }

        /* (non-Javadoc)
         * @see com.aldelix.trainer.recorder.iHTTPRecorderListener#stopped()
         */
        public void stopped() {        
            setState(AppState.IDLE);        
        }
    }
    
    class ReplayStateListener implements ReplayerListener {
		public void pageCompleted(int index) {
		}
        
        /* (non-Javadoc)
         * @see com.dalvinia.analyzer.replay.ReplayerListener#aboutToStartReplay()
         */
        public void aboutToStartReplay() {
        }
        
        /* (non-Javadoc)
         * @see com.dalvinia.analyzer.replay.ReplayerListener#replayStarted()
         */
        public void replayStarted() {
            // Pause and think-time events move the state between REPLAYING, REPLAYING_PAUSED and
            // REPLAYING_THINKING. Among replay events, only replayStopped returns to IDLE.
            setState(AppState.REPLAYING);
        }
        
        public void replayPaused() {
            setState(AppState.REPLAYING_PAUSED);  
        }

        /* (non-Javadoc)
         * @see com.dalvinia.analyzer.replay.ReplayerListener#replayStopped()
         */
        public void replayStopped() {
            setState(AppState.IDLE);       
        }

        /* (non-Javadoc)
         * @see com.dalvinia.analyzer.replay.ReplayerListener#isThinking(boolean)
         */
        public void isThinking(boolean is_thinking) {
			// When thinking ends the state goes back to REPLAYING, even if it was REPLAYING_PAUSED
			// before.
			if (is_thinking) {
				setState(AppState.REPLAYING_THINKING);
			} else {
				setState(AppState.REPLAYING);
			}
        }
	}
    
    class LoadtestControllerListener implements iProcessListener{
        /* (non-Javadoc)
         * @see com.aldelix.process.iProcessListener#update(com.aldelix.process.ProcessEvent)
         */
        public void update(ProcessEvent event) {
             // event types: 0, 1 and 2; type 2 at 100 percent means the load test is over
             if(event.getType() == 2 && event.getPercentFinished() == 100) {
                 // A type-2 event at 100 percent ends the load test. A type-2 event at, say, 40
                 // percent falls through to the next branch and keeps LOADTESTING.
                 setState(AppState.IDLE);
             }
             else if(event.getType() == 1 || event.getType() == 0 || event.getType() == 2) {
                 // Any other event of type 0, 1 or 2 marks a running load test. Events of other
                 // types leave the state unchanged.
                 setState(AppState.LOADTESTING);
             }
         }
    }
	
    /**
     * Built eagerly when the class loads, which also registers the inner listeners with the three
     * singletons at that point.
     */
    private static AppStateMonitor INSTANCE = new AppStateMonitor();
    private AppState _state = AppState.IDLE;
    private RecorderListener _recorder_listener = new RecorderListener();
    private ReplayStateListener _replayer_listener;
    private LoadtestControllerListener _loadtest_listener;
    
    /**
     * Read once at class load; when true, setState logs every change.
     */
    public static boolean _debug_state = DebugProperties.getDebugState("AppStateMonitor.state");
}
