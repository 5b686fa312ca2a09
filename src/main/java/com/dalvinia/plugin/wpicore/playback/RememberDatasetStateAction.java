/*
 * Check-box action that calls toggleRememberDatasetState on the ReplayView it was built with each
 * time it runs.
 */
package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/** Toggles whether the replay view remembers the dataset state */
class RememberDatasetStateAction extends Action {
	public RememberDatasetStateAction(String title, String tooltip, ReplayView replayView) {
		super(title, IAction.AS_CHECK_BOX);
		setToolTipText(tooltip);
		_view = replayView;
	}

	@Override
	public void run() {
		_view.toggleRememberDatasetState();
	}
	
	private ReplayView _view;

}
