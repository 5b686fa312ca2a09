/*
 * Monitor configuration for one HTTP URL, used to build a live HttpServerMonitor and to test
 * whether the URL can be monitored. createPerformanceMonitor takes an HttpMonitor from the
 * manager's pool and blocks on a MonitorTestListener until the first data collection succeeds,
 * fails or times out. On failure the monitor goes back to the pool and the exception propagates.
 * testEnable builds a monitor this way and disables it at once.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.http.HttpMonitor;
import com.dalvinia.net.http.HttpUrl;

public class HttpServerMonitorConfiguration extends ServerMonitorConfiguration
{
	public HttpServerMonitorConfiguration(HttpUrl url)
	{
		// A null URL fails here, not later in getHost or getMonitorString.
		if (url == null) throw new NullPointerException();
		_url = url;
	}
		
	HttpServerMonitorConfiguration(String url)
	{
		this(new HttpUrl(url));
	}

	@Override
	protected ServerMonitor createMonitor() throws Exception
	{
		return new HttpServerMonitor(this, createPerformanceMonitor());
	}

	@Override
	public String getHost()
	{
		return _url.getHost();
	}

	@Override
	String getMonitorString()
	{
		return _url.toString();
	}
	
	public HttpUrl getUrl()
	{
		return _url;
	}
	
	private HttpMonitor createPerformanceMonitor() throws Exception
	{
		final ServerMonitorManager.MonitorPool pool = getManager().getMonitorManager().getMonitorPool();
		HttpMonitor monitor = pool.getHttpMonitor(_url);
		MonitorTestListener listener = new MonitorTestListener();
		monitor.addDataCollectionListener(listener);
		try
		{
			// The monitor is handed out only after its first collection result arrives.
			listener.await();
		}
		catch (Exception ex)
		{
			// Returns the monitor to the pool before rethrowing, since the caller never receives
			// it.
			pool.closeMonitor(monitor);
			throw ex;
		}
		finally
		{
			// The listener is removed on both the success and the failure path.
			monitor.removeDataCollectionListener(listener);
		}
		return monitor;
	}

	@Override
	protected void testEnable() throws Exception
	{
		ServerMonitor monitor = createMonitor();
		monitor.disable();
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorConfiguration#equals(java.lang.Object)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof HttpServerMonitorConfiguration))
		{
			return false;
		}
		HttpServerMonitorConfiguration that = (HttpServerMonitorConfiguration) o;
		return _url.equals(that._url);
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorConfiguration#hashCode()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int hashCode()
	{
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		// Every call logs a diagnostic with a stack trace, then falls back to the superclass hash,
		// which does not read _url.
		return super.hashCode();
	}

	static class MonitorTestListener implements DataCollectionListener
	{
		@Override
		public synchronized void performanceDataCollectionFailed(ISystemPerformanceMonitor monitor, PerformanceMonitorException reason)
		{
			// A failure with a null reason keeps the current exception, which is the initial
			// timeout error unless a success already cleared it.
			if (reason != null) _exception = reason;
			_done = true;
			notify();
		}

		@Override
		public synchronized void performanceDataCollected(ISystemPerformanceMonitor monitor)
		{
			_exception = null;
			_done = true;
			notify();
		}
		
		public synchronized void await() throws Exception
		{
			// Waits up to twice the configured timeout; if neither callback ran by then,
			// _exception still holds the timeout error and is thrown.
			if (!_done) wait(SystemProperties.getInstance().getHttpEnableServerMonitorTimeout().toMilliSeconds() * 2);
			if (_exception != null) throw _exception;
		}
		
		/**
		 * Starts as a timeout error, so await fails when no callback arrives in time.
		 */
		private Exception _exception = new MonitorValidationException(TextFactory.getText("MonitorValidationException.error_timeout")); 

		private boolean _done;
	}

	@Override
	public ServerMonitorType getServerMonitorType()
	{
		return ServerMonitorType.HTTP;
	}

	private final HttpUrl _url;
}
