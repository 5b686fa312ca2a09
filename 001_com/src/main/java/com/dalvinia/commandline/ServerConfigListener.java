/*
 * Reports each server monitor configuration event as a one-line message on standard error that
 * names the host. The state-change message reads the enabled flag at the moment of the callback,
 * so it prints "enabled" or "disabled" to match the configuration's current state.
 */
package com.dalvinia.commandline;

import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;

/**
 * Listens for ServerMonitorConfiguration events and prints them to standard error.
 */
class ServerConfigListener implements ServerMonitorConfigurationListener
  {
    @Override
    public void configurationAdded(ServerMonitorConfiguration config)
      {
        System.err.println("Server monitor " + config.getHost() + " added.");
      }


    @Override
    public void configurationStateChanged(ServerMonitorConfiguration config)
      {
        System.err.println("Server monitor " + config.getHost() + " is now " + (config.isEnabled() ? "enabled" : "disabled") + ".");
      }


    @Override
    public void configurationRemoved(ServerMonitorConfiguration config)
      {
        System.err.println("Server monitor " + config.getHost() + " removed.");
      }
  }
