/*
 * Reports a browser as closed externally when a process monitor for the given name pattern calls
 * processesClosed, then stops listening to it. Internal closing shuts that process monitor before
 * the base class reports the internal close.
 */
package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.dalvinia.process.ProcessMonitor;
import com.dalvinia.process.ProcessMonitorListener;

public class BrowserProcessMonitor extends BrowserInstanceCloseMonitor implements ProcessMonitorListener
{
	private ProcessMonitor _process_monitor;
	
	public BrowserProcessMonitor(String process_name_match)
	{
		 _process_monitor = new ProcessMonitor(process_name_match);
		 
		 _process_monitor.addProcessMonitorListener(this);
	}

	@Override
	public void closingInternally()
	{
		_process_monitor.closeMonitor();
		super.closingInternally();
	}

	@Override
	public void processesClosed()
	{
		notify(true);
		_process_monitor.removeProcessMonitorListener(this);
	}
}
