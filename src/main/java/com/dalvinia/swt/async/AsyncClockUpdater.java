/*
 * Runs a background thread that keeps posting the time elapsed since the load test result started
 * to a label through the shared AsyncUpdater. It sleeps the refresh interval between posts and
 * stops after shutdown or an interrupt.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.swt.widgets.Label;

public class AsyncClockUpdater extends Thread {

	public AsyncClockUpdater(LoadtestResult result,Label label,long refresh)
	{
		_result = result;
		_label = label;
		_updater = AsyncUpdater.getInstance();
		_refresh = refresh;
	}
	
	@Override
	public void run()
	{
		while(!_quit)
		{
			_updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _result.getStartTime(), 1));
			
			try
			{
				sleep(_refresh);
			}
			catch(InterruptedException ie)
			{
				return;
			}
		}
	}
	
	public void shutdown()
	{
		_quit = true;
	}
	
	/**
	 * Volatile so the loop in run sees a shutdown call made from another thread; one more update
	 * may still be posted after it.
	 */
	private volatile boolean _quit = false;
	
	private LoadtestResult _result;
	private long _refresh;
	private Label _label;
	private AsyncUpdater _updater;
}
