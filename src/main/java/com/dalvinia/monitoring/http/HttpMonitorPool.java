package com.dalvinia.monitoring.http;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.MonitorPool;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of HTTP monitors that all share one RequestInitiator, and so one request client, through
 * the pool's data collector.
 */
public class HttpMonitorPool extends MonitorPool<HttpMonitorImp, HttpMonitor, HttpUrl>
    {

    /**
     * Constructor.
     * 
     * @param threads
     *                        thread group used by the request client
     */
    public HttpMonitorPool(ThreadGroup threads)
	{
	super("Http Performance Status Requester", NAME_COUNTER, threads,
		new RequestInitiator(threads));
	}

    /**
     * Gets the monitor for a designated url, creating it if the pool does not yet contain one.
     */
    @Override
    public HttpMonitor getRemoteMonitor(HttpUrl url)
	{
	boolean use_proxy;
	try
	    {
	    // The proxy lookup only decides how the GET is built; any failure is logged and the
	    // request goes direct.
	    use_proxy = ((RequestInitiator)_data_collector.getTask()).
		_client.getContext().getProxyCalculator().
		getProxyAddress(url.getHost(), url.toString()) != null;
	    }
	catch(Exception ex)
	    {
	    Debug.log.out(new StringBuilder().
		    append("HttpMonitorPool: Unable to determine proxy for ").
		    append(url).append(" continuing without proxy").toString(), ex);
	    use_proxy = false;
	    }
	HttpRequest request = HttpRequestFactory.createGET(url, use_proxy);
	// The search and the insert share one lock, so two callers asking for the same URL end up with
	// one monitor.
	synchronized(_data_collector.getStartStopLock())
	    {
	    // A monitor is reused when its request equals the newly built one; otherwise a new monitor
	    // is created and registered.
	    for(HttpMonitor monitor : _monitors)
		if(monitor.getImplementation()._transaction.getRequest().
			equals(request))
		    return monitor;
	    HttpMonitorImp monitor_imp = new HttpMonitorImp(_data_collector, request);
	    HttpMonitor monitor = new HttpMonitor(monitor_imp, this);
	    addMonitor(monitor);
	    return monitor;
	    }
	}

    /**
     * Creates a pool that is identical to {@code this} pool.
     * 
     * <p>The caller is responsible for closing the replicated monitor pool.
     * </p>
     * 
     * @return replicated pool
     * @throws PerformanceMonitorException
     *                         if the active counters cannot be copied to the replicated pool
     */
    public HttpMonitorPool replicate()
	throws PerformanceMonitorException
	{
	HttpMonitorPool replicated = new HttpMonitorPool(_data_collector.getThreadFactory().getThreadGroup());
	// The replica's lock is taken first. The replica is new and seen by no other thread, so no
	// caller can take these locks the other way round.
	synchronized(replicated._data_collector.getStartStopLock())
	    {
	    try
		{
		synchronized(_data_collector.getStartStopLock())
		    {
		    // One list is reused for every monitor and cleared after each copy.
		    List<CounterDescriptor> counters = new ArrayList<>(30);
		    for(HttpMonitor hm : _monitors)
			{
			HttpMonitorImp imp = new HttpMonitorImp(replicated._data_collector, hm.getImplementation()._transaction.getRequest());
			replicated.addMonitor(new HttpMonitor(imp, replicated));
			// The returned id goes to the replica's monitor together with the counters loaded
			// here.
			int id = hm.loadActiveCounters(counters);
			imp.setActiveCounters(counters, id);
			counters.clear();
			}
		    }
		}
	    catch(PerformanceMonitorException pme)
		{
		// The partly built replica is closed before rethrowing, so the caller never receives a
		// pool it would have to close.
		replicated.close();
		throw pme;
		}
	    }
	return replicated;
	}

    private static final AtomicInteger NAME_COUNTER = new AtomicInteger();
    }
