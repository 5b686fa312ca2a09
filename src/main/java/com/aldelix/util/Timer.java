/*
 * Daemon thread that calls one listener after every delay until stopped. A shared lock guards the
 * stop flag and listener, so another thread can stop it or swap the listener while it runs.
 */
package com.aldelix.util;

public class Timer extends Thread
{
  public Timer ( )
  {
		setName ( "Timer" );
		setDaemon ( true );
  }

  public Timer ( long delay )
  {
    _lDelay = delay;
		setName ( "Timer" );
		setDaemon ( true );
  }

  public void run ( )
  {
    while ( getStop() == false )
    {
      try
      {
        sleep ( _lDelay );
        // A null listener lets the tick pass silently.
        TimerListener tl = getListener();
        if ( tl != null )
          tl.timeElapsed(this);
      }
      catch ( InterruptedException ie )
      {
      }
      catch ( Exception ex )
      { Debug.log.out( "Timer.run() - ", ex );
      	// Kept for isError and getException; the loop keeps running and the value is never
      	// cleared.
      	_exception = ex;
      }
    }
  }
  /**
   * Interrupting the sleep skips that tick; the loop then waits a full delay again.
   */
  public void reset ( )
  { interrupt();
  }
  /**
   * The flag is checked only between ticks, so the listener may still be called once more.
   */
  public void stopTimer ( )
  {
    synchronized ( _lock )
    { _bStop = Boolean.TRUE;
    }
  }
  protected boolean getStop ( )
  {
    synchronized ( _lock )
    { return _bStop.booleanValue();
    }
  }
  public void setListener ( TimerListener l )
  {
    synchronized ( _lock )
    { _listener = l;
    }
  }
  /** The same as {@link #setListener(TimerListener)}: the timer tells one listener. */
  public void addListener ( TimerListener l )
  { setListener( l );
  }
  protected TimerListener getListener ( )
  {
    synchronized ( _lock )
    { return _listener;
    }
  }

  public boolean isError ( ) { return (_exception != null); }
  public Exception getException() { return _exception; }

  public void setDelay ( long delay )
  { _lDelay = delay;
  }

  public long getDelay ( )
  { return _lDelay;
  }

  protected void finalize() throws Throwable
  {
    stopTimer();
    super.finalize();
  }
  private long _lDelay = 1000;
  private Exception _exception = null;
  private Boolean _bStop = Boolean.FALSE;
  private final Object _lock = new Object();
  private TimerListener _listener = null;
}
