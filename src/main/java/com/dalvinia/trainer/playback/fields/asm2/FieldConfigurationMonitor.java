/*
 * Tracks the search as it runs without adding any assignments: it records the field most recently
 * searched and how many fields it has seen. The newest instance publishes itself in a static
 * volatile field, so the static getters can report progress from any thread.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

public class FieldConfigurationMonitor 
implements FieldConfigurationDetector
{
  public FieldConfigurationMonitor()
  {
    _started_timestamp = System.currentTimeMillis();
    // Constructing a monitor replaces any earlier one as the instance the static getters read.
    _current_monitor = this;
  }
  
  
  public AssignmentConfidence getMaximumConfidence()
  {
    return AssignmentConfidence.DEFINITE;
  }

  public void findAssignments( final FieldAssignmentHarness harness,
                               final FieldSource fieldsource,
                               final AssignmentCollector collector,
                               final ConfiguredTransactionIndex index )
  {
    _currently_working_on = fieldsource.getField();
    // The collector is never used, so this detector never adds an assignment.
    _count++;
  }
  
  
  /**
   * Returns null when no monitor exists or no field has been searched yet.
   */
  public static FieldFacade getMostRecentFieldFacade()
  {
    if( _current_monitor == null )
    {
      return null;
    }
    else
    {
      return _current_monitor._currently_working_on;
    }
  }
  
  
  public static long getFieldCount()
  {
    if( _current_monitor == null )
    {
      return 0;
    }
    else
    {
      return _current_monitor._count;
    }
  }
  
  
  /**
   * Milliseconds since the current monitor was constructed, or 0 when there is none.
   */
  public static long getDuration()
  {
    if( _current_monitor == null )
    {
      return 0;
    }
    else
    {
      return System.currentTimeMillis() - _current_monitor._started_timestamp;
    }
  }
  
  
  
  private volatile long _count = 0;
  
  private volatile FieldFacade _currently_working_on = null;
  
  private long _started_timestamp;

  private static volatile FieldConfigurationMonitor _current_monitor = null;
  
}  // class FieldConfigurationMonitor
