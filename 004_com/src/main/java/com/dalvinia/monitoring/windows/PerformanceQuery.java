/*
 * Pooled collection task owning a native PDH query handle. The constructor initializes Windows
 * services and opens the handle. Each runTask, under the task lock, updates counters through the
 * handle and has every registered monitor copy data into its buffer. It then fires the queued
 * CounterUpdateEvents after releasing the lock. Monitors submit events into a bounded queue that
 * grows when full, and close releases the handle and terminates the task.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledDataCollectionTask;
import com.dalvinia.util.Clock;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

final class PerformanceQuery extends PooledDataCollectionTask<WindowsMonitorImp>
{
  PerformanceQuery(ThreadGroup group) throws PdhException
  {
    super(Clock.getDefaultClock());
    WindowsServices.winInit();
    openHandle();
  }
  
  @Override
  public void run()
  {
    runOperationLoop();
  }
  
  
  @Override
  protected void runTask()
  {
    try
    {
      Queue<CounterUpdateEvent> events = null;
      synchronized(getLock())
      {
        // Stops early when the task is no longer running, before touching the handle.
        if (!checkRunning())
          return;
        updateCounters();
        for(WindowsMonitorImp monitor : _monitors)
          monitor.collectDataIntoBuffer();
        // The queue reference is taken under the lock, and events fire after it is released, so
        // listener code runs without holding the lock.
        events = _event_queue;
      }
      firePerformanceDataEvents(events);
    }
    catch(PerformanceMonitorException pme)
    {
      Debug.log.out("WindowsPerformanceQuery.run() - error attempting to update counters", pme);
      //PerformanceQuery was closed?
      if (_handle == 0)
      {
        Debug.log.out("WindowsPerformanceQuery.run() - Query was closed, aborting...");
        terminate();
      }
    }
  }
  
  private native void openHandle() throws PdhException;
    
  
  @Override
  protected void close() throws PerformanceMonitorException
  {
    // Closing the handle under the lock keeps runTask from using it mid-close. terminate runs
    // after the lock is released.
    synchronized(getLock())
    {
      super.close();
      if (_handle != 0)
        closeHandle();
    }
    terminate();
  }


  @Override
  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }


  void submitPerformanceDataEvent(CounterUpdateEvent evt)
  {
    synchronized(getLock())
    {
      // When offer fails, the new capacity is the monitor count, or double the queued count if
      // that is not smaller. Example: 5 queued and 3 monitors gives 10. drainTo keeps the existing
      // events in order before the retry.
      while(!_event_queue.offer(evt))
      {
        int size = _monitors.size();
        if (_event_queue.size() >= size)
          size = _event_queue.size()*2;
        BlockingQueue<CounterUpdateEvent> bigger = new ArrayBlockingQueue<CounterUpdateEvent>(size);
        _event_queue.drainTo(bigger);
        _event_queue = bigger;
      }
    }
  }
  
  static void firePerformanceDataEvents(Queue<CounterUpdateEvent> queue)
  {
    CounterUpdateEvent event;
    while((event = queue.poll()) != null)
      event.fire();
  }

  
  private native void closeHandle() throws PdhException;
  
  private static native void updateCounters(long handle) throws PdhException;
  
  void updateCounters() throws PdhException
  {
    updateCounters(_handle);
  }

  /**
   * Zero is treated as "no open query" by runTask and close.
   */
  long _handle = 0L;
  private BlockingQueue<CounterUpdateEvent> _event_queue = new ArrayBlockingQueue<CounterUpdateEvent>(5);

}
