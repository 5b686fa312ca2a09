/*
 * A background thread that rewrites a label with the time elapsed since a given start time about
 * every 130 ms, until it is shut down. The caller starts it. The constructor registers it as a
 * dispose listener on the label through asyncIfNotDisposed, so disposing the label calls shutdown.
 * shutdown sets the volatile flag that the loop checks and detaches the listener in the same way.
 */
package com.dalvinia.plugin.wpicore.status;

import com.aldelix.util.DateUtil;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;

class RecordClockUpdater extends Thread implements DisposeListener
{
  public RecordClockUpdater(long start_time, Label record_label, AsyncUpdater updater)
  {
    _start_time = start_time;
    _label = record_label;
    _updater = updater;
    
    AsyncUpdater.asyncIfNotDisposed(_label, new Runnable()
    {
    	public void run()
    	{
    		_label.addDisposeListener(RecordClockUpdater.this);
    	}
    });
  }
  
  public void run()
  {
    while(!_quit)
    {
      _updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));
      
      try
      {
        sleep(130);
      }
      catch(InterruptedException e)
      {
        // An interrupt ends the thread at once without waiting for the flag.
        return;
      }
    }
  }
  
  public void shutdown()
  {
    _quit = true;

	AsyncUpdater.asyncIfNotDisposed(_label, new Runnable()
	{
		public void run()
		{
			_label.removeDisposeListener(RecordClockUpdater.this);
		}
	});
  }
  
  public void widgetDisposed(DisposeEvent e)
  {
    shutdown();
  }

  private volatile boolean _quit = false;
  private long _start_time;
  final Label _label;
  private AsyncUpdater _updater;
}
