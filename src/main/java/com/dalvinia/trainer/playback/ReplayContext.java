/*
 * Holds three on/off switches for saving errors, error pages and warnings during replay. Each
 * starts as true and is volatile, so a change made on one thread is seen by others without
 * locking.
 */
package com.dalvinia.trainer.playback;

public class ReplayContext
{
  public boolean isErrorSavingEnabled() { return _error_saving_enabled; }
  public void setErrorSavingEnabled(boolean error_saving_enabled) { _error_saving_enabled = error_saving_enabled; }
  
  public boolean isErrorPageSavingEnabled() { return _error_page_saving_enabled; }
  public void setErrorPageSavingEnabled(boolean error_page_saving_enabled) { _error_page_saving_enabled = error_page_saving_enabled; }
  
  public boolean isWarningSavingEnabled() { return _warning_saving_enabled; }
  public void setWarningSavingEnabled(boolean warning_saving_enabled) { _warning_saving_enabled = warning_saving_enabled; }

  
  
  private volatile boolean _error_page_saving_enabled = true;
  private volatile boolean _error_saving_enabled = true;
  private volatile boolean _warning_saving_enabled = true;
}
