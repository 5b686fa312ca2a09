/*
 * Holds the controller's current status and forwards changes to listeners registered with the
 * dispatcher; HeadlessController sets it as a test moves through its states.
 */
package com.peltanor.controller;

import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.dalvinia.util.MethodDispatcher;

/**
 * ControllerStatus holder. All changes to the status will notify listeners.
 */
public class ControllerStatusContainer
{	
    private MethodDispatcher _listener_manger = new MethodDispatcher(ControllerStatusChangeListener.class);
    protected ControllerStatusChangeListener _listener = (ControllerStatusChangeListener)MethodDispatcher.getImplementation(_listener_manger);

    ControllerStatus _status = new ControllerStatus(ControllerState.IDLE);
	
	public ControllerStatusContainer()	{  }
		
    public ControllerStatus getStatus()	{ return _status; }
    
    public void setStatus(ControllerStatus status)    {
        // Equal statuses are dropped, so setting the same status twice notifies listeners only
        // once; equality is whatever ControllerStatus.equals defines.
        if ( !status.equals(_status) ) {
            _status = status;
            _listener.statusChanged(status);
        }
    }

    public void addControllerStatusChangeListener(ControllerStatusChangeListener listener) {
        _listener_manger.addTarget(listener);
        // A new listener is called at once with the current status, so it starts in sync without
        // waiting for the next change.
        listener.statusChanged(_status);
    }
    
    public void removeControllerStatusChangeListener(ControllerStatusChangeListener listener) {
    	_listener_manger.removeTarget(listener);
    }
}
