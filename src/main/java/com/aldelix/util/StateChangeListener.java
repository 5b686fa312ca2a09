package com.aldelix.util;

import java.util.EventListener;

// Interface to notify objects of a state change
public interface StateChangeListener extends EventListener {

	/**
	 * Called on the notifying thread, once per notifyListeners call.
	 */
	public void stateChanged(StateChangeEvent e);
}
