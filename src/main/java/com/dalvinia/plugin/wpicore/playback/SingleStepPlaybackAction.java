/*
 * Starts or resumes a replay in step mode. Both paths set up the shared Replayer with fast mode
 * off and play mode 3, then call play. The action stays enabled while a replay is playing. The
 * replay feature count is increased only on a fresh start where play returns true.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

public class SingleStepPlaybackAction extends StartReplayBaseAction {
	
	protected boolean isEnabledWhilePlaying() {
		return true;
	}
	
	
	protected void resumeReplay() {
		Replayer replayer = Replayer.getInstance();
		replayer.setFastMode(false);
		// Resuming sets the same mode as startReplay, so a paused replay continues in step mode.
		replayer.setPlayMode(3);
		play();
	}

	protected void startReplay(Repository repository, HTTPTestCase httptc) {
		// fast mode is determined here
		// true: fast mode
		// false: continuous mode
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(repository, httptc);
		replayer.setFastMode(false);
		replayer.setPlayMode(3);
		if ( play() ) {
			// Counts only a successful start; resuming a replay is never counted.
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
		}
	}
}
