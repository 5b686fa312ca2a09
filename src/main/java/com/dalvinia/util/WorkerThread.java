package com.dalvinia.util;

/**
 * A thread that repeatedly calls doWork() while haveWorkToDo() reports work to do, and otherwise
 * waits until receivedWork() or dispose() is called.
 *
 * Example use:
 * Say that a long procedure needs to operate on each item in a queue.  The WorkerThread can be configured
 * to remove the next item from the queue and process it in its own thread, and keep processing until the
 * queue is empty.
 *
 */
public abstract class WorkerThread implements Runnable
  {
  /**
   * Construct a daemon worker thread
   */
  public WorkerThread()
    {
    this(true);
    }

  /**
   * Construct a worker thread
   * @param daemon specifies whether the thread should be configured as daemon or not
   */
  public WorkerThread(boolean daemon)
    {
    // The thread is created but not started; start() must be called.
    _thread = new Thread(this);
    _thread.setDaemon(daemon);
    }

  /** Create a daemon task with the given name
   */
  public WorkerThread(String name)
    {
    // Daemon, like the no-argument constructor.
    this();
    this.setName(name);
    }

  /**
   * Create a daemon worker thread with the given name and the given priority.
   */
  public WorkerThread(String name, int priority)
    {
    this();
    this.setName(name);
    this._thread.setPriority(priority);
    }

  /**
   * Create a worker thread in the given thread group
   * @param grp the thread group for the newly-created worker
   * @see Thread
   */
  public WorkerThread(ThreadGroup grp)
    {
    super();
    // Unlike the other constructors, the daemon status is not set here; it is inherited from the
    // creating thread.
    _thread = new Thread(grp, this);
    }

  /**
   * Sets whether or not the worker thread is a daemon thread
   */
  public void setDaemon(boolean daemon)
    {
    // Thread.setDaemon() throws IllegalThreadStateException once the thread has started.
    this._thread.setDaemon(daemon);
    }

  /** Start the worker thread. */
  public void start()
    {
    // A Thread can be started only once; a second call throws IllegalThreadStateException.
    _thread.start();
    }


  public void setName(String name)
    {
    _thread.setName(name);
    }

  public String getName()
    {
    return _thread.getName();
    }


  /** @return true if the worker thread is doing work */
  public boolean isWorking()
    {
    return _working;
    }

  /** Dispose of the thread.  The thread will end when it finishes processing the current request
   * @see #finish()
   * @see #shutdownReady()
   */
  public void dispose()
    {
    // Set before notifying, so the woken worker's loop condition sees it.
    _dispose = true;
    synchronized(this)
      {
      // the worker thread might be in the wait() state.  notify() as a wake-up
      this.notify();
      }
    }

  /**
   * Wait for the worker thread to stop working.
   * @param max_wait the longest number of milliseconds to wait for the thread. If 0, thread is waited for indefinitely.
   * @throws InterruptedException if interrupted while waiting for the worker thread
   * @see Thread#join()
   */
  public void join(long max_wait) throws InterruptedException
    {
    // run() ends only after finish() returns, so a completed join also covers the cleanup.
    _thread.join(max_wait);
    }

  /**
   * Set the priority of the underlying thread object
   * @see Thread#setPriority(int)
   */
  public void setPriority(int priority)
    {
    _thread.setPriority(priority);
    }


  /** @return true if the current thread is this object's worker thread */
  public boolean inWorker()
    {
    if (_thread == Thread.currentThread())
      {
      return true;
      }
    return false;
    }

  /**
   * Retrieve the worker thread
   * @return the worker thread
   */
  public Thread getWorkerThread()
    {
    return _thread;
    }

  /** @return whether or not the worker thread has been set up to dispose of itself */
  protected boolean shutdownReady()
    {
    return _dispose;
    }

  /**
   * Retrieve the current stack trace of the worker thread
   * @return the stack trace
   */
  public StackTraceElement[] getStackTrace()
    {
    return _thread.getStackTrace();
    }

  /** run() which calls haveWorkToDo() to see if there is any work to do and doWork() when there is */
  public void run()
    {
    // Checked between units of work; dispose() during doWork() takes effect after it returns.
    while (! shutdownReady())
      {
      synchronized (this)
        {
        // Checked while holding the lock, and receivedWork() needs the same lock. A notify
        // therefore cannot land between this check and wait(), since wait() releases the lock
        // atomically.
        if (!haveWorkToDo())
          {
          // work around nasty notify() lost problem:
          _have_work = false;
          do
            {
            try
              {
              // A timeout (100 s) or an interrupt does not end the wait; only _have_work or
              // dispose() does.
              wait(100000);
              }
            catch (InterruptedException e) { /* okay for this to happen */  }
            }
          while (!_have_work
              && !shutdownReady());
          // Re-checks shutdown, then haveWorkToDo(), from the top.
          continue;
          }
        }
      // doWork() runs outside the lock, so receivedWork() and dispose() do not block while work is
      // in progress.
      _working = true;
      try
        {
        this.doWork();
        }
      finally
        {
        // Cleared even if doWork() throws. Such an exception ends run() here, and finish() is not
        // called in that case.
        _working = false;
        }
      }
    // Runs on the worker thread after the loop has seen shutdownReady().
    this.finish();
    }

  /**
   * Return whether or not the method should do work.
   * Called from the worker thread while synchronized on this object.
   *
   * @return whether or not there is work to do
   */
  public abstract boolean haveWorkToDo();

  /** Do the work.  This code is executed in the worker thread of this object */
  public abstract void doWork();

  /**
   * Called automatically from the run() method in the worker thread once shutdown
   * is ready, just before the thread ends, so that any cleanup can be done.
   */
  protected void finish()
    {
    }

  public void receivedWork()
    {
    synchronized (this)
      {
      // Written under the lock that the worker's wait loop reads it under.
      _have_work = true;
      // wake the worker thread if it is waiting; only the worker thread waits on this object
      this.notify();
      }
    }


  private volatile boolean _dispose = false;
  private volatile boolean _working = false;
  /**
   * Not volatile; it is only read and written inside synchronized(this).
   */
  private boolean _have_work = false;


  protected final Thread _thread;

  }
