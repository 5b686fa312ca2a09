package com.dalvinia.net.http.server.proxy;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandler;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.nio.ByteBuffer;

/**
 * This class is responsible for the communications between a single proxied browser
 * and multiple servers.
 */
public class WebProxyServerWorker
{
    public WebProxyServerWorker(IOChannelRunner runner, NetworkContext context, BrowserConnectionHandler browser_handler, ConnectionListener server_connection_listener, WebProxyListener listener, InterceptList interceptList)
    {
        _network_context = context;
        _browser_handler = browser_handler;
        _server_listener = new ServerListener(server_connection_listener);
        _web_proxy_listener = listener;
        _current_server_handler = null;

        // A limit of one connection per host on the shared context, matching the single current
        // server handler this worker tracks.
        _network_context.setMaxConnectionsPerHost(1);

        _interceptList = interceptList;

        _server_handler_pool = new com.dalvinia.net.http.io.ServerConnectionHandlerPool(runner, _network_context, _server_listener);
        _server_handler_pool.setTransactionListener(_server_listener);

        _browser_listener = new BrowserListener();
        _browser_handler.addConnectionListener(_browser_listener);
        _browser_handler.addTransactionListener(_browser_listener);

        /*
         * If the property is set, the Accept-Encoding header is removed
         * during the recording process.
         */
        if (SystemProperties.getInstance().getRecordingRemovesAcceptEncoding())
            _recording_filters.addFilter(new com.dalvinia.net.http.filter.RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING, 50));

        // _deproxify_filters is used for requests that are not sent to a proxy.
        // Therefore it will include:
        //  * all the filters in _recording_filters (to remove Accept-Encoding header, etc).
        //  * a startline filter (which removes the hostname from the startline)
        //  * a de-proxifying host header filter
        //  * the removal of the Proxy-Connection header
        _deproxify_filters = new HttpFilterList(_recording_filters);
        // These three filters exist only in _deproxify_filters. _recording_filters stays the
        // parent list, so its filters apply in both cases.
        _deproxify_filters.addFilter(new com.dalvinia.net.http.filter.DeProxyifyStartLineFilter(50));
        _deproxify_filters.addFilter(new com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter(50));
        _deproxify_filters.addFilter(new com.dalvinia.net.http.filter.RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, 50));
    }

    /**
     * This handler is responsible for processing requests from browsers that
     * intend for this proxy server to handle the request.
     * <p>
     * It will create the request that ends up going to the server, and then
     * include it in the transaction for later use.
     * <p>
     * Once the request has been modified and examined, it will be passed
     * to an available server handler for processing.
     */
    protected void browserRequestCompleted(HttpTransaction txn)
    {
        // This must be assigned before the intercept check, because handleRequestIntercept writes
        // its response into _browser_txn rather than into txn. When a replacement request
        // re-enters here from ServerListener.responseCompleted, the replacement transaction
        // becomes _browser_txn, so its response is what the browser receives.
        _browser_txn = txn;

        if (handleRequestIntercept(txn))
        {
            // Request intercept handled, we can exit
            // No further processing needed!
            return;
        }

        // To make sure we don't modify the original transaction which still needs to track
        // the original request, we make a copy of the transaction
        // just for the purpose of sending to the server.

        HttpTransaction serverTxn = new HttpTransaction();
        serverTxn.setSecure(txn.isSecure());
        // The listener is told about serverTxn before any revision runs. Any exception in the
        // block below is only logged, and the request is still sent with whatever request
        // serverTxn holds at that point.
        _web_proxy_listener.beginTransaction(serverTxn);
        try
        {
            serverTxn.setRequest(txn.getRequest());

            String fullUrl = txn.getRequest().getFullURL(txn.isSecure());
            HttpUrl hrpUrl = new HttpUrl(fullUrl);
            String host = hrpUrl.getHost();

            // Is this going to be sent to the proxy?
            boolean sending_to_proxy =
                _network_context.getProxyCalculator().getProxyAddress(host, fullUrl) != null ||
                serverTxn.isSecure();
            if (SystemProperties.getInstance().getVirtualUserRunWithDatasources())
            {
                // The second argument is true exactly when the request is not going to a proxy.
                reviseRequest(serverTxn, !sending_to_proxy);
            }
            else
            {
                // raw requests first have all the filters applied that were present
                // when the request was recorded.  This is so that the server's data
                // will match up with the client's ONLY when no datasources are in use.
                // if, for instance, during the recording the "Accept-Encoding" header was removed
                // this is the time to do it.
                HttpFilterList filterList = sending_to_proxy ? _recording_filters : _deproxify_filters;

                filterRequest(serverTxn, filterList, null);
            }
        }
        catch (Exception error)
        {
            Debug.log.out("WebProxyServerWorker.browserRequestCompleted() -- unable to determine proxy or de-proxify the request", error);
        }

        boolean isSecure = serverTxn.isSecure();
        // A handler is kept across requests until recycleHandler or connectionClosed clears it.
        // The new-connection flag is cleared only here, before a handler is taken from the pool. A
        // later connectionOpened sets it, and requestStarted then reports createdConnection.
        if (_current_server_handler == null)
        {
            _new_connection_since_last_initiated_request = false;
            _current_server_handler = _server_handler_pool.getHandler(
                    serverTxn.getRequest().getHeaders().getHostPort(isSecure),
                    serverTxn.getRequest().getFullURL(isSecure),
                    isSecure);
        }

        // The pool can return null. The browser then gets a connection-refused response, and
        // serverTxn, already begun with the listener, is never sent.
        if (_current_server_handler == null)
        {
            HttpResponse response = com.dalvinia.net.http.HttpResponseFactory.getConnectionRefusedResponse();
            txn.setResponse(response);
            _browser_handler.sendResponse(txn);

            if (_debug_progress)
                Debug.log.out("WebProxyServerWorker.browserRequestCompleted() - no server connection handler available!");

            return;
        }

        _current_server_handler.sendRequest(serverTxn);
    }

    /**
     * Streaming browser handlers take the response through insertResponse; all others take it
     * through sendResponse.
     */
    HttpResponse sendErrorToBrowser(com.aldelix.util.Error error)
    {
        HttpResponse response = com.aldelix.trainer.recorder.ErrorPageGenerator.generateResponsePage(error);

        _browser_txn.setResponse(response);
        if (_browser_handler instanceof com.dalvinia.net.http.io.StreamingBrowserConnectionHandler)
            ((com.dalvinia.net.http.io.StreamingBrowserConnectionHandler)_browser_handler).insertResponse(_browser_txn);
        else
            _browser_handler.sendResponse(_browser_txn);
        return response;
    }


    /**
     * Scan for an intercept that applies to this request; if one supplies
     * a response, that response is sent to the browser.
     *
     * @return  true if we have handled the request, false if we should switch
     *          to using the Server handler
     */
    public boolean handleRequestIntercept(HttpTransaction txn)
    {
        HttpResponse response = _interceptList.getResponse(txn.getRequest(), txn.isSecure());

        // A non-null response from the intercept list means the server is never contacted.
        if (response != null)
        {
            // Request intercepted, send the answer back to the client
            // No need to bother with the actual server now
            _browser_txn.setResponse(response);
            if (_browser_handler instanceof
                    StreamingBrowserConnectionHandler)
                ((StreamingBrowserConnectionHandler)_browser_handler).insertResponse(_browser_txn);
            else
                _browser_handler.sendResponse(_browser_txn);
            return true;
        }

        // Not intercepted
        return false;
    }

    /**
     * Scan for an intercept that applies to this response.
     *
     * @return  the replacement request to fetch from the server, or null if the
     *          response was not intercepted
     */
    private HttpRequest getResponseIntercept(HttpTransaction txn, HttpResponse response)
    {
        HttpRequest replacement_request = _interceptList.getRequest(txn, response);

        return replacement_request;
    }

    /**
     * This method is invoked once a response has been completely sent to the browser.
     * It is blank here, but extended in the derived class.
     */
    protected void browserResponseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        // intentionally empty, but required in derived classes
    }

    /**
     * Returns the handler to the pool if it is the current server handler.
     * Overridden by the derived class WebProxyServerWorkerSSL.
     */
    protected void recycleHandler(ServerConnectionHandler handler)
    {
        // Only the current handler goes back to the pool. After that, the next request takes a new
        // handler from the pool.
        if (handler == _current_server_handler)
        {
            _server_handler_pool.returnHandler(handler);
            _current_server_handler = null;
        }
    }

    /**
     *
     * Deprecated because it only allows one way to use filters, without
     * concerning the DataSourceDataAccess mechanism.
     *
     */
    @Deprecated
    private void filterRequest(HttpTransaction txn, HttpFilterList filter_list, UserState state)
    throws InvalidFilterConfiguration, ParsingException, OutOfDataError
    {
        // The supplied list is added to the transaction's own filters. If the combined list is
        // empty, the request is left untouched and the assembler is never used.
        HttpFilterList filters = txn.getFilters();
        filters.addFilters(filter_list);

        if (filters.isEmpty())
            return;

        _assembler.setMessage(txn.getRequest(), txn);
        _assembler.setFilterMap(txn.getFilterMap());

        // A null state is replaced by a fresh UserState, so the assembler always has a context.
        if (state == null)
            state = new com.dalvinia.net.http.UserState();
        _assembler.setContext(state, _network_context);

        _assembler.init();

        // The buffer gets 1000 bytes of headroom over the request length for filters that enlarge
        // the message. For example, a 2,000-byte request gets a 3,000-byte buffer. If the filtered
        // message does not fit, the assembler is not complete and a ParsingException is thrown.
        ByteBuffer buf = ByteBuffer.allocate(1000 + txn.getRequest().getLength());

        _assembler.writeBytes(buf);

        if (!_assembler.isComplete())
            throw new ParsingException("The message was not written entirely.");

        buf.flip();
        _parser.reset();
        _parser.parseData(buf);
        txn.setRequest(_parser.getRequestCopy());
        // Once the filtered request has been reparsed, the transaction's filter list is cleared.
        txn.setFilters(null);

        // Bytes left unparsed, or a parser that has not reached the end of the message, are both
        // treated as failures.
        if (buf.remaining() != 0)
            throw new ParsingException("All data was not parsed.");
        if (!_parser.isComplete())
            throw new ParsingException("The message was not parsed entirely.");

    }

    /**
     * This method is similar to filterRequest, BUT it has the option of not
     * doing any filtering.  In this manner, it is possible to avoid filtering
     * but still deproxify without having to also shy away from dealing with
     * datasources.
     */
    private static void reviseRequest(HttpTransaction txn, boolean is_proxified)
    throws InvalidFilterConfiguration, ParsingException, OutOfDataError
    {
        // create the "raw" request data source from the recording version
        // that was supplied to this method as the parameter.
        txn.setRequestDataSource(txn.generateRawRequestDataSource());

        // by default, the startline will be proxified (with the hostname included in the request line)
        // since this request is going to a server, we need to deproxify it and remove the hostname ONLY IF
        // the request is not going to a proxy.
        UserState user_state = new UserState();

        // When true, the start line and proxy headers are rewritten using a NoProxyCalculator.
        if (is_proxified)
        {
            ProxifyTestcaseCommand.proxifyStartline(txn, new NoProxyCalculator(), user_state);
            ProxifyTestcaseCommand.stripProxyHeaders(txn, new NoProxyCalculator(), user_state);
        }

        // If this is set, empty out the Accept-Encoding header.
        // this is the same thing that happens when we run with no datasources
        // and recording does this automatically.
        if (SystemProperties.getInstance().getRecordingRemovesAcceptEncoding())
        {
            HttpRequestFieldFacade req = new HttpRequestFieldFacade(txn);

            // Each Accept-Encoding header keeps its name, but its value source is replaced by an
            // empty byte array (REPLACE_ALL).
            for (NameValueFieldFacade field : req.getHeaderSet().getHeadersById(HeaderID.ACCEPT_ENCODING))
            {
                ByteArrayDataSource raw_source = new ByteArrayDataSource(
                        DataSourceInitializer.createAutomaticContext(), new byte[]{});

                field.setSource(raw_source, false, DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
        }

        DataSourceAssembler assembler = new DataSourceAssembler(user_state);
        assembler.setTransaction(txn);
        Http1xRequestParser parser = new Http1xRequestParser();
        parser.reset();

        // The assembled request can come back as several buffers. They are fed to the parser in
        // order.
        ByteBuffer[] buffers = assembler.getValue(txn.getRequestDataSource());

        for (int b = 0; b < buffers.length; b++)
            parser.parseData(buffers[b]);

        txn.setRequest(parser.getRequestCopy());
        // The request has been rebuilt from the data source, which is cleared afterwards.
        txn.clearRequestDataSource();
    }

    protected void close()
    {
        _browser_txn = null;
        _deproxify_filters = null;
        _network_context = null;
        // Detaches this worker from the pool's transaction events. The browser connection listener
        // is removed below.
        _server_handler_pool.setTransactionListener(null);

        _browser_handler.removeConnectionListener(_browser_listener);
        _browser_listener = null;
    }

    /** Handler for browser-related connections */
    class BrowserListener implements ConnectionListener, TransactionListener
    {

        public BrowserListener()
        {

        }

        public void connectionInitiated(ChannelConnectionHandler handler)
        {
            // nothing to do
        }

        public void connectionOpened(ChannelConnectionHandler handler)
        {
            // do nothing - the ServerConnectionListener is handling this.
        }

        /**
         * Record a closed connection from the browser to this
         * worker and shut the worker down.
         */
        public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            // The server connection handlers need to be shut down.
            _server_handler_pool.closeAll();
            // Server handlers are closed first; close() itself does not close them.
            WebProxyServerWorker.this.close();
        }

        /** The browser transmitted a request. */
        public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
        }

        public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
        }

        public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            WebProxyServerWorker.this.browserRequestCompleted(txn);
        }

        public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            browserResponseCompleted(txn, handler);
        }

        public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // we don't do anything in the recorder when a Client Abandoned transaction occurs.
        }

        public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            if (handler.getConnection() == null)
                Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): Unexpected transaction failure with browser: ("+handler.handlerID()+"), handler is null");
            else
                Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): Unexpected transaction failure with browser: ("+handler.handlerID()+"): "+handler.getConnection().toString());
            if (txn.getRequest() != null)
                Debug.log.out("  req="+txn.getRequest().getRequestLine().getUrlString());
            if (error != null)
                Debug.log.out(error);
        }
    }


    /**
     * Listener for server connections and transactions; connection events are
     * also forwarded to the supplied listener.
     */
    class ServerListener implements ConnectionListener, TransactionListener
    {
        ServerListener(ConnectionListener server_connection_listener)
        {
            _server_connection_listener = server_connection_listener;
        }

        public void connectionInitiated(ChannelConnectionHandler handler)
        {
            _browser_handler.serverConnectionInitiated((ServerConnectionHandler)handler);
            _server_connection_listener.connectionInitiated(handler);
        }

        public void connectionOpened(ChannelConnectionHandler handler)
        {
            _new_connection_since_last_initiated_request = true;

            _server_connection_listener.connectionOpened(handler);
        }

        /**
         * Record a closed connection from the server, and use it to determine
         * if the browser handler should be finished and closed.
         */
        public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            _server_connection_listener.connectionClosed(handler, error);

            // Only the handler serving this browser ends the browser connection. It is also
            // returned to the pool, so the next request takes a new one.
            if (_current_server_handler == handler)
            {
                // Only close the browser handler if it is still communicating with this current server handler.
                _browser_handler.finishResponseAndClose();
                _server_handler_pool.returnHandler(_current_server_handler);
                _current_server_handler = null;
            }
            else if (error instanceof ClientConnectionAbandonedError)
            {
                // nothing to do
            }
            else
            {
                // The handler that was closed was not the current server handler, so
                // the browser handler is not closed either!
                _browser_handler.serverConnectionClosed();
            }
        }

        /** A request to the server has started. */
        public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            if (_new_connection_since_last_initiated_request)
                _web_proxy_listener.createdConnection(txn);
        }

        public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // do nothing!
        }

        public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // do nothing - we listen for the requestStarted() event instead.
        }

        public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // The response is read with peekResponse and cloned before it is stored on the
            // transaction.
            HttpResponse response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler)handler).peekResponse());
            txn.setResponse(response);

            HttpRequest replacement_request = WebProxyServerWorker.this.getResponseIntercept(txn, response);

            if (replacement_request == null)
            {
                // Only whole-message browser handlers get the proxy response filtering applied.
                if (_browser_handler instanceof WholeMessageBrowserConnectionHandler)
                {
                    // remove the Connection: Keep-Alive header (which should never be sent to a browser)
                    // this is done only when the browser handler is some variety of Whole message, since
                    // the whole message case is when we would be keeping the connection open.
                    response = ((WholeMessageBrowserConnectionHandler)_browser_handler).filterResponseForProxy(response);
                }

                _browser_txn.setResponse(response);
                _browser_handler.sendResponse(_browser_txn);
                // The handler is recycled only after the response has been handed to the browser.
                recycleHandler((ServerConnectionHandler)handler);
                return;
            }
            else
            {
                // An intercept supplied a replacement request. It is run through
                // browserRequestCompleted as if the browser had sent it, including the intercept
                // check. The handler is not recycled here, so the current server handler is reused
                // for it.
                HttpTransaction requestTxn = new HttpTransaction();
                requestTxn.setSecure(txn.isSecure());
                requestTxn.setRequest(replacement_request);
                WebProxyServerWorker.this.browserRequestCompleted(requestTxn);
            }
        }

        public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // we don't do anything in the recorder when a Client Abandoned transaction occurs.
        }

        public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            // Client-abandoned errors get a recording-specific description before they are stored
            // and shown.
            if (error instanceof ClientConnectionAbandonedError)
                error.setDescription(TextFactory.getText("ClientConnectionAbandondedError.recording"));

            txn.setError(error);
            // Both the server transaction and the browser transaction record the error. The
            // browser gets a generated error page, which is also stored as this transaction's
            // response.
            WebProxyServerWorker.this._browser_txn.setError(error);
            txn.setResponse(sendErrorToBrowser(error));

            Debug.log.out("Unexpected transaction failure with server: ("+handler.handlerID()+"): "+handler.getConnection());

            if (txn.getRequest() != null)
                Debug.log.out("  req="+txn.getRequest().getFullURL(txn.isSecure()));

            if (error != null)
                Debug.log.out(error);

            // The handler is recycled after a failure just as after a completed response.
            recycleHandler((ServerConnectionHandler)handler);
        }

        private final ConnectionListener _server_connection_listener;
    }

    /** A server connection was opened since the last request was initiated. */
    private boolean _new_connection_since_last_initiated_request = false;
    private com.dalvinia.net.http.filter.HttpFilterList _deproxify_filters;

    /**
     * Filters applied to requests that are sent to a proxy; also the parent
     * list of _deproxify_filters.
     */
    private com.dalvinia.net.http.filter.HttpFilterList _recording_filters = com.dalvinia.net.http.filter.HttpFilterList.createParentlessList();

    /** The single browser connection handler for this instance running on the context of this proxy server */
    protected final BrowserConnectionHandler _browser_handler;

    /** The single server connection handler which will send each request */
    protected ServerConnectionHandler _current_server_handler = null;

    protected com.dalvinia.net.http.io.ServerConnectionHandlerPool _server_handler_pool = null;

    /** Listens to the server connections and transactions of this worker. */
    private final ServerListener _server_listener;

    private final WebProxyListener _web_proxy_listener;

    /** The parser used throughout the process */
    @Deprecated
    private Http1xRequestParser _parser = new Http1xRequestParser();

    com.dalvinia.net.http.parsing.FilterAssembler _assembler = new com.dalvinia.net.http.parsing.FilterAssembler();

    private NetworkContext _network_context = null;

    // debug switches read from the debug properties
    public static boolean _debug_progress = DebugProperties.getDebugState("WebProxyServerWorker.progress");
    public static boolean _debug_timing = DebugProperties.getDebugState("WebProxyServerWorker.timing");

    private BrowserListener _browser_listener;

    protected HttpTransaction _browser_txn;

    private InterceptList _interceptList;

}
