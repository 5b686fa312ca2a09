package com.dalvinia.monitoring.http;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.MonitorPool;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The representation of a pool of the performance monitors which can
 * access the status of HTTP endpoints.<br>
 * <br>
 * The pool maintains one thread which periodically requests the monitor
 * content from remote endpoints.<br>
 * <br>
 * Pools are strict dictionaries. Each URL being monitored must be unique within the pool.
 * Attempting to retrieve the monitor for an endpoint, for which a correct monitor already exists,
 * will return the referenced monitor.
 * 
 * @see PerformanceMonitor
 */
public class HttpMonitorPool extends MonitorPool<HttpMonitorImp, HttpMonitor, HttpUrl> {

	/**
	 * Creates a HttpMonitorPool with a RequestInitiator to access the content.
	 * 
	 * @param threads The thread group for the pool.
	 */
	public HttpMonitorPool(ThreadGroup threads) {
		
		// Each pool gets its own RequestInitiator, and so its own client.
		super("Http Performance Status Requester", NAME_COUNTER, threads, new RequestInitiator(threads));
	}

	@Override
	public HttpMonitor getRemoteMonitor(HttpUrl url) {

		boolean use_proxy;
		
		// The proxy decision is fixed into the request before the lookup. If it cannot be
		// determined, a direct request is used instead of failing.
		try { use_proxy = ((RequestInitiator) _data_collector.getTask())._client.
					getContext().getProxyCalculator().getProxyAddress(url.getHost(), url.toString()) != null; }
		catch(Exception ex) {
				
			Debug.log.out("HttpMonitorPool: Unable to determine proxy for " + url + " continuing without proxy", ex);
			use_proxy = false;
		}
	
		HttpRequest request = HttpRequestFactory.createGET(url, use_proxy);
		
		// The scan and the add share the start/stop lock, so two callers asking for the same
		// request cannot both add a monitor.
		synchronized(_data_collector.getStartStopLock()) {

			for(HttpMonitor monitor: _monitors) {
			
				// Matching is by request equality, so the proxy choice is part of the match as
				// well as the URL.
				if(monitor.getImplementation()._transaction.getRequest().equals(request)) { return monitor; }
			}
		
			HttpMonitorImp monitor_imp = new HttpMonitorImp(_data_collector, request);
			HttpMonitor monitor = new HttpMonitor(monitor_imp, this);
	
			addMonitor(monitor);
	
			return monitor;
		}		
	}

	public HttpMonitorPool replicate() throws PerformanceMonitorException {
	
		HttpMonitorPool replicated = new HttpMonitorPool(_data_collector.getThreadFactory().getThreadGroup());
	
		// The copy's lock is taken first, then this pool's.
		synchronized(replicated._data_collector.getStartStopLock()) {
		
			try {
				synchronized(_data_collector.getStartStopLock()) {
	
					// One list is reused for every monitor and cleared after each; 30 is only the
					// initial capacity.
					List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>(30);

					for(HttpMonitor hm: _monitors) {
		
						HttpMonitorImp imp = new HttpMonitorImp(replicated._data_collector,
								hm.getImplementation()._transaction.getRequest());
	
						replicated.addMonitor(new HttpMonitor(imp, replicated));

						/*
						 * Add the monitor to the active list
						 * in a single call
						 */
						int id = hm.loadActiveCounters(counters);
						imp.setActiveCounters(counters, id);
						counters.clear();
					}
				}
			}
			catch(PerformanceMonitorException pme) { replicated.close(); throw pme; }
		}

	return replicated;
	}
	
	private static final AtomicInteger NAME_COUNTER = new AtomicInteger();
}
