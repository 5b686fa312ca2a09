/*
 * Counts completed and failed steps. Each time checkForCancellation is called, it logs a progress
 * line if enough time has passed and the completed count has moved. Failures are logged at once
 * with their message.
 */
package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

class EngineStatusProgressListener implements ConcurrentStepProgressListener
{
  public EngineStatusProgressListener( MessageFormat status_message, MessageFormat failure_message, int total_tasks )
  {
    _status_message = status_message;
    _failure_message = failure_message;
    _tasks_total = total_tasks;
  }
  
  @Override
  public void stepCompleted()
  {
    _completed_tasks++;
    
  }

  @Override
  public void checkForCancellation()
  {
    long now = System.nanoTime();
    // Report progress at most every few seconds, and only when something has changed.
    if( TimeUnit.NANOSECONDS.toSeconds( now - _timestamp_last_message ) > 2 && _completed_at_last_message != _completed_tasks )
    {
      Debug.log.out( _status_message.format( new Object[]{ _completed_tasks, _tasks_total } ) );
      _completed_at_last_message = _completed_tasks;
      _timestamp_last_message = now;
    }
  }

  @Override
  public void stepFailed( Exception ex )
  {
    _failed_tasks++;
    // Runtime exceptions are also logged with their trace; other exceptions get only the formatted
    // failure message.
    if( ex instanceof RuntimeException )
    {
      Debug.log.out( "Critical error", ex );
    }
    Debug.log.out(  _failure_message.format( new String[] { ex.getLocalizedMessage() } ) );
  }
  
  private int _completed_tasks = 0;
  private int _failed_tasks = 0;
  /**
   * Starting at -1 lets the first check report even when no step has completed.
   */
  private int _completed_at_last_message = -1;
  private long _timestamp_last_message = System.nanoTime() - TimeUnit.SECONDS.toNanos( 20 ); // make the first report seem slightly "old" so that it reports
  private final int _tasks_total;
  private final MessageFormat _status_message;
  private final MessageFormat _failure_message;

}
