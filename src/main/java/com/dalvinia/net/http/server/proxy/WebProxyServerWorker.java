/*
 * Proxies HTTP traffic for one browser connection. Each complete browser request is either
 * answered from an intercept list or copied into a new server-side transaction. That transaction's
 * request is rewritten by data-source revision or by a filter list, then sent over a single pooled
 * server connection. The server's response is cloned back into the stored browser transaction,
 * sent to the browser, and the server handler is returned to the pool. A CONNECT sent through an
 * upstream proxy sets pending state that the server listener completes by building SSL contexts
 * and upgrading both channels. When the browser connection closes, every pooled server connection
 * is closed and the worker detaches its listeners.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.ErrorPageGenerator;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsNetworkingSupport;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.UnexpectedConnectionCloseError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandler;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.Utils;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 *	The base used by default web proxies and by HTTPS proxy workers.
 */
public class WebProxyServerWorker
{
	/*
	 * Constructor
	 */
	public WebProxyServerWorker(IOChannelRunner runner, NetworkContext network_context, BrowserConnectionHandler browser_handler,
			ConnectionListener connection_listener, WebProxyListener web_proxy_listener, InterceptList intercept)
	{
		_network_context = network_context;
		_browser_handler = browser_handler;
		// Wraps the caller's connection listener so that server-side connection events update this
		// worker's state and the browser handler, and are also forwarded to that listener.
		ServerListener server_listener = new ServerListener(connection_listener);
		_web_proxy_listener = web_proxy_listener;
		_current_server_handler = null;
		// One connection per host, together with the single _current_server_handler, means this
		// worker forwards one request at a time to a given server.
		network_context.setMaxConnectionsPerHost(1);
		_interceptList = intercept;

		
		// The caller's runner drives the server channels unless the multithreaded recorder is
		// enabled.
		IOChannelRunner my_runner = runner;

		// In that case the worker owns a runner started here, so its server channels run apart
		// from the shared runner. BrowserListener.connectionClosed disposes that runner when the
		// browser goes away.
		if (SystemProperties.getInstance().isMultiThreadedRecorderenabled())
		{
			_runner = new IOChannelRunner();
			_runner.start();
			my_runner = _runner;
		}

		
		//choose both a connection listener and a transaction listener to attach to the internal server handlers
		_server_handler_pool = new ServerConnectionHandlerPool(my_runner, network_context, server_listener);
		// The same ServerListener receives both connection and transaction events from every
		// pooled handler, so responses and failures from any server connection reach
		// responseCompleted and transactionFailure.
		_server_handler_pool.setTransactionListener(server_listener);
		
		// BrowserListener.requestCompleted is what drives browserRequestCompleted for every
		// request read from the browser.
		_browser_listener = new BrowserListener();
		_browser_handler.addConnectionListener(_browser_listener);
		_browser_handler.addTransactionListener(_browser_listener);

		//filter to remove the accept encoding headers from recordings
		if (SystemProperties.getInstance().getRecordingRemovesAcceptEncoding())
			 _recording_filters.addFilter(new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING, 50));

		// The deproxify list is built from _recording_filters, so the accept-encoding filter (when
		// configured) is used with the three filters added here. These filters rewrite the start
		// line and Host header and remove Proxy-Connection for a request sent straight to the
		// server.
		_deproxify_filters = new HttpFilterList(_recording_filters);
		_deproxify_filters.addFilter(new DeProxyifyStartLineFilter(50));
		_deproxify_filters.addFilter(new DeProxyifyHostHeaderFilter(50));
		_deproxify_filters.addFilter(new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, 50));

	}

	/**
	 * Routes one finished browser request in a fixed order: a CONNECT through an upstream proxy
	 * first, then the intercept list, then normal forwarding. Each earlier stage may answer and
	 * return early. The normal path never blocks for the reply, which arrives later in
	 * ServerListener.responseCompleted.
	 */
	protected void browserRequestCompleted(final HttpTransaction txn)
	{
	    // Must be stored before any early return, because handleRequestIntercept,
	    // sendErrorToBrowser and ServerListener.responseCompleted all write their responses into
	    // _browser_txn rather than into the transaction they receive.
	    _browser_txn = txn;
	    
	    // If tunnel is established, also mark all transactions as SSL
	    if (_tunnel_established && !txn.isSecure()) {
	        // After a CONNECT tunnel has been upgraded, later requests come through the decrypted
	        // tunnel. Flagging them secure makes the URL building and handler lookup below use the
	        // secure form.
	        if (_debug_progress)
	            Debug.log.out("WebProxyServerWorker - Marking transaction as secure for established SSL tunnel");
	        txn.setSecure(true);
	    }

        //special handling for CONNECT requests (for SSL proxying)
        if (txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.CONNECT
                && !(this instanceof WebProxyServerWorkerSSL)) {
            try {
                final String target_str = txn.getRequest().getRequestLine().getUrlString();
                //now, check for an upstream proxy
                final String proxy_addr = _network_context.getProxyCalculator().getProxyAddress(
                        target_str.substring(0, target_str.lastIndexOf(':')), "https://" + target_str);
                // No upstream proxy: the CONNECT is only logged here and falls through to the
                // intercept and forwarding steps below.
                if (proxy_addr == null) {
                    Debug.log
                            .out("WebProxyServerWorker - received CONNECT - normally handled by HTTPS proxy instead: "
                                    + txn.getRequest().getRequestLine());
                } else {
                    if (_debug_progress)
                        Debug.log.out("WebProxyServerWorker - handling CONNECT request with upstream proxy: "
                                + txn.getRequest().getRequestLine());

                    // True means the CONNECT was sent to the upstream proxy and its reply will be
                    // handled in ServerListener.responseCompleted. False falls through to normal
                    // forwarding.
                    if (handleConnect(txn))
                        return;

                    Debug.log.out("WebProxyServerWorker - CONNECT handling failed, falling back to default behavior");
                }
            } catch (final Exception e) {
                Debug.log.out("WebProxyServerWorker - error checking for upstream proxy: " + e.getMessage());
            }
        }
		
		
		// An intercepted request has already been answered to the browser, so nothing is sent to a
		// server.
		if ( handleRequestIntercept(txn) )
		    return;
				
		// The server transaction is separate from the browser transaction. Its secure flag is
		// copied so that the URL and handler selection below match the browser side. The listener
		// sees it before any rewriting.
		final HttpTransaction server_txn = new HttpTransaction();
		server_txn.setSecure( txn.isSecure() );		
		_web_proxy_listener.beginTransaction( server_txn );						
		
        try {
            server_txn.setRequest( txn.getRequest() );

            final String url_string = txn.getRequest().getFullURL(txn.isSecure());
            final HttpUrl url = new HttpUrl(url_string);
            //need to know if the client is talking to a web server via a proxy or directly
            final boolean must_deproxify = (_network_context.getProxyCalculator().getProxyAddress(url.getHost(),
                    url_string) == null)
                    && (!server_txn.isSecure());

            // Data-source revision is used when virtual users run through the recorder. Otherwise
            // the deprecated filter path picks the deproxify list or the plain recording list.
            if (SystemProperties.getInstance().getVirtualUserRunWithDatasources()) {
                //  The user wants to RUN the virtual user through the recorder
                reviseRequest(server_txn, must_deproxify);
            } else {
                ///old style base class method
                final HttpFilterList filters = (must_deproxify) ? (_deproxify_filters) : (_recording_filters);
                // A failure in either rewrite is caught below and only logged. The request then
                // goes to the server in whatever form server_txn holds at that point.
                filterRequest(server_txn, filters, null);
            }

        } catch (final Exception e) {
            //We're still trying to forward the request on to the server even when it could not be revised
            Debug.log.out("WebProxyServerWorker.browserRequestCompleted() -- unable to "
                    + "determine proxy or de-proxify the request", e);
        }

		// A handler still bound from earlier, such as the proxy connection kept after a CONNECT,
		// is reused. Otherwise the flag is cleared just before acquiring one, so that a
		// connectionOpened fired during this acquisition marks the next request as starting a new
		// connection.
		if (_current_server_handler == null)
		{
			final boolean secure = server_txn.isSecure();
			_new_connection_since_last_initiated_request = false;
			// The pool is asked using the Host header's host:port, the full URL and the secure
			// flag of the server transaction.
			_current_server_handler = _server_handler_pool.getHandler(server_txn.getRequest().getHeaders().getHostPort(secure),
					server_txn.getRequest().getFullURL(secure), secure);
		}

		if (_current_server_handler == null)
		{
			// When no handler can be obtained, the browser receives a connection-refused response
			// on its own transaction and the server transaction is never sent.
			txn.setResponse( HttpResponseFactory.getConnectionRefusedResponse() );
			_browser_handler.sendResponse( txn );
			if (_debug_progress)
				Debug.log.out("WebProxyServerWorker.browserRequestCompleted() - no server connection handler available!");

			return;
		}

		else
		{
			// A non-SimpleAssembler handler is only reported in the log; the request is still
			// sent.
			final HttpAssembler<?> assembler = _current_server_handler.getAssembler();
			if (!(assembler instanceof SimpleAssembler))
			{
				Debug.log.out("WebProxyServerWorker.browserRequestCompleted - ready to write revised request, but found handler with an " +
						"unexpected assembler: " + Utils.lookupClass(assembler) + ". This is likely to cause unexpected behavior. URL: " +
						txn.getRequest().getFullURL( txn.isSecure() ) );
			}

			// Sending is asynchronous. The handler stays bound as _current_server_handler until
			// recycleHandler or connectionClosed releases it.
			_current_server_handler.sendRequest( server_txn );


		}



	}

	/**
	 * Empty hook called by BrowserListener.responseCompleted after each response reaches the
	 * browser; subclasses may override it.
	 */
	protected void browserResponseCompleted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
	{
	}

	
	/**
	 * Splits the CONNECT target at its last colon. "example.com:8443" gives host "example.com" and
	 * port 8443, "example.com" keeps the default SSL port, and ":443" (colon at index 0) is taken
	 * whole as the host. A non-numeric port, or a null or empty target, returns false. Any
	 * exception is logged and also returns false, so the caller falls back to normal handling.
	 */
	protected boolean handleConnect(final HttpTransaction txn)
	{
	    try {
	        final String target_str = txn.getRequest().getRequestLine().getUrlString();
	        
	        String target_host = null;
	        int target_port = HttpConstants.DEFAULT_SSL_PORT;
	        
	        if (target_str != null && !target_str.isEmpty()) {
	            // Parse host:port
	            final int last_colon = target_str.lastIndexOf(':');
	            if (last_colon > 0) {
	                target_host = target_str.substring(0, last_colon);
	                try {
	                    target_port = Integer.parseInt(target_str.substring(last_colon + 1));
	                } catch (final NumberFormatException nfe) {
	                    Debug.log.out("WebProxyServerWorker.handleConnect() - Invalid port in CONNECT: " + target_str);
	                    return false;
	                }
	            } else {
	                target_host = target_str;
	            }
	        }
	        
	        if (target_host == null) {
	            Debug.log.out("WebProxyServerWorker.handleConnect() - Invalid CONNECT target");
	            return false;
	        }
	        
	        // Check for upstream proxy
	        final String proxy_addr = _network_context.getProxyCalculator().getProxyAddress(target_host, 
	            "https://" + target_str);
	        
	        // The proxy is looked up again here, so the route taken depends on this lookup rather
	        // than on the caller's check.
	        if (proxy_addr != null) {
                return handleConnectViaProxy(txn, target_host, target_port, proxy_addr);
	        } else {
                return handleConnectDirect(txn, target_host, target_port);
	        }
	        
	    } catch (final Exception e) {
	        Debug.log.out("WebProxyServerWorker.handleConnect() - Exception handling CONNECT", e);
	        return false;
	    }
	}
	
	/**
	 * Splits the proxy address at its last colon, with 8080 used when no port is given:
	 * "proxy.local:3128" gives port 3128 and "proxy.local" gives 8080. It then sends the browser's
	 * CONNECT unchanged over a non-secure pooled connection to that proxy. True means the request
	 * was sent; false means parsing or handler acquisition failed, or an exception was logged.
	 */
	private boolean handleConnectViaProxy(final HttpTransaction txn, final String target_host, 
	    final int target_port, final String proxy_addr)
    {
        try {
            // Parse proxy address
            String proxy_host;
            int proxy_port = 8080; // Default proxy port
            
            if (proxy_addr.contains(":")) {
                final int colon_index = proxy_addr.lastIndexOf(':');
                proxy_host = proxy_addr.substring(0, colon_index);
                try {
                    proxy_port = Integer.parseInt(proxy_addr.substring(colon_index + 1));
                } catch (final NumberFormatException nfe) {
                    Debug.log.out("WebProxyServerWorker.handleConnectViaProxy() - Invalid proxy port: " + proxy_addr);
                    return false;
                }
            } else {
                proxy_host = proxy_addr;
            }
            
            final String proxy_hostport = proxy_host + ":" + proxy_port;
            
            // Get server connection to upstream proxy
            if (_current_server_handler == null)
            {
                // A handler is acquired only when none is bound. The new-connection flag is
                // cleared first, for the same reason as in browserRequestCompleted.
                _new_connection_since_last_initiated_request = false;
                _current_server_handler = _server_handler_pool.getHandler(proxy_hostport,
                    "http://" + proxy_hostport, false);
            }
            
            if (_current_server_handler == null) {
                Debug.log.out("WebProxyServerWorker.handleConnectViaProxy() - Cannot get handler for proxy: " + proxy_hostport);
                return false;
            }
            
            // Set up tracking for this CONNECT
            _connect_pending = true;
            // The pending flag and target are recorded before sending, so responseCompleted can
            // recognise the proxy's reply. The target host later selects the browser-side SSL
            // context.
            _connect_target_host = target_host;
            _connect_target_port = target_port;
            
            // Create server transaction and send CONNECT to upstream proxy
            final HttpTransaction server_txn = new HttpTransaction();
            // The CONNECT travels in clear text to the proxy and is not filtered, so the proxy
            // receives the browser's original request line.
            server_txn.setSecure(false); // CONNECT to proxy is not SSL
            _web_proxy_listener.beginTransaction(server_txn);
            
            // Set the original request as-is
            server_txn.setRequest(txn.getRequest());
            
            // Send to upstream proxy
            _current_server_handler.sendRequest(server_txn);
            return true;
            
        } catch (final Exception e) {
            Debug.log.out("WebProxyServerWorker.handleConnectViaProxy() - Exception", e);
            return false;
        }
    }
	
	/**
	 * Logs and returns false every time, so browserRequestCompleted continues with its normal
	 * path.
	 */
	private boolean handleConnectDirect(final HttpTransaction txn, final String target_host, 
	    final int target_port)
    {
        Debug.log.out("WebProxyServerWorker.handleConnectDirect() - Direct CONNECT not implemented. Configure an upstream proxy.");
        return false;
    }

	
	/**
	 *	Sends an error page for the given error to the browser.
	 */
	HttpResponse sendErrorToBrowser(final com.aldelix.util.Error error)
	{
		// Writes the generated error page into _browser_txn, which must already be set. A
		// streaming browser handler gets it through insertResponse; other handlers get it through
		// sendResponse. The page is returned so the caller can also store it on the failed server
		// transaction.
		final HttpResponse response = ErrorPageGenerator.generateResponsePage(error);
		_browser_txn.setResponse(response);

		if (_browser_handler instanceof StreamingBrowserConnectionHandler)
			((StreamingBrowserConnectionHandler)_browser_handler).insertResponse( _browser_txn );
		else
			_browser_handler.sendResponse( _browser_txn );

		return response;
	}
	
	public boolean handleRequestIntercept(HttpTransaction txn)
	{
	    // A null response from the intercept list means the request is not intercepted and must be
	    // forwarded. Otherwise the canned response is delivered through _browser_txn, which
	    // browserRequestCompleted has just set to this same transaction.
	    HttpResponse response = _interceptList.getResponse(txn.getRequest(), txn.isSecure());
	    if ( response == null )
	        return false;
	    
	    _browser_txn.setResponse(response);
	    
	    if (_browser_handler instanceof StreamingBrowserConnectionHandler)
            ((StreamingBrowserConnectionHandler)_browser_handler).insertResponse( _browser_txn );
        else
            _browser_handler.sendResponse( _browser_txn );
	    
	    return true;
	}

	/**
	 * Switches both ends of the tunnel to SSL after the proxy accepts a CONNECT. A browser channel
	 * that cannot do SSL closes the browser and leaves the tunnel unmarked. A server channel that
	 * cannot do SSL is only logged. An exception closes the browser and returns the current server
	 * handler to the pool.
	 */
	private void upgradeConnectionsToSSL()
	{
	    if (_debug_progress)
	        Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Starting SSL upgrade");

	    try {
	        // This is the field's declared type, so the test holds whenever _browser_handler is
	        // non-null.
	        if (_browser_handler instanceof BrowserConnectionHandler) {
	            final IOChannelHandler browser_channel_handler = _browser_handler.getIOChannelHandler();
	            if (!(browser_channel_handler instanceof BaseChannelHandlerSSL)) {
	                Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Browser handler is not SSL capable: "
	                        + browser_channel_handler.getClass().getName());
	                _browser_handler.finishResponseAndClose();
	                return;
	            }
	            final BaseChannelHandlerSSL browser_ssl_handler = (BaseChannelHandlerSSL) browser_channel_handler;
	            // The browser side gets the context built for the CONNECT target host; the server
	            // side gets the context built from the network context's preferences.
	            browser_ssl_handler.setSSLContext(_browser_ssl_context, false);
	            if (_debug_progress)
	                Debug.log.out("WebProxyServerWorker - Browser connection upgraded to SSL");
	        }

	        // Fails when no server handler is bound, in which case only the browser side is
	        // upgraded.
	        if (_current_server_handler instanceof ServerConnectionHandler) {
	            final BaseChannelHandler server_channel_handler = _current_server_handler.getUnderlyingChannelHandler();
	            if (server_channel_handler instanceof BaseChannelHandlerSSL) {
	                final BaseChannelHandlerSSL server_ssl_handler = (BaseChannelHandlerSSL) server_channel_handler;
	                server_ssl_handler.setSSLContext(_server_ssl_context, true);
	                if (_debug_progress)
	                    Debug.log.out("WebProxyServerWorker - Server connection upgraded to SSL");
	            } else if (_debug_progress) {
	                Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Server handler is not SSL capable: "
	                        + server_channel_handler.getClass().getName());
	            }
	        }

	        // Set only after both steps complete without an exception. From now on
	        // browserRequestCompleted marks every request secure.
	        _tunnel_established = true;
	        _ssl_upgrade_pending = false;

	    } catch (final Exception e) {
	        Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Failed to upgrade to SSL", e);
	        _browser_handler.finishResponseAndClose();
	        if (_current_server_handler != null)
	            recycleHandler(_current_server_handler);
	    }
	}

	
	/*
	 * BrowserListener
	 */
	class BrowserListener
		implements ConnectionListener, TransactionListener
	{
		public void connectionInitiated(final ChannelConnectionHandler connection_handler)
		{
		}

		public void connectionOpened(final ChannelConnectionHandler connection_handler)
		{
		}

		public void connectionClosed(final ChannelConnectionHandler connection_handler, final com.aldelix.util.Error error)
		{
			// Browser closure ends the whole worker: pooled server connections are closed and the
			// private runner is disposed. The runner is nulled so that close() does not dispose it
			// a second time.
			_server_handler_pool.closeAll();
			
			if (_runner!=null){
			    _runner.dispose();
			    _runner = null;
			}
			
			close();
		}

		public void requestStarted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
		}

		public void requestCompleted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
			// Done before forwarding, so a server connection opened for this request can use the
			// browser's receive window size.
			lookupTcpReceiveWindow(connection_handler);
			
			if (_debug_progress)
				Debug.log.out("WebProxyServerWorker$BrowserListener.requestCompleted() " + connection_handler + " - received request from browser: " +
						txn.getRequest().getStartLine());

			
			browserRequestCompleted(txn);
		}
		
		private void lookupTcpReceiveWindow(final ChannelConnectionHandler connection_handler){
			try
			{
				final SocketChannel channel = connection_handler.getConnection().getChannel();
				final Socket socket = channel.socket();
				
				final iSystem system = SystemFactory.getInstance().getSystem();
				if (!(system instanceof WindowsSystem))
					return;
				
				final WindowsNetworkingSupport advnetwork = ((WindowsSystem)system).getAdvancedNetworkingSupport();
				final int size = advnetwork.getRemoteTcpReceiveBufferSize(socket);
				
				if (_debug_tcp_window)
					Debug.log.out("WebProxyServerWorker - receive window to browser is currently " + size );
				
				
				if (size <= 0 || socket.getInetAddress().isLoopbackAddress())
					return;
				
				_network_context.setSocketReceiveBufferSize(size);
			} catch (final Exception se){
				Debug.log.out("WebProxyServerWorker - unable to lookup receive buffer", se);
			}

		}

		public void responseStarted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
		}

		public void responseCompleted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
			if (_debug_progress)
				Debug.log.out("WebProxyServerWorker$BrowserListener.responseCompleted() " + connection_handler + " - sent response to browser: " +
						txn.getResponse().getStatusLine());

			browserResponseCompleted(txn, connection_handler);
		}

		public void transactionRestartedForCAN(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
		}

		public void transactionFailure(final HttpTransaction txn, final ChannelConnectionHandler connection_handler, final com.aldelix.util.Error error)
		{
                    // Browser-side failures are only logged. No handler is recycled and no state
                    // changes.
                    if (connection_handler.getConnection() == null) {
                        Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): "
                                + "Unexpected transaction failure with browser: (" + connection_handler.handlerID()
                                + "), handler is null");
                    } else {
                        Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): "
                                + "Unexpected transaction failure with browser: (" + connection_handler.handlerID() + "): "
                                + connection_handler.getConnection().toString());
                    }

                    if (txn.getRequest() != null)
                        Debug.log.out("  req=" + txn.getRequest().getRequestLine().getUrlString());

                    if (error != null)
                        Debug.log.out(error);
                }
	}

	/**
	 * Returns the handler to the pool if it is the current server handler.
	 */
	protected void recycleHandler(final ServerConnectionHandler sch)
	{
		// Handlers other than the bound one are ignored, so an event from an old handler cannot
		// release the current one. Clearing the field makes the next request acquire a handler
		// from the pool again.
		if (sch != _current_server_handler)
		{
			return;
		}
		
		_server_handler_pool.returnHandler(_current_server_handler);
		_current_server_handler = null;
	}
	
	class ServerListener
		implements ConnectionListener, TransactionListener
	{
		/**
		 * Receives every server connection event after or before this worker's own handling, as
		 * shown in each method.
		 */
		private final ConnectionListener _server_connection_listener;

		ServerListener(final ConnectionListener server_listener)
		{
			_server_connection_listener = server_listener;
		}

		public void connectionInitiated(final ChannelConnectionHandler connection_handler)
		{
			// The cast relies on the pool only producing ServerConnectionHandlers.
			_browser_handler.serverConnectionInitiated((ServerConnectionHandler)connection_handler);
			_server_connection_listener.connectionInitiated(connection_handler);
		}

		public void connectionOpened(final ChannelConnectionHandler connection_handler)
		{
			// Read by requestStarted to report that the next request is the first on a new server
			// connection.
			_new_connection_since_last_initiated_request = true;
			_server_connection_listener.connectionOpened(connection_handler);
			
		}

		public void connectionClosed(final ChannelConnectionHandler connection_handler, final com.aldelix.util.Error error)
		{
			// If the closing handler is the bound one, the browser side is finished and closed and
			// the handler is released directly. For any other handler, the browser is told a
			// server connection closed, unless the client abandoned it.
			_server_connection_listener.connectionClosed(connection_handler, error);

			if (_current_server_handler == connection_handler)
			{
				_browser_handler.finishResponseAndClose();
				_server_handler_pool.returnHandler( _current_server_handler );
				_current_server_handler = null;

			}
			else if (!(error instanceof ClientConnectionAbandonedError))
				_browser_handler.serverConnectionClosed();
		}

		public void requestStarted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
			// Reported only when a connection was opened since the flag was last cleared, which
			// happens just before a handler is acquired. A request on a reused pooled connection
			// is therefore not reported.
			if (_new_connection_since_last_initiated_request)
				_web_proxy_listener.createdConnection(txn);
		}

		public void requestCompleted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler) { }
		public void responseStarted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler) { }

		public void responseCompleted(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
		    // The response is copied out of the handler and stored on the server transaction; the
		    // copy is what gets forwarded.
		    final ServerConnectionHandler sch = (ServerConnectionHandler) connection_handler;
		    final HttpResponse response = HttpResponseFactory.cloneResponse(sch.peekResponse());
		    txn.setResponse(response);

		    // Check if this was an accepted CONNECT request (we track it)
		    if (_connect_pending && _browser_txn.getRequest() != null && 
		        _browser_txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.CONNECT &&
		        response.getStatusLine().getStatusCode() == HttpConstants.SUCCESS_OK) {
		        
		            // This branch runs only when handleConnectViaProxy left a CONNECT pending, the
		            // browser's current request is CONNECT, and the proxy answered SUCCESS_OK. Any
		            // other status is relayed below like a normal response.
		            if (_debug_progress)
		                Debug.log.out("WebProxyServerWorker.ServerListener.responseCompleted() - Got 200 OK for CONNECT, establishing SSL tunnel");
		            
		            // Sending the CONNECT response back to the browser
		            _browser_txn.setResponse(response);
		            // The 200 reaches the browser before the upgrade. The server handler is
		            // deliberately not recycled, so the same proxy connection carries the tunnel.
		            _browser_handler.sendResponse(_browser_txn);
		            
		            // The pending flag is cleared here; _tunnel_established is set later by
		            // upgradeConnectionsToSSL only if the upgrade succeeds.
		            _connect_pending = false;
		            _ssl_upgrade_pending = true;
		            
		            // Create SSL contexts
		            try {
		                _browser_ssl_context = SSLContextFactory.createBrowserSSLContext(_connect_target_host);
		                _server_ssl_context = SSLContextFactory.createServerSSLContext(
		                    _network_context.getSslConnectionPreferences(), null);
		                
		                if (_debug_progress)
		                    Debug.log.out("WebProxyServerWorker - SSL contexts created, marking tunnel as established");
		                
		                upgradeConnectionsToSSL();
		                
		            } catch (final Exception e) {
		                Debug.log.out("WebProxyServerWorker - Failed to create SSL contexts", e);
		                // If the SSL contexts cannot be built, the browser is closed and the proxy
		                // connection is returned to the pool.
		                _browser_handler.finishResponseAndClose();
		                recycleHandler(sch);
		            }
		            
		            return;
		    }

		    // The normal path: a whole-message browser handler may adjust the response for proxy
		    // use. The result is written into _browser_txn, not into txn, and the server handler
		    // is released afterwards.
		    HttpResponse filtered_response = response;
		    if (_browser_handler instanceof WholeMessageBrowserConnectionHandler)
		        filtered_response = ((WholeMessageBrowserConnectionHandler)_browser_handler).filterResponseForProxy(response);

		    _browser_txn.setResponse(filtered_response);
		    _browser_handler.sendResponse(_browser_txn);
		    recycleHandler(sch);
		}

		public void transactionRestartedForCAN(final HttpTransaction txn, final ChannelConnectionHandler connection_handler)
		{
		}

		public void transactionFailure(final HttpTransaction txn, final ChannelConnectionHandler connection_handler, com.aldelix.util.Error error)
		{
			// An abandoned client connection is given the recording-specific description before
			// the error is stored.
			if (error instanceof ClientConnectionAbandonedError)
				error.setDescription(TextFactory.getText("ClientConnectionAbandondedError.recording"));

			txn.setError(error);			
			_browser_txn.setError(error);

			boolean terminate_connection = false;
			// An unexpected close on a server handler generates the error page and records it on
			// txn, but does not send it to the browser, and the server connection is closed. Every
			// other failure sends the page to the browser through _browser_txn.
			if (error instanceof UnexpectedConnectionCloseError && connection_handler instanceof ServerConnectionHandler)
				terminate_connection = true;


			//either close the server connection, or send the error page to the browser
			HttpResponse response;
			if (terminate_connection)
			{
				response = ErrorPageGenerator.generateResponsePage(error);
				((ServerConnectionHandler)connection_handler).close();
			}
			else
				response = sendErrorToBrowser(error);

			
			txn.setResponse(response);

			Debug.log.out("Unexpected transaction failure with server: (" + connection_handler.handlerID() +
					"): " + connection_handler.getConnection());

			if (txn.getRequest() != null)
				Debug.log.out("  req=" + txn.getRequest().getFullURL( txn.isSecure() ));

			if (error != null)
				Debug.log.out(error);

			// If the handler is no longer the bound one, for example because connectionClosed
			// already released it, this does nothing.
			recycleHandler( (ServerConnectionHandler)connection_handler );
			
		}

	}

	/*
	 * Mutators
	 */
	protected void close()
	{
		// Drops the worker's references and detaches its listeners from the pool and the browser
		// handler. A runner that connectionClosed has already disposed and nulled is skipped here.
		_browser_txn = null;
		_deproxify_filters = null;
		_network_context = null;
		_server_handler_pool.setTransactionListener(null);
		_browser_handler.removeConnectionListener( _browser_listener );
		_browser_listener = null;
		
		if (_runner!=null)
			_runner.dispose();
	}
	
	@Deprecated
	private void filterRequest(final HttpTransaction txn, final HttpFilterList filters, 
	        UserState user_state) throws InvalidFilterConfiguration, ParsingException, OutOfDataError
	{
		//first, add the filters passed in to the transaction's filters
		final HttpFilterList txfilters = txn.getFilters();
		// Adds the given filters to the transaction's own list; when the combined list is empty
		// the request is left untouched.
		txfilters.addFilters(filters);

		if (txfilters.isEmpty())
			return;

		// The shared assembler and parser belong to this worker and are re-initialised on every
		// call, so each call starts from a clean state.
		_assembler.setMessage(txn.getRequest(), txn);
		_assembler.setFilterMap( txn.getFilterMap() );
		// A null user state is replaced by a fresh UserState.
		if ( user_state == null )
			user_state = new UserState();
		_assembler.setContext(user_state, _network_context);
		_assembler.init();

		// The buffer is the request length plus 1000 bytes of room for filters that lengthen it; a
		// 500-byte request gets 1500 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate( txn.getRequest().getLength() + 1000 );

		_assembler.writeBytes( buffer );


		// An incomplete write fails before the request is replaced.
		if ( !_assembler.isComplete() )
			throw new ParsingException("The message was not written entirely.");

		buffer.flip();

		_parser.reset();
		_parser.parseData(buffer);
		final HttpRequest new_request = _parser.getRequestCopy();

		// The request is replaced and the filters cleared before the leftover-data and
		// completeness checks, so those two exceptions leave the transaction holding the new
		// request.
		txn.setRequest(new_request);
		txn.setFilters(null);

		if ( buffer.remaining() != 0 )
			throw new ParsingException("All data was not parsed.");

		if ( !_parser.isComplete() )
			throw new ParsingException("The message was not parsed entirely.");
	}

	/**
	 * @param must_deproxify - whether the start line and proxy headers must be converted for a direct send to the server
	 */
	private static void reviseRequest(final HttpTransaction txn, final boolean must_deproxify)
		throws ParsingException, OutOfDataError
	{
		//Create a data-source from the raw request
		txn.setRequestDataSource(txn.generateRawRequestDataSource());
		// The raw request is first turned into a data source. The same UserState is used by the
		// proxify steps and by the assembler that renders the result.
		final UserState userstate = new UserState();
		if (must_deproxify)
		{
			// NoProxyCalculator makes ProxifyTestcaseCommand produce the direct, no-proxy form of
			// the start line and drop the proxy headers.
			ProxifyTestcaseCommand.proxifyStartline(txn, new NoProxyCalculator(), userstate);
			ProxifyTestcaseCommand.stripProxyHeaders(txn, new NoProxyCalculator(), userstate);
		}
		
		if ( SystemProperties.getInstance().getRecordingRemovesAcceptEncoding() )
		{		
			// Each Accept-Encoding field found in the header set has its source replaced by an
			// empty byte array, using REPLACE_ALL for conflicts.
			final HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
			final HeaderSetFacade headers_facade = root_facade.getHeaderSet();

			for ( final NameValueFieldFacade accept_header : headers_facade.getHeadersById(HeaderID.ACCEPT_ENCODING) )
			{
				//change the accept header to an empty byte array
				accept_header.setSource( new ByteArrayDataSource<>(DataSourceInitializer.createAutomaticContext(), new byte[0]),
						false, DataSourceReplacementConflictHandler.REPLACE_ALL );
			}
		}

		//...and redo the parsing so we can process the dataSources
		final DataSourceAssembler assembler = new DataSourceAssembler( userstate );
		// The revised data sources are rendered into buffers and parsed by a fresh parser. The
		// parsed copy becomes the request and the data source is cleared.
		assembler.setTransaction(txn);
		final Http1xRequestParser parser = new Http1xRequestParser();
		parser.reset();

		for ( final ByteBuffer b : DataSourceAssembler.getValue(assembler, txn.getRequestDataSource()) )
			parser.parseData( b );

		txn.setRequest(parser.getRequestCopy());
		txn.clearRequestDataSource();
	}
	
	/**
	 * Read once at class load from the debug properties; being public and static, they can be
	 * changed at run time for every worker.
	 */
	public static boolean 		_debug_progress = DebugProperties.getDebugState("WebProxyServerWorker.progress");
	public static boolean 		_debug_tcp_window = DebugProperties.getDebugState("WebProxyServerWorker.tcpwindow");

	protected final BrowserConnectionHandler _browser_handler;
	/**
	 * The browser transaction currently being answered. Responses and errors for the browser are
	 * always written here, and close() sets it to null.
	 */
	protected HttpTransaction _browser_txn;
	/**
	 * At most one server handler is bound at a time. It is set on acquisition and cleared by
	 * recycleHandler or connectionClosed.
	 */
	protected ServerConnectionHandler _current_server_handler = null;
	protected final ServerConnectionHandlerPool _server_handler_pool;
	/**
	 * Set to null by close(), after which no request can be routed.
	 */
	private NetworkContext _network_context;
	private final WebProxyListener 	_web_proxy_listener;
	private BrowserListener _browser_listener;
	/**
	 * Used only by the filterRequest path.
	 */
	@Deprecated private FilterAssembler _assembler = new FilterAssembler();
	@Deprecated private Http1xRequestParser _parser = new Http1xRequestParser();
	/**
	 *	set to true when a new server connection is opened; reset before a server handler is requested
	 */
	private boolean _new_connection_since_last_initiated_request = false;

	/**
	 * The root list of recording filters; the deproxify list is built from it.
	 */
	@Deprecated private HttpFilterList _recording_filters = HttpFilterList.createParentlessList();
	@Deprecated private HttpFilterList _deproxify_filters;
	/**
	 * Non-null only when the multithreaded recorder created a private runner.
	 */
	private IOChannelRunner _runner;
	/**
	 * Tracks whether we're waiting for a CONNECT response from an upstream proxy.
	 */
	private boolean _connect_pending = false;

	/**
	 * Target host for the pending CONNECT request.
	 */
	private String _connect_target_host = null;

	/**
	 * Target port for the pending CONNECT request.
	 */
	private int _connect_target_port = -1;

	/**
	 * Set to true once an SSL tunnel has been established through a CONNECT.
	 */
	private boolean _tunnel_established = false;

	/**
	 * Set to true when we need to upgrade existing connections to SSL.
	 */
	private boolean _ssl_upgrade_pending = false;

	/**
	 * SSL context for browser side of tunnel (created after tunnel established).
	 */
	private SSLContext _browser_ssl_context = null;

	/**
	 * SSL context for server side of tunnel (created after tunnel established).
	 */
	private SSLContext _server_ssl_context = null;

	/**
	 * Consulted for every browser request, before any server handler is acquired.
	 */
	private InterceptList _interceptList;
}
