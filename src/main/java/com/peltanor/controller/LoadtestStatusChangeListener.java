package com.peltanor.controller;

import com.peltanor.controller.client.LoadtestStatus;

/**
 * Notified by the LoadtestStatusContainer whenever the status of the running load test changes.
 */
public interface LoadtestStatusChangeListener
{
    void statusChanged(LoadtestStatus status);
}
