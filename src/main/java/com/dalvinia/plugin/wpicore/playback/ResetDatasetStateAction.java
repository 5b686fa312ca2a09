/*
 * Menu push-button action whose each run calls the owning ReplayView's resetDatasetState, which
 * resets the Replayer's parameter provider.
 */
package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

class ResetDatasetStateAction
extends Action
{
	public ResetDatasetStateAction(String label, String tooltip, ReplayView view) {
		super(label, IAction.AS_PUSH_BUTTON);
		setToolTipText(tooltip);
		_view = view;
	}

	public void run() {
		_view.resetDatasetState();
	}

	private ReplayView _view;
}
