/*
 * Callback contract between the loadtest edit panels and their owner: the panels read profile,
 * repository, test duration and modifiability through it and report field changes by panel name
 * and event code.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;

public abstract interface EditPanelUser
{
  public abstract LoadProfile getLoadProfile();

  public abstract Repository getRepository();
  
  public abstract Duration getTestDuration();

  public abstract void handleEvent(String panelName, int eventType);
  
  public abstract boolean isModifiable();
  
  public abstract boolean hasLegacyHostnameRedirect();
}
