package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;

/**
 * Listens to {@link RemotePlaybackEngine} notifications to determine if its
 * timer should run.  If so, the timer is maintained in a thread that
 * is based on the engine's shutdown after idle setting duration.
 */
class
IdleEngineTerminator	implements PlaybackEngineStatusListener
{
	public
	IdleEngineTerminator(final RemotePlaybackEngine engine)
	{
		_engine = engine;
		_engine.addPlaybackEngineStatusListener(this);
		// Evaluates the current status once, so the timer starts if the engine is already idle.
		// The listener is added first, so a change in between is not missed; a repeated notice is
		// harmless.
		statusChanged(engine.getStatus().ordinal());
	}
	
	public synchronized void
	statusChanged(int code)
	{
		// The code is an EngineStatus ordinal. An out-of-range code throws
		// ArrayIndexOutOfBoundsException.
		EngineStatus engine_status = EngineStatus.values()[code];
		boolean	 run_timer = false;
		switch(engine_status)
		{
			case IDLE:
			case STOPPING:
				run_timer = true;
				break;
			case INITIALIZING:
			case RUNNING:
				run_timer = false;
				break;
			// Any other status leaves run_timer false, so the timer stops as for RUNNING.
			default:
				break;
		}
		// Acts only on a change of state, so repeated IDLE notices do not restart the countdown.
		if( _run_timer != run_timer)
		{
			_run_timer = run_timer;
			reset();
		}
	}
	
	public synchronized void
	reset()
	{
		// reset the timer only if needed
		if(_engine.isIdleTerminationEnabled() && _run_timer)
		{
			// Cancels the old countdown first, so at most one timer thread is live.
			if(_thread!=null)
			{
				_thread.cancel();
				_thread = null;
			}
			_thread = new TerminationTimerThread(_engine.getIdleTerminationDuration());
		}
		else if(_thread!=null)
		{
			_thread.cancel();
			_thread = null;
		}
	}
	
	private RemotePlaybackEngine	_engine;
	private TerminationTimerThread	_thread;
	private boolean					_run_timer  = false;
}
