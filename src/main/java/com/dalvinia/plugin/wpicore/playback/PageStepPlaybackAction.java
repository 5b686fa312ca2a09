package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

/**
 * Action to start (or resume) page-step replay in the active testcase.
 * @see StartReplayBaseAction
 */
public class PageStepPlaybackAction extends StartReplayBaseAction {
    /** {@inheritDoc} */
    @Override
    protected void resumeReplay () {
        // Resuming keeps the replayer's current testcase and only resets the mode before playing.
        Replayer player = Replayer.getInstance();
        player.setFastMode(false);
        // Fast mode off and play mode 2 must both be set before play().
        player.setPlayMode(2); // page-step mode

        play();
    }

    /** {@inheritDoc} */
    @Override
    protected void startReplay (Repository repository, HTTPTestCase testcase) {
        Replayer player = Replayer.getInstance();
        // The testcase is set before the mode and play() so replay starts on this testcase.
        player.setTestcase(repository, testcase);
        player.setFastMode(false);
        player.setPlayMode(2); // page-step mode

        play();

        // Usage is counted only for fresh starts, not for resumes.
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount (SessionLog.FEATURE_REPLAY );
    }

    /**
     * Override, page-step can be invoked while already playing
     * @see com.dalvinia.plugin.wpicore.playback.StartReplayBaseAction#isEnabledWhilePlaying()
     */
    @Override
    protected boolean isEnabledWhilePlaying() {
        // This stays enabled during replay so the user can step page by page while playing.
        return true;
    }
}
