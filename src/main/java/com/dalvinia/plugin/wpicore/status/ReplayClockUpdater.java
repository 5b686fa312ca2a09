/*
 * A background thread that updates a label about every 130 ms for a replaying virtual user. While
 * the user is thinking, it shows a countdown to the wake-up time with a leading minus; otherwise
 * it shows the time since the start time. The constructor calls AsyncUpdater.addDisposeListener
 * with true, and shutdown, also reached through label disposal, sets the volatile stop flag and
 * makes the same call with false. The caller must start the thread.
 */
package com.dalvinia.plugin.wpicore.status;

import com.aldelix.util.DateUtil;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.VirtualUser;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;

/**
 *  A time keeper for replay tracks.
 */

class ReplayClockUpdater extends Thread implements DisposeListener
{
  public ReplayClockUpdater(long start_time, Label replay_label, VirtualUser user, AsyncUpdater updater)
  {
    _start_time = start_time;
    _label = replay_label;
    _vuser = user;
    _updater = updater;
    
    _updater.addDisposeListener(_label, this, true);
  }
	
	public void run()
	{
		while(!_quit)
		{
		      // while thinking, count down to the wake-up time
		      if(_vuser.isThinking())
		      {
		          _updater.updateLabel(_label, "-" + DateUtil.toDurationString(_vuser.getThinkWakeupTime() - System.currentTimeMillis(), 0));
		      }
		      else
		      {
		          // otherwise show the time elapsed since the start
		          _updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));
		      }

		      try
		      {
		          sleep(130);
		      }
		      catch(InterruptedException e)
		      {
		          // An interrupt ends the loop immediately.
		          return;
		      }
		}  
	}
	
	public void widgetDisposed(DisposeEvent e)
	{
		shutdown();
	}

	public void shutdown()
	{
		_quit = true; 
		_updater.addDisposeListener(_label, this, false);
	}
	
	private volatile boolean _quit = false;
	private long _start_time;
	final Label _label;
	private VirtualUser _vuser;
	private AsyncUpdater _updater;
}
