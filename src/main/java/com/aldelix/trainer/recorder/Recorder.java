/*
 * Runs two local web proxy servers, one plain and one SSL, and turns the HTTP transactions passing
 * through them into the pages of the current HTTPTestCase while recording is on. Each connection
 * feeds lifecycle callbacks into this object, which keeps a TransactionTimingInfo per transaction
 * from request start until the response completes or fails. The finished entry is queued to a
 * background TransactionProcessor thread that renumbers titles, groups transactions into WebPages
 * and adds them to the testcase captured when that processor started. setRecording starts and
 * stops that queue, and setupPorts rebuilds the proxies and their intercepts when the ports
 * change. A static instance made by initialize() is also listening for proxy configuration
 * changes.
 */
package com.aldelix.trainer.recorder;

import static com.aldelix.util.Debug.log;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserLaunchIntercept;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.net.TransactionTimingInfo;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyActivityListener;
import com.dalvinia.net.http.proxy.ProxyActivityMonitor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.server.proxy.FileDownloadIntercept;
import com.dalvinia.net.http.server.proxy.HostPassThroughIntercept;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.dalvinia.net.http.server.proxy.WebProxyListener;
import com.dalvinia.net.http.server.proxy.WebProxyServer;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class Recorder implements ProxyConfigurationChangeListener, ConnectionListener, TransactionListener,
	ProxyActivityListener, MultiProtocolServer, TestcaseFactory
{
	/**
	 * Only the network context is set here, so both proxies stay null: the port getters return -1,
	 * and the listener methods that call the proxies without a null check cannot be used on an
	 * object built this way.
	 */
	public Recorder()
	{
		_networkContext = new NetworkContext();
	}

	public Recorder(int iPort, int iSSLPort, NetworkContext networkContext) throws Exception
	{
		if(networkContext == null)
		{
			networkContext = new NetworkContext();
		}
		this._networkContext = networkContext;
		_iPort = iPort;
		_iSSLPort = iSSLPort;
		// The proxies must exist before the listener below is added to them.
		initializeProxyServers();
		addServerConnectionListener(this);			
		final SystemProperties props = SystemProperties.getInstance();
		// add facility to allow downloading of the generated root CA cert files.
		_interceptList.registerIntercept(new FileDownloadIntercept(
			props.getRootcaCerHPQ(),
			CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true));
		_interceptList.registerIntercept(new FileDownloadIntercept(
			props.getRootcaPemHPQ(),
			CredentialsGenerator.getRootcaPemFile(), Integer.MAX_VALUE, true));
		// Then one intercept per supported browser, and finally the shared host pass-through
		// intercept.
		_interceptList.registerIntercepts(BrowserLaunchIntercept.getAllBrowserIntercepts());
		_interceptList.registerIntercept(HostPassThroughIntercept.getInstance());	
	}
	
	/**
	 * Kept in _registered_intercepts as well as the live list, because setupPorts empties the live
	 * list.
	 */
	public void registerIntercept(final ProxyIntercept intercept)
	{
		_registered_intercepts.add(intercept);
		_interceptList.registerIntercept(intercept);
	}

	public void addServerConnectionListener(ConnectionListener listener)
	{
		this._http_proxy.addServerConnectionListener(listener);
		this._ssl_proxy.addServerConnectionListener(listener);
	}

	public void removeServerConnectionListener(ConnectionListener listener)
	{
		this._http_proxy.removeServerConnectionListener(listener);
		this._ssl_proxy.removeServerConnectionListener(listener);
	}

	/**
	 * A null settings object is accepted; the exception is thrown only when the settings name this
	 * recorder's own proxy port.
	 */
	@Override
	public void proxyConfigurationChanged(BrowserProxySettings proxySettings) throws InvalidProxyConfigurationException
	{
		if(!setProxyCalculator(proxySettings))
		{
			throw new InvalidProxyConfigurationException();
		}
	}

	/**
	 * Only the self-reference check in areSettingsUseable can yield false; an exception while
	 * building the calculator is logged and true is still returned, leaving the previous
	 * calculator in place.
	 */
	private boolean setProxyCalculator(BrowserProxySettings proxySettings)
	{
		if(proxySettings == null)
		{
			return true;
		}

		log.out("Recorder.setProxyCalculator() - using proxy settings " + proxySettings.getName()
			+ proxySettings.toString());
		if(!areSettingsUseable(proxySettings))
		{
			return false;
		}
		try
		{
			this._networkContext.setProxyCalculator(ProxyAddressFactoryFactory.create(proxySettings), null);
		}
		catch(Exception ex)
		{
			log.out("Recorder.setProxyCalculator()", ex);
		}
		return true;
	}

	private boolean areSettingsUseable(BrowserProxySettings proxySettings)
	{
		if(proxySettings.useAutoProxy())
		{
			return true;
		}
		if(proxySettings.useProxy())
		{
			if(isRecorderHostName(proxySettings.getHttpProxyHost()) 
				&& proxySettings.getHttpProxyPort() == this._iPort)
			{
				return false;
			}
			return !isRecorderHostName(proxySettings.getHttpsProxyHost())
				|| proxySettings.getHttpsProxyPort() != _iSSLPort;
		}
		return true;
	}

	/**
	 * @return true if the original_hostname is in fact owned by this
	 *         recorder
	 */
	private static boolean isRecorderHostName(final String originalHostname)
	{
		if(originalHostname == null)
		{
			return false;
		}
		try
		{
			// The name is resolved, so "localhost" is caught as loopback and the machine's own LAN
			// address is caught by finding the interface that holds it; an unknown host raises an
			// IOException subclass and gives false.
			InetAddress netInfo = InetAddress.getByName(originalHostname);
			if(netInfo.isLoopbackAddress())
			{
				return true;
			}
			NetworkInterface netiface = NetworkInterface.getByInetAddress(netInfo);
			return netiface != null;
		}
		catch(IOException ex)
		{
			// can't do a lookup, keep moving along
			log.out("Recorder.isRecorderHostName(" + originalHostname + "):", ex);
			return false;
		}
	}

	/**
	 * Reports the configured port whether or not the proxy is running; getInUseHttpPort returns -1
	 * unless it is actually running.
	 */
	@Override
	public int getHttpPort()
	{
		if(this._http_proxy != null)
			return this._http_proxy.getPort();
		else
			return -1;
	}

	public int getInUseHttpPort()
	{
		if((this._http_proxy != null) && (this._http_proxy.isRunning()))
			return this._http_proxy.getPort();
		else
			return -1;
	}

	public int getInUseSslPort()
	{
		if((this._ssl_proxy != null) && (this._ssl_proxy.isRunning()))
			return this._ssl_proxy.getPort();
		else
			return -1;
	}

	@Override
	public int getHttpsPort()
	{
		if(this._ssl_proxy != null)
			return this._ssl_proxy.getPort();
		else
			return -1;
	}

	public Browser getBrowser()
	{
		return this._browser;
	}

	public void setBrowser(Browser browser)
	{
		this._browser = browser;
	}

	/**
	 * The volatile field is read once into a local so that a concurrent RecorderStopper setting it
	 * to null cannot cause a null dereference between the check and the call.
	 */
	public void forceNewPage()
	{
		if (_debug_actions)
		{
			log.out("Recorder.forceNewPage()");
		}
		final TransactionProcessor processor = _txn_processor;
		if (processor != null)
		{
			processor.forceNewPage();
		}
	}

	/**
	 * Handles a transaction handed in directly rather than through the queue; if the proxy kept no
	 * timing entry for it, a test timing record is built from the transaction alone, and otherwise
	 * the entry is removed from the pending list.
	 */
	public synchronized void processTransaction(HttpTransaction source)
	{
		if(!isRecordable(source))
		{
			return;
		}
		TransactionTimingInfo timingInfo;
		try
		{
			timingInfo = this.getTransactionInfoFor(source, true);
		}
		catch(NoSuchElementException ex)
		{
			timingInfo = TransactionTimingInfo.createTestInfo(source);
		}
		
		addPage(this._testcase, this.examineTransaction(timingInfo));
	}

	/**
	 * Records a transaction that the browser reported itself (real-browser recording), timed from the
	 * browser's request start time in milliseconds since the epoch, as the proxy did not see it.
	 */
	public synchronized void processBrowserTransaction(HttpTransaction source, long requestStartTimeMs)
	{
		if(!isRecordable(source))
		{
			return;
		}
		addPage(this._testcase, this.examineTransaction(TransactionTimingInfo.createTestInfo(source, requestStartTimeMs)));
	}

	/**
	 * A null testcase is normal after a recording stops, and a null page means the transaction did
	 * not finish a new page, so both are ignored.
	 */
	static void addPage(HTTPTestCase testcase, WebPage page)
	{
		if(testcase == null || page == null)
			return;
		testcase.add(page);
	}

	/**
	 * Steps run in this order: usage logging, title renumbering against _titles, grouping, then
	 * listener events. finishedCommand fires for every transaction, finishedWebPage only when the
	 * grouper returns a page.
	 */
	WebPage examineTransaction(TransactionTimingInfo timingInfo)
	{
		final HttpTransaction txn = timingInfo.getTransaction();
		updateUsages(txn);
		txn.setTitle(renumberTitle(txn, txn.extractTitle(WebPageGrouper.isWebPage(txn)), _titles));
		final WebPage page = this._grouper.analyze(timingInfo);
		this._listener.finishedCommand(txn);
		if(page != null)
		{
			this._listener.finishedWebPage(page);
			if (_debug_actions)
			{
				log.out("Recorder.processTransaction() - started a new page: " + page.getURL());
			}				
		}		
		return page;
	}

	/**
	 * With SSL recording off, secure transactions are dropped here and again in
	 * TransactionProcessor.process.
	 */
	boolean isRecordable(HttpTransaction source)
	{
		return getRecording() && (_record_ssl || !source.isSecure());
	}

	/**
	 * Each distinct user agent (list 0) and server header (list 1) goes to the session log once
	 * per Recorder, because the sets are never cleared; a missing header counts as
	 * SessionLog.UNKNOWN.
	 */
	private void updateUsages(HttpTransaction source)
	{
		String browser = source.getRequest().getHeaders().getHeaderValueByID(HeaderID.USER_AGENT);
		// browser == null, leaves it set to the default of UNKNOWN;
		if(browser == null)
		{
			browser = SessionLog.UNKNOWN;
		}
		if(_browsers.add(browser))
		{
			UsageLoggingManager.getInstance().getSessionLog().addListItem(0, browser);
		}
		String server = source.getResponse().getHeaders().getHeaderValueByID(HeaderID.SERVER);
		if(server == null)
		{
			server = SessionLog.UNKNOWN;
		}
		else if(server.startsWith("Oracle") && server.indexOf('(') > 0)
		{
			// Trims an Oracle server string at its first parenthesis, so "Oracle HTTP Server
			// (Unix)" is logged as "Oracle HTTP Server " with the trailing space kept.
			server = server.substring(0, server.indexOf('('));
		}
		if(_servers.add(server))
		{
			UsageLoggingManager.getInstance().getSessionLog().addListItem(1, server);
		}
	}

	public void updatePorts() throws IOException
	{
		setupPorts();
	}

	/**
	 * Both servers share the same network context and intercept list, so intercept changes apply
	 * to both at once; only the second is made secure.
	 */
	private void initializeProxyServers()
	{
		this._http_proxy = new WebProxyServer("Recorder", _networkContext, _interceptList);
		this._ssl_proxy = new WebProxyServer("Recorder SSL", _networkContext, _interceptList);
		this._ssl_proxy.setSecure(true);
	}

	/**
	 * Stops both proxies, which also clears the testcase, then rebuilds the context, proxies,
	 * listeners and intercepts on ports read again from SystemProperties.
	 */
	private void setupPorts() throws IOException
	// instantiate the listeners AND set the ports
	{
		synchronized(this)
		{
			final SystemProperties props = SystemProperties.getInstance();
			this.stop();
			// give the stopped proxies time to release their ports
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException ie)
			{
			}
			// unset the port numbers
			if(this._http_proxy != null)
				this._http_proxy.setPort(0);
			if(this._ssl_proxy != null)
				this._ssl_proxy.setPort(0);
			// re-create the listeners based on the reset port numbers
			if(props.isManualConfigurePorts())
			{
				this._iPort = props.getPort();
				this._iSSLPort = props.getSecurePort();
			}
			else
			{
				this._iPort = props.getDefaultPort();
				this._iSSLPort = props.getDefaultSecurePort();
			}
			// Listeners and intercepts are rebuilt with the new proxy servers. The fixed intercepts
			// registered below match those the constructor registers, so keep the two in step.
			this.removeServerConnectionListener(this);
			this._interceptList.removeAll();
			this._networkContext = new NetworkContext();
			// The default configuration is applied twice: first directly, then through
			// setProxyCalculator, whose self-reference check result is ignored here.
			this._networkContext.setProxyCalculator(ProxyAddressFactoryFactory
				.create(ProxyConfigurationManager.getInstance().getDefaultConfiguration()));
			this.setProxyCalculator(ProxyConfigurationManager.getInstance().getDefaultConfiguration());
			this.initializeProxyServers();
			// Set around start() so it does not fire started() to the recorder listeners; it is
			// reset on both the failure and success paths.
			_restarting = true;
			try
			{
				this.start();
			}
			catch(IOException eIO)
			{
				_restarting = false;
				throw eIO;
			}
			_restarting = false;
			this.addServerConnectionListener(this);
			this._interceptList.registerIntercept(new FileDownloadIntercept(props.getRootcaCerHPQ(),
				CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true));
			this._interceptList.registerIntercept(new FileDownloadIntercept(props.getRootcaPemHPQ(),
				CredentialsGenerator.getRootcaPemFile(), Integer.MAX_VALUE, true));
			this._interceptList.registerIntercepts(BrowserLaunchIntercept.getAllBrowserIntercepts());
			this._interceptList.registerIntercept(HostPassThroughIntercept.getInstance());
			// then those registered since, which the list lost with the fixed ones
			this._interceptList.registerIntercepts(_registered_intercepts);
			if(_domain_filter != null)
			{
				this._interceptList.registerIntercept(_domain_filter);
			}
		}
	}

	public NetworkContext getNetworkContext()
	{
		return this._networkContext;
	}

	public WebPageGrouper getWebPageGrouper()
	{
		return this._grouper;
	}

	/**
	 * Must be called after setTestcase: the TransactionProcessor created on a start captures the
	 * testcase at that moment, and on a stop the testcase is finished and dropped here while the
	 * old processor keeps its own reference for the transactions still queued.
	 */
	public synchronized void setRecording(boolean bRecording)
	{
		if(_bRecording && !bRecording)
		{
			if(_testcase != null)
			{
				_testcase.stop();
				// use the end of the last transaction as the stop time
				_testcase.setStopTime(_last_txn_end_time);
				_testcase = null;
			}
			_repository = null;
		}
		// The XOR is true only on a real change, so repeated calls with the same value neither
		// start a second processor nor spawn a second stopper.
		if(bRecording ^ _bRecording)
		{
			if(bRecording)
			{
				startTransactionQueue();
			}
			else
			{
				// The stopper is built here, synchronously, so it captures the processor of the
				// recording being stopped before any later start replaces it.
				initiateTransactionQueueStop(new RecorderStopper());
			}
		}
		_bRecording = bRecording;
		// Cleared only when a recording starts: after a stop the processor still groups the
		// transactions left in its queue.
		if(bRecording)
		{
			init();
		}
		if(bRecording & _debug_actions)
		{
			if(_http_proxy == null || !_http_proxy.isRunning())
				log.out("Recorder.setRecording() - http proxy null or not running");
			if(_ssl_proxy == null || !_ssl_proxy.isRunning())
				log.out("Recorder.setRecording() - ssl proxy null or not running");
		}
		if(bRecording)
		{
			// Timing entries left over from a previous recording are discarded, and the counter
			// reset so requestInitiated stamps the new testcase's start time on its first request.
			_transaction_info_list.clear();
			_txns_started = 0;
			final SystemProperties props = SystemProperties.getInstance();
			boolean useSNI = props.useSNIDuringRecording();
			_networkContext.setDisableSNI(!useSNI);
			if(this._testcase != null)
			{
				this._testcase.start(System.currentTimeMillis());
				this._testcase.setUseSNI(useSNI);
			}

			_grouper.setPageAnalysisMode(props.isPageAnalysisGroupingEnabled());
			_networkContext.setUseStrictSSLSecurityChecks(props.willUseStrictSslSecurityChecks());
			// In activity mode the monitor reports idle and busy periods through
			// activityStarted/activityStopped, and the web proxy listener supplies
			// beginTransaction and connection-created events.
			if(props.isActivityBasedGroupingEnabled())
			{
				this._activity_monitor = new ProxyActivityMonitor();
				if(_http_proxy != null)
				{
					this._http_proxy.addConnectionListener(this._activity_monitor);
					this._ssl_proxy.addConnectionListener(this._activity_monitor);
					this._http_proxy.addWebProxyListener(_web_proxy_listener);
					this._ssl_proxy.addWebProxyListener(_web_proxy_listener);
				}
				this._activity_timeout = props.getActivityBasedGroupingTimeout();
				this._activity_monitor.addProxyActivityListener(this);
				this._grouper.setActivityMonitorMode(true);
			}
			else
			{
				this._grouper.setActivityMonitorMode(false);
			}
			this._networkContext.setHostnameResolver(LocalHostnameResolverFactory.INSTANCE.createResolver());
			this._listener.started();
		}
		// set activity monitor mode to off, thereby ensuring that no further calls will be sent
		// by the monitor threads.
		else if(this._activity_monitor != null)
		{
			// unhook the activity monitor
			if(_http_proxy != null)
			{
				this._http_proxy.removeConnectionListener(this._activity_monitor);
				this._ssl_proxy.removeConnectionListener(this._activity_monitor);
				this._http_proxy.removeWebProxyListener(_web_proxy_listener);
				this._ssl_proxy.removeWebProxyListener(_web_proxy_listener);
			}
			this._activity_monitor = null;
		}
		// Wakes threads blocked in waitUntilEndOfRecording; both methods hold this object's
		// monitor.
		this.notify();
	}

	protected void init()
	{
		_grouper.init();
		_titles.clear();
	}

	/**
	 * Not synchronized; _bRecording is volatile so proxy and processor threads see the latest
	 * value.
	 */
	public final boolean getRecording()
	{
		return _bRecording;
	}

	public final synchronized void waitUntilEndOfRecording() throws InterruptedException
	{
		while(this.getRecording())
		{
			wait();
		}
	}

	public HTTPTestCase getTestcase()
	{
		return this._testcase;
	}

	public void setTestcase(HTTPTestCase testcase)
	{
		this._testcase = testcase;
	}

	public void setRepository(Repository rep)
	{
		this._repository = rep;
	}

	public Repository getRepository()
	{
		return this._repository;
	}

	/**
	 * Returns null whenever recording is off, even if a testcase has been set.
	 */
	@Override
	public HTTPTestCase getCurrentTestcase()
	{
		HTTPTestCase ret = null;
		if(this.getRecording())
		{
			ret = getTestcase();
		}
		return ret;
	}

	@Override
	public void addFactoryListener(TestcaseFactoryListener listener)
	{
		this._factory_listeners.addTarget(listener);
	}

	@Override
	public void removeFactoryListener(TestcaseFactoryListener listener)
	{
		this._factory_listeners.removeTarget(listener);
	}

	/**
	 * The listener is told of the transactions of every connection recorded from now on.
	 */
	@Override
	public void addTransactionListener(TransactionListener listener)
	{
		this._transaction_listeners.addTarget(listener);
	}

	@Override
	public void removeTransactionListener(TransactionListener listener)
	{
		this._transaction_listeners.removeTarget(listener);
	}

	public void setRecordSsl(boolean bRecordSSL)
	{
		this._record_ssl = bRecordSSL;
	}

	/**
	 * titles maps a base title to the first transaction that used it, then to the highest number
	 * given. Example: the first "Home" is stored and returned unchanged; the second renames the
	 * first to "Home [1]", returns "Home [2]" and stores 2; the third returns "Home [3]".
	 */
	public static String renumberTitle(final HttpTransaction txn, final String title, final HashMap titles)
	{
		String newTitle = title;
		Object entry = titles.get(title);
		if(entry == null)
		{
			titles.put(title, txn);
		}
		else
		{
			int number;
			if(entry instanceof HttpTransaction)
			{
				((HttpTransaction) entry).setTitle(title + " [" + "1]");
				number = 1;
			}
			else
			{
				number = ((Integer) entry).intValue();
			}
			number++;
			newTitle = title + " [" + +number + "]";
			txn.setTitle(newTitle);
			titles.put(title, Integer.valueOf(number));
		}
		return newTitle;
	}

	/**
	 * Each proxy is stopped if running and restarted on the stored port, so calling start twice
	 * simply rebinds.
	 */
	public void start() throws java.io.IOException
	{
		this.init();
		if(this._http_proxy != null)
		{
			if(this._http_proxy.isRunning())
			{
				this._http_proxy.stop();
			}
			this._http_proxy.setPort(this._iPort);
			this._http_proxy.start();
		}
		if(this._ssl_proxy != null)
		{
			if(this._ssl_proxy.isRunning())
			{
				this._ssl_proxy.stop();
			}
			this._ssl_proxy.setPort(this._iSSLPort);
			this._ssl_proxy.start();
		}
		log.out("Recorder.start() - starting on ports: HTTP=" + this.getHttpPort() + ", SSL="
			+ this.getHttpsPort());
		if(!_restarting)
		{
			this._listener.started();
		}
	}

	/**
	 * The constructor registers itself in _txn_processor and starts its thread, so the returned
	 * object needs no reference.
	 */
	public void startTransactionQueue()
	{
		new TransactionProcessor();
	}

	public boolean isRunning()
	{
		return isRunning(_http_proxy) || isRunning(_ssl_proxy);
	}

	private boolean isRunning(WebProxyServer proxy)
	{
		return (proxy != null && proxy.isRunning());
	}

	/**
	 * Clears the grouper state and the testcase; the transaction queue is not touched here.
	 */
	public void stop()
	{
		if(this._http_proxy != null)
		{
			this._http_proxy.stop();
		}
		if(this._ssl_proxy != null)
		{
			this._ssl_proxy.stop();
		}
		this.init();
		this._testcase = null;
	}

	/**
	 * Does nothing when no processor is running; otherwise the stopper runs on its own
	 * low-priority thread so the caller does not wait for the queue to drain.
	 */
	public void initiateTransactionQueueStop(RecorderStopper stopper)
	{
		if(_txn_processor == null)
		{
			return;
		}
		Thread thread = new Thread(_queueing_group, stopper, stopper.getClass().getSimpleName());
		thread.setPriority(3);
		thread.start();
	}

	/**
	 * Any previous filter is removed first; passing null for both sets leaves no filter. The
	 * filter is kept in _domain_filter so setupPorts can register it again.
	 */
	public void setDomainFilter(Set<String> include, Set<String> exclude)
	{
		if(_domain_filter != null)
		{
			this._interceptList.removeIntercept(_domain_filter);
			_domain_filter = null;
		}
		if(include == null && exclude == null)
		{ // no filter
			return;
		}
		_domain_filter = HostPassThroughIntercept.newDomainFilter(include, exclude);
		this._interceptList.registerIntercept(_domain_filter);
	}

	public ProxyActivityMonitor getActivityMonitor()
	{
		return this._activity_monitor;
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		this._http_proxy.addConnectionListener(listener);
		this._ssl_proxy.addConnectionListener(listener);
	}

	public void removeConnectionListener(ConnectionListener listener)
	{
		this._http_proxy.removeConnectionListener(listener);
		this._ssl_proxy.removeConnectionListener(listener);
	}

	/**
	 * Every new connection reports its transactions to this recorder and to all transaction
	 * listeners added through addTransactionListener, via one dispatcher object.
	 */
	@Override
	public void connectionInitiated(ChannelConnectionHandler connection)
	{
		connection.addTransactionListener(this);
		connection.addTransactionListener(_transaction_listener);
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler connection, com.aldelix.util.Error error)
	{
		connection.removeTransactionListener(this);
		connection.removeTransactionListener(_transaction_listener);
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler connection)
	{
	}

	/**
	 * Starts the timing entry that later callbacks look up; the first request of a recording also
	 * sets the testcase start time and seeds the last-end time used as its stop time.
	 */
	public void requestInitiated(HttpTransaction txn)
	{
		if(_txns_started == 0 && this._testcase != null)
		{
			this._testcase.setStartTime(System.currentTimeMillis());
			this._last_txn_end_time = System.currentTimeMillis();
		}
		_txns_started++;
		TransactionTimingInfo timingInfo = new TransactionTimingInfo(txn);
		timingInfo.requestInitiated();
		this._transaction_info_list.add(timingInfo);
	}
	
	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		// do nothing.
	}

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		try
		{
			this.getTransactionInfoFor(txn, false).requestStarted();
		}
		catch(NoSuchElementException ex)
		{
			log.out("Request started, but have no initial timing information: " + ex.getMessage());
		}
		if(_debug_timing)
		{
			log.out("Recorder.requestStarted() - " + System.currentTimeMillis());
		}
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		if(_txn_processor == null)
		{
			return;
		}
		// Request metrics are set from the stored start time before the entry is marked complete.
		try
		{
			TransactionTimingInfo timings = this.getTransactionInfoFor(txn, false);
			HttpTransactionFactory.setRequestMetrics(txn, timings._request_start_time_ns);
			timings.requestCompleted();
			if(_debug_timing)
			{
				log.out("Recorder.requestCompleted() - Request Duration = "	+ txn.getMetrics().getRequestDuration());
			}
		}
		catch(NoSuchElementException ex)
		{
			log.out("Request completed, but have no initial timing information: " + ex.getMessage());
		}
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		if(_txn_processor == null)
		{
			return;
		}
		try
		{
			TransactionTimingInfo timings = this.getTransactionInfoFor(txn, false);
			timings.responseStarted();
			if(_debug_timing)
			{
				log.out("Recorder.responseStarted() - TTFB = " + txn.getMetrics().getTimeToFirstByte());
			}
		}
		catch(NoSuchElementException ex)
		{
			log.out("Response completed, but have no initial timing information: " + ex.getMessage());
		}
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		// Updated before the processor check, so the stop time still advances for responses
		// arriving without a running processor.
		_last_txn_end_time = System.currentTimeMillis();
		TransactionProcessor processor = _txn_processor;
		if(processor == null)
		{
			return;
		}
		try
		{
			// The entry is removed here, ending its lifecycle; the connection must be a
			// ServerConnectionHandler, and the response it is currently holding is cloned onto the
			// transaction before the size is measured.
			TransactionTimingInfo timings = this.getTransactionInfoFor(txn, true);
			timings.responseCompleted();
			txn.setResponse(HttpResponseFactory.cloneResponse(((ServerConnectionHandler) connection)
				.peekResponse()));
			txn.getMetrics().setResponseSize(txn.getResponse().getLength());
			if(_debug_timing)
			{
				log.out("Recorder.responseCompleted() - Response Duration = "	+ txn.getMetrics().getResponseDuration());
			}
			processor.process(timings);			
		}
		catch(NoSuchElementException ex)
		{
			log.out("Completed transaction, but have no initial timing information: " + ex.getMessage());
		}
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection,
		com.aldelix.util.Error error)
	{
		// Failed transactions are queued only when network errors are to be recorded; otherwise
		// their timing entry stays in the list until a new recording clears it.
		if(SystemProperties.getInstance().getRecordNetworkErrors() && _txn_processor != null)
		{
			try
			{
				_txn_processor.process(getTransactionInfoFor(txn, true));
			}
			catch(NoSuchElementException ex)
			{
				log.out("Failed transaction, but have no initial timing information: " + ex.getMessage());
			}
		}
	}

	/**
	 * Linear search by equals over the pending entries; the list must be locked by hand because
	 * iterating a synchronized collection is not atomic. When nothing matches, the exception
	 * message is the transaction's full URL.
	 */
	private TransactionTimingInfo getTransactionInfoFor(HttpTransaction txn, boolean bRemove)
		throws NoSuchElementException
	{
		synchronized(_transaction_info_list)
		{
			for(Iterator itr = _transaction_info_list.iterator(); itr.hasNext();)
			{
				TransactionTimingInfo next = (TransactionTimingInfo) itr.next();
				if(next.getTransaction().equals(txn))
				{
					if(bRemove)
					{
						itr.remove();
					}
					return next;
				}
			}
		}
		throw new NoSuchElementException(txn.getRequest().getFullURL(txn.isSecure()));
	}

	/**
	 * Creating a second instance is only logged, and the new one replaces the old. The returned
	 * value says whether the default proxy configuration could be applied without routing back
	 * through this recorder.
	 */
	public static boolean initialize() throws Exception
	{
		final SystemProperties props = SystemProperties.getInstance();
		if(RECORDER_INSTANCE != null)
		{
			log.out("Recorder.initialize() - invalid initialization order, instance exists");
			log.identifyThread(RECORDER_INSTANCE);
		}
		if(props.isManualConfigurePorts())
		{
			RECORDER_INSTANCE = new Recorder(props.getPort(), props.getSecurePort(), null);
		}
		else
		{
			RECORDER_INSTANCE = new Recorder(props.getDefaultPort(), props.getDefaultSecurePort(), null);
		}
		final ProxyConfigurationManager configManager = ProxyConfigurationManager.getInstance();
		boolean proxyConfigurationValid = RECORDER_INSTANCE.setProxyCalculator(configManager
			.getDefaultConfiguration());
		configManager.addProxyConfigurationChangeListener(RECORDER_INSTANCE);
		RECORDER_INSTANCE.start();
		return proxyConfigurationValid;
	}

	/**
	 * _activity_stopped is -1 while traffic is flowing. Example: with a 2000 ms timeout, idle from
	 * 10000 ms to 12500 ms is 2500 ms, so a new page is forced; a 1500 ms gap is not.
	 */
	@Override
	public void activityStarted()
	{
		if(_activity_stopped >= 0 && System.currentTimeMillis() - _activity_stopped > _activity_timeout)
		{
			forceNewPage();
		}
		_activity_stopped = -1;
	}

	@Override
	public void activityStopped()
	{
		_activity_stopped = System.currentTimeMillis();
	}

	/**
	 * The field initializer runs when the stopper is constructed, not when its thread runs.
	 */
	public class RecorderStopper implements Runnable
	{
		// the processor of the recording being stopped: a recording started before this thread
		// runs has a processor of its own, which stays
		private final TransactionProcessor _processor = _txn_processor;

		@Override
		public void run()
		{
			final TransactionProcessor processor = _processor;
			// The shared field is cleared only if no newer recording has installed its own
			// processor, and clearing it first lets the processor's loop end once its queue is
			// drained.
			if (_txn_processor == processor)
				_txn_processor = null;
			if (processor != null)
			{
				try
				{
					processor.finishUp();
				}
				catch (InterruptedException iex)
				{
					log.out("Interrupted while waiting for TransactionProcessor to finish ("
						+ processor._transactions.size() + " transactions pending)");
				}
			}
			_listener.stopped();
		}
	}

	/**
	 * Consumer of the transaction queue; it runs on a daemon thread and adds pages to the testcase
	 * captured at construction, not to the recorder's current one.
	 */
	class TransactionProcessor implements Runnable
	{
		TransactionProcessor()
		{
			this._runner = new Thread(_queueing_group, this, "Recorder$TransactionProcessor");
			this._runner.setPriority(3);
			this._runner.setDaemon(true);
			// Published before the thread starts, so the run loop's check against _txn_processor
			// sees itself.
			_txn_processor = this;
			_runner.start();
		}

		public void process(TransactionTimingInfo txn)
		{
			if(isRecordable(txn._txn))
			{
				if(!_transactions.offer(txn))
				{
					log.out("Recorder$TransactionProcessor.process() - Failed to record transaction "
						+ txn.getFullURL());
				}
			}
		}

		/**
		 * The interrupt wakes a blocked take() so the run loop drains what is left and, once the
		 * stopper has cleared _txn_processor, exits; join then waits for that.
		 */
		void finishUp() throws InterruptedException
		{
			_runner.interrupt();			
			_runner.join();
		}

		void forceNewPage()
		{
			// queue a marker so the page break is handled in order with the recorded transactions
			_transactions.offer(FORCE_NEW_PAGE_MARKER);
		}

		private void recordTransaction(TransactionTimingInfo txn)
		{
			addPage(_testcase, examineTransaction(txn));
		}

		/**
		 * The marker is compared by identity, since Object.equals is identity.
		 */
		private void process(Object obj)
		{
			if (FORCE_NEW_PAGE_MARKER.equals(obj))
			{
				_grouper.forceNewPage();
			}
			else
			{
				recordTransaction((TransactionTimingInfo)obj);
			}
		}

		@Override
		public void run()
		{
			if (_debug_txn_queue_launch)
			{
				log.out("Recorder$TransactionProcessor - started for recorder " + Recorder.this);
			}
			// The loop keeps running while this is the current processor, and afterwards until the
			// queue is empty, so nothing queued before the stop is lost.
			while (_txn_processor == this || !_transactions.isEmpty())
			{
				try
				{
					process(_transactions.take());
				}
				catch (InterruptedException iex)
				{
					// An interrupt drains everything queued right away instead of waiting in
					// take().
					Object obj;
					while ((obj = _transactions.poll()) != null)
					{
						process(obj);
					}
				}
				catch (Throwable t)
				{
					log.out("Recorder$TransactionRunner - uncaught exception during dispatch:", t);
				}
			}
			if (_debug_txn_queue_launch)
			{
				log.out("Recorder$TransactionProcessor - stopped for recorder " + Recorder.this);
			}
		}

		final BlockingQueue<Object> _transactions = new LinkedBlockingQueue<Object>();
		private final HTTPTestCase _testcase = Recorder.this._testcase;
		final private Thread _runner;
	}

	/**
	 * Counts requests since recording began; only the zero test in requestInitiated reads it.
	 */
	private int _txns_started = 0;
	// an as-close-as-possible approximate of when the recording stopped.
	private long _last_txn_end_time = 0;
	private volatile boolean _bRecording = false;
	private boolean _record_ssl = true;
	private NetworkContext _networkContext;
	private WebProxyServer _http_proxy, _ssl_proxy;
	private int _iPort = 80;
	private int _iSSLPort = 443;
	private boolean _restarting = false;
	final WebPageGrouper _grouper = new WebPageGrouper();
	private final Collection<TransactionTimingInfo> _transaction_info_list = Collections
		.synchronizedCollection(new LinkedList<TransactionTimingInfo>());
	HTTPTestCase _testcase;
	private Repository _repository;
	/**
	 * Volatile because the proxy threads, the stopper thread and the processor thread all read it
	 * without holding the lock.
	 */
	volatile TransactionProcessor _txn_processor = null;
	private static volatile int INSTANCE_ID = 0;
	/**
	 * Each Recorder bumps the static counter, so the first one's thread group is "Recorder 1
	 * queueing".
	 */
	final ThreadGroup _queueing_group = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Recorder "
		+ (++INSTANCE_ID) + " queueing");
	private final Set<String> _browsers = new HashSet<String>();
	private final Set<String> _servers = new HashSet<String>();
	/**
	 * -1 means activity is in progress or has not yet stopped; otherwise the time of the last stop
	 * in milliseconds.
	 */
	private long _activity_stopped = -1;
	private ProxyActivityMonitor _activity_monitor = null;
	private int _activity_timeout = -1;
	private Browser _browser = null;

	/**
	 * Raw map from base title to either the first HttpTransaction or an Integer count, as used by
	 * renumberTitle; cleared by init().
	 */
	private transient HashMap _titles = new HashMap();

	/**
	 * This should <b>only</b> be use by classes on receive data events from the recorder itself -
	 * external HTTP input sources should add a connection listener to the recorder's
	 * WebProxyServers.
	 */
	public void addRecorderListener(iHTTPRecorderListener listener)
	{
		this._listener_manger.addTarget(listener);
	}

	public void removeRecorderListener(iHTTPRecorderListener listener)
	{
		this._listener_manger.removeTarget(listener);
	}

	HostPassThroughIntercept _domain_filter = null;
	private final MethodDispatcher _listener_manger = new ConcurrentMethodDispatcher(
		iHTTPRecorderListener.class);
	/**
	 * Calls made on this object are dispatched to every listener added through
	 * addRecorderListener.
	 */
	private final iHTTPRecorderListener _listener = (iHTTPRecorderListener) MethodDispatcher
		.getImplementation(this._listener_manger);
	private final MethodDispatcher _factory_listeners = new ConcurrentMethodDispatcher(
		TestcaseFactoryListener.class);
	private final WebProxyListener _web_proxy_listener = new RecorderWebProxyListener();
	private final TestcaseFactoryListener _factory_listener = (TestcaseFactoryListener) MethodDispatcher
		.getImplementation(_factory_listeners);
	private final MethodDispatcher _transaction_listeners = new ConcurrentMethodDispatcher(
		TransactionListener.class);
	private final TransactionListener _transaction_listener = (TransactionListener) MethodDispatcher
		.getImplementation(_transaction_listeners);

	private InterceptList _interceptList = new InterceptList();
	/**
	 * The intercepts given to registerIntercept(), registered again when the ports change.
	 */
	private final Collection<ProxyIntercept> _registered_intercepts = new CopyOnWriteArrayList<ProxyIntercept>();

	public static boolean _debug_timing = DebugProperties.getDebugState("Recorder.timing");
	public static boolean _debug_actions = DebugProperties.getDebugState("Recorder.actions");
	public static boolean _debug_txn_queue_launch = DebugProperties
		.getDebugState("Recorder.transaction_queue_start_stop");

	private static Recorder RECORDER_INSTANCE = null;

	/**
	 * Queued by forceNewPage so the page break is handled in order with the recorded transactions.
	 */
	static final Object FORCE_NEW_PAGE_MARKER = new Object();

	/**
	 * Creates the instance on first use if initialize was not called; a failure is logged, and
	 * null is then returned.
	 */
	public static synchronized Recorder getInstance()
	{
		if(RECORDER_INSTANCE == null)
		{
			try
			{
				log.out("Recorder.getInstance() - invalid initialization order, instance exists");
				log.identifyThread(Recorder.class);
				Recorder.initialize();
			}
			catch(Exception e)
			{
				log.out("Recorder.getInstance()", e);
			}
		}
		return RECORDER_INSTANCE;
	}

	/**
	 * Connects the proxies' transaction begin and connection events to the timing list; it is
	 * attached only while activity-based grouping is on.
	 */
	private class RecorderWebProxyListener implements WebProxyListener
	{
		RecorderWebProxyListener()
		{
		}

		@Override
		public void beginTransaction(HttpTransaction txn)
		{
			requestInitiated(txn);
		}

		@Override
		public void createdConnection(HttpTransaction txn)
		{
			try
			{
				getTransactionInfoFor(txn, false).setNewConnectionCreatedForRequest(true);
			}
			catch(NoSuchElementException ex)
			{
				log.out("Connection created, but have no initial timing information: " + ex.getMessage());
			}
		}
	}
}
