package com.dalvinia.plugin.wpicore;

/**
 * Told by the AppStateMonitor each time the application moves to another state (idle,
 * recording, replaying, load testing).
 */
public interface AppStateListener {

    public void applicationStateChanged(AppState state);

}
