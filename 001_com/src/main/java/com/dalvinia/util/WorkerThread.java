package com.dalvinia.util;

/**
 * Base for a thread that sleeps until receivedWork() or dispose() is called, then runs doWork()
 * repeatedly while haveWorkToDo() returns true.
 */
public abstract class WorkerThread implements Runnable
{
  public WorkerThread()
  {
    this(true);
  }
  
  /**
     Constructor
     @param daemon indicates this thread is a daemon thread or not.
    */
  public WorkerThread(boolean daemon){
    _thread = new Thread(this);
    _thread.setDaemon(daemon);
  }
  
  public WorkerThread(String name){
    this();
    setName(name);
  }
  
  public WorkerThread(String name,int priority){
    this();
    setName(name);
    _thread.setPriority(priority);
  }
  /**
   * This thread takes its daemon status from the thread that constructs it, not from the default
   * of true used by the other constructors.
   */
  public WorkerThread(ThreadGroup group){
    _thread =new Thread(group,this);
  }
  
  /**
     Set to true if this is a daemon thread
    */
  public void setDaemon(boolean value){
    // Must be called before start(), because Thread rejects daemon changes on a live thread.
    _thread.setDaemon(value);
  }
  
  /**
     Starts this worker thread
    */
  public void start(){
    _thread.start();
  }
  public void setName(String name){
    _thread.setName(name);
  }
  public String getName()
  {
    return _thread.getName();
  }
  /**
     This is the function which implements the tasks to be run in the 
     worker thread.
    */
  public abstract void doWork();
  
  /**
     This method is here to allow a worker thread to sleep until there is
     something to do.  If this thread has work to do, then this methods should
     return true.  Otherwise, return false.
  */
  public abstract boolean haveWorkToDo();
  
  /**
     Indicates that this worker thread is currently working or not.  This will
     be false after finish() returns.
    */
  public boolean isWorking(){
    return _working;
  }
  /***
      Marks this worker thread for disposal.  The worker thread will relinquish
      upon completion of its current task.
   */
  public void dispose(){
    // The flag is set before the notify, so the waiting loop sees it when it wakes. A doWork()
    // call already in progress still runs to the end.
    _dispose = true;
    synchronized(this){
      notify();
    }
  }
  
  /***
      Joins on the underlying thread.
   */
  public void join(long max_wait)
    throws InterruptedException
  {
    _thread.join(max_wait);
  }
  /**
     Sets the priority of this thread.
  */
  public void setPriority(int priority){
    _thread.setPriority(priority);
  }
  
  /**
     Returns true only if called from the worker thread itself.
  */
  public boolean inWorker(){
    return _thread == Thread.currentThread();
  }
  
  /***
      Returns the thread of this worker.
   */
  public Thread getWorkerThread(){
    return _thread;
  }
  
  /**
     Returns false if no call to dispose() has been made yet.
  */
  protected boolean shutdownReady(){
    return _dispose;
  }
  
  /**
     Used to indicate when to shutdown.
  */
  private volatile boolean _dispose = false;
  
  /**
     True when this worker thread is working.
  */
  private volatile boolean _working = false;
  
  /**
     Implementation of Runnable's run().
  */
  public void run()
  {
    while(!shutdownReady()){
      // The work check, the reset of _have_work and wait() all hold this lock, so receivedWork()
      // cannot set the flag in a gap between them.
      synchronized(this){
	if(!haveWorkToDo()){
	  _have_work = false;
	  // Spurious wakeups and the 100-second timeout both loop back here. Interrupts are swallowed,
	  // so only dispose() stops the worker.
	  do{
	    try{
	      wait(100000
		   /* wake up every 100 seconds, even if nothing 
		    * has happened.
		    */
		   );
	    }catch(InterruptedException ie){
	      // ignore
	    }
	  }while(!_have_work && !shutdownReady());
	  // re-check for work and shutdown
	  continue;
	}
      }
	
      //do work
      _working = true;
      // If doWork() throws, _working is still cleared, but the exception ends run() without
      // calling finish().
      try{
	doWork();
      }finally{
	_working = false;
      }
    }
    // Runs once, on the worker thread, after the loop sees dispose().
    finish();
  }
  
  protected void finish(){
    //nothing to do here
  }
  
  public void receivedWork(){
    // Setting the flag under the lock keeps a wake-up from being lost while the worker is between
    // checks.
    synchronized(this){
      _have_work = true;
      notify();
    }
  }
  private boolean _have_work = false;
  /**
     Returns the stack trace for the underlying thread.
  */
  public StackTraceElement[] getStackTrace(){
    return _thread.getStackTrace();
  }
  protected final Thread _thread;
}
