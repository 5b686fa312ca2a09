package com.aldelix.util;

import java.util.Enumeration;
import java.util.Vector;

public class StateChangeManager {

	public void addStateChangeListener(StateChangeListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice.
		_listeners.add(listener);
	}
	
	public void removeStateChangeListener(StateChangeListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Creates the event and notifies the listener list
	 */
	public void notifyListeners(Object source) {

		StateChangeEvent e = new StateChangeEvent(source);

		notifyListeners(e);
	}

	/**
	 * Notifies the listener list based on the created state change event.
	 */
	public void notifyListeners(StateChangeEvent e) {

		Enumeration list = _listeners.elements();
		
		while(list.hasMoreElements() ) {
			
			// Listeners are called in registration order. An exception from one stops the rest.
			StateChangeListener listener = (StateChangeListener)list.nextElement();
                        listener.stateChanged(e);
		}
	}
	
	// List of listeners listening for this event
	private Vector _listeners = new Vector();
}
