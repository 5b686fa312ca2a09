/*
 * Names each application state and ties it to the singleton object that drives it, looked up on
 * each getProcess call: the recorder, the load-test controller, or the replayer for all three
 * replay states.
 */
package com.dalvinia.plugin.wpicore;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.analyzer.replay.Replayer;

/**
 * The AppState is an enumeration for the various possible
 * application states that can be set.
 */
public enum AppState {

		IDLE {
			// IDLE has no running process, so callers get null.
			public Object getProcess() { return null; }
		},
		RECORDING {
			public Object getProcess() { return Recorder.getInstance(); }
		},
		REPLAYING {
			public Object getProcess() { return Replayer.getInstance(); }
		},
		LOADTESTING {
			public Object getProcess() { return LoadtestController.getInstance(); }
		},
        REPLAYING_PAUSED {			
			public Object getProcess() { return Replayer.getInstance(); }
		},
		REPLAYING_THINKING {			
			public Object getProcess() { return Replayer.getInstance(); }
		};

		public abstract Object getProcess();
}
