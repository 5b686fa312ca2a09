/*
 * Server monitor driven by an HttpMonitor; closing it hands the performance monitor back through
 * the manager's monitor pool, the pool that HttpServerMonitorConfiguration draws it from.
 */
package com.dalvinia.servers;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.http.HttpMonitor;

class HttpServerMonitor extends ServerSpmMonitor<HttpMonitor>
{
	public HttpServerMonitor(HttpServerMonitorConfiguration config, HttpMonitor monitor)
	{
		super(config, monitor);
	}


	@Override
	protected void closePerformanceMonitor() throws PerformanceMonitorException
	{
		_manager.getMonitorPool().closeMonitor(_performance_monitor);
	}

}
