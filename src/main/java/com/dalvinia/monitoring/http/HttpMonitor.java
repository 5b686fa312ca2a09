/*
 * Public handle for one pooled HTTP endpoint monitor, wrapping its HttpMonitorImp.
 */
package com.dalvinia.monitoring.http;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledMonitor;

/**
 * The representation of the performance monitor for a HTTP endpoint.
 * 
 * @see PerformanceMonitor
 */
public class HttpMonitor extends PooledMonitor<HttpMonitorImp, HttpMonitorPool> {
	
	public HttpMonitor(HttpMonitorImp wrapped, HttpMonitorPool pool) {

		super( wrapped, pool);
	}

	@Override
	public HttpMonitor replicate() throws PerformanceMonitorException {
		// Copies the whole pool, then looks this URL up in the copy; the lookup returns an
		// existing copied monitor whose request matches, otherwise it adds a new one.
		return getPool().replicate().getRemoteMonitor(getImplementation()._transaction.getRequest().getRequestLine().getUrl());
		
	}

	HttpMonitorImp getImplementation() {
		return _monitor;
	}
}
