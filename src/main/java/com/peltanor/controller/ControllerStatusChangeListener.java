package com.peltanor.controller;

import com.peltanor.controller.client.ControllerStatus;

/**
 * Notified by the ControllerStatusContainer whenever the controller status changes.
 */
public interface ControllerStatusChangeListener
{
    void statusChanged(ControllerStatus status);
}
