/*
 * Disables its action and pauses the shared Replayer when it is playing or thinking; checkState
 * enables the action in the REPLAYING and REPLAYING_THINKING states and disables it in all others.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class PausePlaybackAction extends AppStateAction {

	@Override
	public void run(IAction action) {
		// The action is disabled before pausing, and checkState enables it again while the state
		// is a replaying one.
		if (getAction() != null) {
			getAction().setEnabled(false);
		}
		Replayer replayer = Replayer.getInstance();
		if (replayer.isPlaying() || replayer.isThinking()) {
			replayer.pause();
		}
	}
	
	@Override
	public void checkState(AppState stateMachine, ISelection selection) {
		IAction action = getAction();
		if (action == null) {
			return;
		}
				
		if (! stateMachine.equals(AppState.REPLAYING) && ! stateMachine.equals(AppState.REPLAYING_THINKING)) {
			action.setEnabled(false);
		} else {
			action.setEnabled(true);
		}
	}
}
