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

/**
 * This class provides low level access to the Windows Performance Data Helper library (PDH)
 * for executing counter queries and obtaining current values.
 */
final class PerformanceQuery extends PooledDataCollectionTask<WindowsMonitorImp>
{
    /////////////////////////////////////////////////////////////////////////////////////
    ////
    ////                       DEVELOPER CONSTRUCTION INTERFACE
    ////
    
    /**
     * Initializes the Windows services and opens a new PDH query handle.
     * 
     * @throws PdhException if the query handle cannot be opened
     */
    PerformanceQuery(ThreadGroup group)
    throws PdhException
    {
        super(Clock.getDefaultClock());
        WindowsServices.winInit();
        openHandle(); /* throws PdhException */
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    ////
    ////                             Runnable Interface
    ////
    
    public void run()
    {
        runOperationLoop();
    }
    
    protected void runTask()
    {
        try
        {
          Queue<CounterUpdateEvent> events = null;
          // The running check, counter update and buffer collection share the lock, so close
          // cannot release the handle partway through an update.
          synchronized (getLock()) {
              if (!checkRunning())
                  return;
              updateCounters();
              for (WindowsMonitorImp monitor : _monitors) {
                  monitor.collectDataIntoBuffer();
              }
              // The queue reference is captured under the lock. If a later submit swaps in a
              // bigger queue, events already drained into it fire on a later cycle.
              events = _event_queue;
          }
          // events are fired after the lock is released
          firePerformanceDataEvents(events);
        }
        catch (PerformanceMonitorException pme) {
            Debug.log.out("WindowsPerformanceQuery.run() - error attempting to update counters", pme);
            // A zero handle means the query was closed, so the loop stops instead of failing on
            // every cycle.
            if (_handle == 0)
            {
                Debug.log.out("WindowsPerformanceQuery.run() - Query was closed, aborting...");
                terminate();
            }
        }
    }
   
    private native void openHandle()
    throws PdhException;
    
    protected void close()
    throws PerformanceMonitorException
    {
        // closeHandle is skipped when _handle is 0, so a repeated close (for example from
        // finalize) does not call it again.
        synchronized (getLock()) {
            super.close();
            if (_handle != 0)
                closeHandle(); // throws PerformanceMonitorException
        }
        // terminate is called outside the lock.
        terminate();
    }
    
    protected void finalize()
    throws Throwable
    {
        // This may run after an explicit close. The zero-handle check there avoids a second
        // closeHandle.
        close(); // throws PerformanceMonitorException
        super.finalize();
    }
    
    void submitPerformanceDataEvent(final CounterUpdateEvent evt)
    {
        synchronized (getLock())
        {
            // The queue is always full when offer fails. The new capacity is the monitor count, or
            // double the current size if that is already at least the monitor count. For example,
            // 5 queued events with 3 monitors grow to 10 slots. The new capacity always exceeds
            // the old size, so drainTo moves every event in order.
            while (!_event_queue.offer(evt)) {
                // grow the queue to at least the number of monitors, doubling when already that large
                int size = _monitors.size();
                if (_event_queue.size() >= size) size = _event_queue.size() * 2;
                BlockingQueue<CounterUpdateEvent> bigger = new ArrayBlockingQueue<CounterUpdateEvent>(size);
                _event_queue.drainTo(bigger);
                _event_queue = bigger;
            }
        }
    }
    
    static void firePerformanceDataEvents(Queue<CounterUpdateEvent> queue)
    {
        // Events fire on the caller's thread, in queue order, until the queue is empty.
        for (CounterUpdateEvent evt; (evt = queue.poll()) != null;)
        {
            evt.fire();
        }
    }
    
    private native void closeHandle() throws PdhException;
    
    private static native void updateCounters(long handle)
    throws PdhException;
    
    void updateCounters() throws PdhException
    {
        updateCounters(_handle); 
    }
     
    /**
     * Zero means no PDH query is open.
     */
    long _handle = 0;
    /*
     * Events submitted during an update are queued here and dispatched only after
     * the counters have been updated.
     */
	private BlockingQueue<CounterUpdateEvent> _event_queue = new ArrayBlockingQueue<CounterUpdateEvent>(5);
}
