/*
 * Starts or resumes a replay in fast mode. Both paths set up the shared Replayer with fast mode on
 * and play mode 1 before calling play. Only a fresh start whose play call returns true adds to the
 * replay feature count.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

public class StartFastPlaybackAction extends StartReplayBaseAction {

	//////////////////////////////////////////////
	// StartReplayBaseAction
	//////////////////////////////////////////////
	
	protected void resumeReplay() {
		Replayer replayer = Replayer.getInstance();
		// Resume sets the mode again, so a replay paused under another action continues in fast
		// mode.
		replayer.setFastMode(true);
		replayer.setPlayMode(1);
		play();		
	}
	
	protected void startReplay(Repository repository, HTTPTestCase httptc) {
		// fast mode is determined here
		// true: fast mode
		// false: continuous mode
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(repository, httptc);
		replayer.setFastMode(true);
		replayer.setPlayMode(1);
		// Counts only a successful start; resuming is never counted.
		if ( play() ) {
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
		}
	}
}
