package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.File;
import java.util.concurrent.TimeUnit;

import peltanor.SetProxy;

/**
 * Helper subclass for IE instances to operate.
 */
public class IEStubProxifier extends SetProxy {
	
	/**
	 * Constructor.  Applies the default one-minute timeout for waiting for the monitored process to appear.
	 */
	public IEStubProxifier() {
		// Default of 60 seconds. A later setTimeout() call replaces it.
		setTimeout(60, TimeUnit.SECONDS);
	}
	
	/**
	 * Sets the maximum length of time that the IE stub Proxifier will wait for its target process to start.
	 *
	 * @throws IllegalArgumentException		A negative or zero-length time is set.
	 */
	@SuppressWarnings("hiding")
	public void setTimeout(long time, TimeUnit unit) {
		// Both checks run before any assignment, so a rejected call keeps the previous timeout.
		if (unit == null) throw new NullPointerException();
		if (time <= 0L) throw new IllegalArgumentException(Long.toString(time));
		_timeout = time;
		_timeout_unit = unit;
	}
	
	/** Called when our proxification has been applied, as expected. */
	@Override
	public void onSetProxy() {
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - proxy configuration applied");
		}
		// The flag is set under the same monitor that waitForLaunch() holds while testing it.
		// notifyAll() then wakes that waiter without a lost wakeup.
		synchronized (this) {
			_proxy_changed = true;
			notifyAll();
		}
		super.onSetProxy();
	}
	
	/** Called when our waiting for the arrival of the named process times out. */
	@Override
	public void onTimeout() {
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - timed out");
		}
		synchronized (this) {
			_timeout_received = true;
			notifyAll();
		}
		super.onTimeout();
	}
	
	/** 
	 * Generates a "proxification string" for the given proxy settings: "host:port" when HTTP and HTTPS use the same
	 *  proxy, otherwise "http=host:port https=host:port".
	 */
	private static String getProxificationString(BrowserProxySettings settings) {
		String httphost = settings.getHttpProxyHost();
		int httpport = settings.getHttpProxyPort();
		
		String httpshost = settings.getHttpsProxyHost();
		int httpsport = settings.getHttpsProxyPort();
		
		StringBuilder builder = new StringBuilder(100);
		
		appendHostPort(builder, httphost, httpport);
		
		// For HTTP proxy.local:8080 and HTTPS proxy.local:8443 this gives "http=proxy.local:8080
		// https=proxy.local:8443". If both match, it gives just "proxy.local:8080". The HTTP host
		// must be non-null.
		if (httpport != httpsport || !httphost.equals(httpshost)) {
			// Inserting at position 0 turns the host:port already written into the http= entry.
			builder.insert(0, "http=");
			builder.append(" https=");
			appendHostPort(builder, httpshost, httpsport);
		}
		return builder.toString();
	}
	
	/** Writes the standard hostname:port format to the given string builder. */
	private static void appendHostPort(StringBuilder builder, String host, int port) {
		builder.append(host).append(':').append(port);
	}
	
	/**
	 * Arranges for the next launched instance of the given browser's executable to use the given proxy settings.
	 */
	public void proxyNextLaunch(Browser browser, BrowserProxySettings settings) throws Exception {
		// The native library must be loaded before the native setter is called.
		prepForProxification();
		String execname = new File(browser.getPath()).getName();
		// "iexplore.exe" becomes "iexplore". Only the last extension is removed, and a name
		// without a dot is used as is.
		int dot = execname.lastIndexOf('.');
		if (dot >= 0) { //<- Found an extension.  Removing ".exe", ".bat", et. all
			execname = execname.substring(0, dot);
		}
		// The timeout is truncated to whole seconds. For example, 1500 ms passes 1, and anything
		// under a second passes 0.
		setNextInstanceProxyServer(execname, 1, (int) _timeout_unit.toSeconds(_timeout), getProxificationString(settings));
	}

	/**
	 * Logs the proxification request, then passes it on to the native stubs.
	 */
	@Override
	public void setNextInstanceProxyServer(String exe_name, int n, int timeout_seconds, String proxy) throws Exception {
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - preparing proxification for " + exe_name + ", " + n + ", " + timeout_seconds + ", " + proxy);
		}
		super.setNextInstanceProxyServer(exe_name, n, timeout_seconds, proxy);
	}
	
	/**
	 * Waits until the proxification has been applied, timed out, or the timeout has elapsed.
	 *
	 * @return Whether our proxification succeeded.
	 */
	public synchronized boolean waitForLaunch() throws InterruptedException {
		// The deadline is fixed once. Each wakeup recomputes the remaining time, so spurious
		// wakeups do not extend the total wait.
		long delay_ns = _timeout_unit.toNanos(_timeout);
		long quiting_time = System.nanoTime() + delay_ns;
		// The flags are never reset. After one result, later calls on this instance return at
		// once.
		for (; delay_ns > 0L && !(_proxy_changed | _timeout_received); delay_ns = quiting_time - System.nanoTime()) {
			TimeUnit.NANOSECONDS.timedWait(this, delay_ns);
		}
		return _proxy_changed;
	}
	
	/** 
	 * Prepares the process for integration with native-code stubs.  Should be called before launching a process or interacting
	 *  with the core class.
	 *
	 * @throws UnsatisfiedLinkError		If the required library cannot be found.
	 */
	private static synchronized void prepForProxification() {
		// If loadLibrary throws, the flag stays false and the next call tries again.
		if (!_stubs_loaded) {
			System.loadLibrary("PeltaNorProxy");
			_stubs_loaded = true;
		}
	}
	
	/**
	 * Returns whether or not the IE stubs have been found so that proxification may be performed.
	 */
	public static synchronized boolean isSupported() {
		try {
			prepForProxification();
		}
		catch (UnsatisfiedLinkError ule) {
			return false;
		}
		return _stubs_loaded;
	}
	
	/**
	 * Attempts to set the specified proxy for in-process settings.  This should work for all processes started with those set-up
	 *  settings.
	 */
	public static synchronized void setInProcessProxyServer(BrowserProxySettings settings) throws Exception {
		prepForProxification();
		String proxy = getProxificationString(settings);
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - preparing in-process proxy settings: " + proxy);
		}
		// This uses a plain SetProxy, so the callbacks overridden in this class are not involved.
		new SetProxy().setInProcessProxyServer(proxy);
	}
	
	/** Whether the native stub library has been loaded. */
	private static boolean _stubs_loaded = false;
	
	private boolean _proxy_changed = false;
	private boolean _timeout_received = false;
	
	/**
	 * When waiting is performed, this is the length of time that will be waited.
	 */
	private long _timeout;
	
	/** Unit of measure for _timeout. */
	private TimeUnit _timeout_unit;
	
	
	/** Debugging flag for progress through the proxification procedure. */
	public static boolean _debug_progress = DebugProperties.getDebugState("IEStubProxifier.progress");
	
}
