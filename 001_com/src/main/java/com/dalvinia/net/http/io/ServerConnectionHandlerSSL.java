/*
 * Opens connections to secure servers, either directly or through a proxy. When proxied, the first
 * request is held back and a CONNECT request built from a static template is sent in its place. If
 * the proxy answers 200, the held request is restored, the channel is switched to SSL with the
 * stored context, and the held request is sent. Any other answer closes the connection with a
 * network error tied to the held request. Listener dispatching is paused while the tunnel is set
 * up, and every close resets the flags so a reopened proxied connection repeats the CONNECT step.
 */
package com.dalvinia.net.http.io;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class ServerConnectionHandlerSSL
    extends ServerConnectionHandler
{
    public ServerConnectionHandlerSSL(IOChannelRunner runner,
                                      NetworkContext    context,
                                      String            host_port,
                                      SSLContext        ssl_context,
                                      String            proxy_host_port)
    {
        super(runner, context, host_port, proxy_host_port);
        _ssl_context = ssl_context;
        // For a proxied connection the SSL channel handler is given the target server's host and
        // port from host_port, separately from the proxy address passed to the superclass.
        if (isProxied())
        {
            if (_debug_progress)
                Debug.log.out("ServerConnectionHandlerSSL.ServerConnectionHandlerSSL() - "+
                              "creating a proxied ServerConnectionHandlerSSL to " + host_port +
                              " via proxy " + proxy_host_port);
            ((BaseChannelHandlerSSL)_channel_handler).setDestination(HostHeaderParser.getHost(host_port),
                                                                     HostHeaderParser.getPort(host_port, true));
        }
        // Only proxied connections start by intercepting with a CONNECT; direct connections are
        // secured as soon as the channel is initiated.
        _need_intercept_proxy_connect = isProxied();
    }

    @Override
    protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, String host_port)
    {
        String host = HostHeaderParser.getHost(host_port);
        int port = HostHeaderParser.getPort(host_port, true);
        // The owner is the SSL variant, so a closed channel also resets the SSL flags through
        // clearSslState.
        return new BaseChannelHandlerSSL(runner, host, port, _network_context, new BaseChannelHandlerOwnerSSLImpl());
    }

    class BaseChannelHandlerOwnerSSLImpl
        extends BaseChannelHandlerOwnerImpl
    {
        @Override
        public void channelClosed(Throwable e)
        {
            super.channelClosed(e);
            // Runs after the base close handling so that the next connection starts again from the
            // CONNECT step when proxied.
            clearSslState();
        }

        @Override
        public void channelInitiated(SocketChannel channel, String host, int port)
        {
            if (_debug_progress)
                Debug.log.out("ServerConnectionHandlerSSL.channelInitiated() " + _channel_handler +
                              " - initiated the channel");
            super.channelInitiated(channel, host, port);
            // While a CONNECT is pending, connection listeners are not dispatched to until
            // responseCompleted sees the proxy's 200; otherwise the channel is secured at once,
            // but only if a context has already been set.
            if (_need_intercept_proxy_connect)
                _conn_listener_manger.setDispatchingEnabled(false);
            else if (_ssl_context != null)
            {
                ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(_ssl_context, true);
            }
        }
    }

    @Override
    protected HttpAssembler<? super HttpRequest> createDefaultAssembler()
    {
        // During interception the default assembler is an HttpAssemblerAdapter, which is the case
        // restoreDelayedTransaction checks for when it calls startMessage.
        if (_need_intercept_proxy_connect)
            return new HttpAssemblerAdapter(new DataSourceAssembler(UserState.createUnextractableState()));
        return super.createDefaultAssembler();
    }

    @Override
    public void sendRequest(HttpTransaction txn)
    {
        boolean will_queue = mustQueueNextRequest();
        // A request that will be queued behind another does not trigger a CONNECT; only a request
        // that would go out now is swapped for the CONNECT.
        if (_need_intercept_proxy_connect && !will_queue)
        {
            delayTransaction(txn);
            HttpTransaction proxy_connect_txn = createConnect();
            if (_debug_progress)
                Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler +
                            " initiating CONNECT and queueing request: " + txn.getRequest().getRequestLine());
            txn = proxy_connect_txn;
            // A CONNECT always keeps the SSL context across a close, because the delayed request
            // still needs it once the tunnel is up.
            _need_ssl_context_after_close = true;
        }
        else
        {
            // Outside a CONNECT, the context survives the next close only if this request is being
            // queued; otherwise clearSslState drops it.
            _need_ssl_context_after_close = will_queue;
        }
        super.sendRequest(txn);
    }

    /**
     * Save the supplied transaction to be sent once the open connection is switched to SSL operations.
     */
    private void delayTransaction(HttpTransaction txn)
    {
        // Only one transaction can be delayed at a time; a second one is reported through
        // assumptionFailed and is not stored.
        if (_delayed_txn != null)
            assumptionFailed("ServerConnectionHandlerSSL.delayTransaction - attempting to delay transaction " +
                             "before sending previously delayed transaction", txn);
        else
        {
            // The listener is told that the transaction restarted, and transaction dispatching
            // stays off until restoreDelayedTransaction turns it back on.
            _txn_listener.transactionRestartedForCAN(txn, this);
            _txn_listener_manger.setDispatchingEnabled(false);
            _delayed_txn = txn;
        }
    }

    /**
     * Creates an HttpTransaction to send a proxy CONNECT request to create a tunnel to the server.
     */
    private HttpTransaction createConnect()
    {
        // Uses the template's request, then builds a request data source in which the host address
        // and the start line are replaced for this connection.
        HttpTransaction txn = new HttpTransaction();
        txn.setSecure(false); // just to be safe
        txn.setRequest(genericConnect.getRequest());
        String hostport = getHostPort();
        if (hostport.indexOf(':') < 0) // just to be safe
            hostport += ":443";
        RequestDataSource genericsource = genericConnect.getRequestDataSource();
        DataSourceReplacementContext context = new DataSourceReplacementContext<Http>(
             DataSourceReplacementConflictHandler.REPLACE_ALL);
        DataSourceInitializer dsinit = DataSourceInitializer.createAutomaticContext();
        // The same source is placed both in the URL's host address and inside the start line, so
        // both render identical host:port text.
        DataSource hostportsource = new FixedValueSource<Http>(dsinit, hostport);
        context.substitueReplacement(((UrlDataSource)genericsource.getUrlSource()).getHostAddressSource(), 
                                     hostportsource);
        context.substitueReplacement(genericsource.getStartLineSource(),
                                     new ConcatenatingDataSource<Http>(dsinit,
                                                                       CONNECT_REQUESTLINE_PREFIX,
                                                                       hostportsource,
                                                                       CONNECT_REQUESTLINE_SUFFIX));
        // The result of replaceReferences is cast back to a RequestDataSource and set on the new
        // transaction.
        txn.setRequestDataSource((RequestDataSource)genericsource.replaceReferences(context));
        return txn;
    }

    @Override
    public void close()
    {
        super.close();
        // Both close overloads reset the SSL flags after the base close.
        clearSslState();
    }

    @Override
    public void close(com.aldelix.util.Error err)
    {
        super.close(err);
        clearSslState();
    }

    /**
     * Clear state to prepare for a new connection.
     */
    void clearSslState()
    {
        // Re-arms CONNECT interception for proxied connections. The context is dropped unless
        // sendRequest marked it as needed after the close.
        _need_intercept_proxy_connect = isProxied();
        if (!_need_ssl_context_after_close)
            _ssl_context = null;
    }

    public void disableTransparentProxyConnections()
    {
        _need_intercept_proxy_connect = false;
        // Turns interception off and re-enables the connection listener dispatching that
        // channelInitiated may have disabled.
        _conn_listener_manger.setDispatchingEnabled(true);
    }

    @Override
    protected void responseCompleted()
    {
        // While interception is on, the completed response is the proxy's answer to the CONNECT.
        if (_need_intercept_proxy_connect)
        {
            // If the proxy authenticator reissues the CONNECT with credentials, this response is
            // finished, and the next response is handled here again.
            if ((_proxy_authenticator != null) && checkReissueRequest(_proxy_authenticator))
                return;
            HttpResponse response = _parser.peekResponse();
            _conn_listener_manger.setDispatchingEnabled(true);
            if (HttpTypeClassifier.getResponseType(response) == 200)
            {
                // A clone of the 200 reply is added to the intercepted responses. The list is
                // created with capacity 2 when none exists yet.
                List<HttpResponse> responses = _intercepted_responses;
                if (responses == null)
                    responses = new ArrayList<HttpResponse>(2);
                responses.add(HttpResponseFactory.cloneResponse(response));
                super.responseCompleted();
                HttpTransaction txn = restoreDelayedTransaction();
                _conn_listener.connectionOpened(this);
                if (_debug_progress)
                    Debug.log.out("ServerConnectionHandlerSSL.responseCompleted() " + _channel_handler +
                                  " - ready to secure the channel.");
                ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(_ssl_context, true);
                // Must be cleared before sendRequest; otherwise sendRequest would delay the
                // restored request again and issue another CONNECT.
                _need_intercept_proxy_connect = false;
                // The intercepted list is null while the restored request is sent and is put back
                // afterwards.
                _intercepted_responses = null;
                sendRequest(txn);
                _intercepted_responses = responses;
            }
            else
            {
                // Makes the held request current, so the close error below is reported against the
                // caller's request rather than the CONNECT.
                _current_txn = restoreDelayedTransaction();
                close(new NetworkError(TextFactory.getText("NetworkError.ssl_proxy_connect_error",
                                       new Object[] {response.getStatusLine().toString()}), null));
            }
        }
        else
            super.responseCompleted();
    }

    @Override
    protected boolean shouldCloseAfterReceiving(HttpResponse response)
    {
        // A 200 received before the channel is secured is the CONNECT reply, and the connection
        // must stay open to carry the tunnel.
        if (!isSecured() && (HttpTypeClassifier.getResponseType(response) == 200))
            return false;
        else
            return super.shouldCloseAfterReceiving(response);
    }

    private HttpTransaction restoreDelayedTransaction()
    {
        // A completed CONNECT with no delayed request is reported, and null is returned to the
        // caller.
        if (_delayed_txn == null)
        {
            assumptionFailed("ServerConnectionHandlerSSL.restoreDelayedTransaction() should have completed proxy " +
                             "connect, but no delayed transaction was found", _current_txn);
            return null;
        }
        else
        {
            HttpAssembler<? super HttpRequest> assembler = getAssembler();
            HttpTransaction txn = _delayed_txn;
            _delayed_txn = null;
            // Adapters get startMessage; any other assembler gets setMessage.
            if (assembler instanceof HttpAssemblerAdapter)
            {
                ((HttpAssemblerAdapter)assembler).startMessage(txn.getRequest(), txn);
            }
            else
            {
                assembler.setMessage(txn.getRequest(), txn);
            }
            // Re-enables the transaction dispatching that delayTransaction paused.
            _txn_listener_manger.setDispatchingEnabled(true);
            return txn;
        }
    }

    @Override
    public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type)
    {
        // Proxy authentication is held in this class rather than by the superclass.
        if (type == HttpAuthenticationType.PROXY)
            return _proxy_authenticator;
        return super.getAuthenticator(type);
    }

    @Override
    public void addAuthenticator(AuthenticationInterceptor intercept)
    {
        if (intercept.getType() == HttpAuthenticationType.PROXY)
        {
            // Only one proxy authenticator is allowed; a second one throws IllegalStateException.
            if (_proxy_authenticator != null)
                throw new IllegalStateException("proxy authentication already initialized");
            _proxy_authenticator = intercept;
        }
        else
            super.addAuthenticator(intercept);
    }

    @Override
    protected void handleConnectionTerminated(com.aldelix.util.Error error)
    {
        super.handleConnectionTerminated(error);
        // If the connection ends while a request is held behind the CONNECT, the base handling
        // runs a second time with that request current and dispatching enabled, so its owner also
        // sees the termination.
        if (_delayed_txn != null)
        {
            _current_txn = restoreDelayedTransaction();
            _conn_listener_manger.setDispatchingEnabled(true);
            super.handleConnectionTerminated(error);
        }
    }
    
    /**
     * Sets the SSL security context to use with this connection. 
     */
    public void setSSLContext(SSLContext context)
    {
        // The same instance is a no-op. A different context is refused once the channel is
        // secured.
        if (context == _ssl_context)
            return;
        if (isSecured())
            throw new IllegalStateException("Can not change SSL context on open connection");
        // While a CONNECT is pending the context is only stored; responseCompleted applies it
        // after the proxy's 200.
        if (!_need_intercept_proxy_connect)
            ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(context, true);
        _ssl_context = context; 
    }

    @Override
    public boolean isSecured()
    {
        return ((BaseChannelHandlerSSL)_channel_handler).isSecured();
    }

    @Override
    protected void dumpFlags(PrintWriter out)
    {
        super.dumpFlags(out);
        out.print(" - SSL: ");
        // Upper case marks a set flag: C means the CONNECT is still to be intercepted, and R means
        // the context is kept after close.
        out.print(_need_intercept_proxy_connect ? 'C' : 'c');
        out.print(_need_ssl_context_after_close ? 'R' : 'r');
    }

    @Override
    protected void dumpTransactions(PrintWriter out, int tabs)
    {
        super.dumpTransactions(out, tabs);
        dumpTransaction(out, tabs, "Delayed txn", _delayed_txn);
    }

    @Override
    protected void dumpFields(PrintWriter out, int tabs)
    {
        super.dumpFields(out, tabs);
        BaseLogger.tabOut(tabs, out);
        out.print("SSL Context: ");
        out.println(_ssl_context);
    }

    SSLContext _ssl_context = null;
    boolean _need_intercept_proxy_connect;
    /** A buffer to hold a transaction until the proxy CONNECT request is sent and the connection is secured. */
    private HttpTransaction _delayed_txn = null;
    private AuthenticationInterceptor _proxy_authenticator = null;
    /**
     * Starts true, so a context set before the first request survives a close until sendRequest
     * decides otherwise.
     */
    private boolean _need_ssl_context_after_close = true;

    // templates when creating/sending proxy CONNECT requests
    private static final HttpTransaction genericConnect = new HttpTransaction();
    private static final ConstantDataSource<Http> CONNECT_REQUESTLINE_PREFIX;
    private static final ConstantDataSource<Http> CONNECT_REQUESTLINE_SUFFIX;

    /**
     * Builds the shared CONNECT template once. Its request uses a placeholder host:port, and its
     * header source is wrapped so proxy authentication data comes before the existing headers.
     */
    static
    {
        genericConnect.setSecure(false);
        genericConnect.setRequest(HttpRequestFactory.createConnect("host:port"));
        RequestDataSource requestsource = genericConnect.getRequestDataSource();
        DataSource<Http> headers = requestsource.getHeaderSource();
        DataSourceInitializer dsinit = DataSourceInitializer.createAutomaticContext();
        genericConnect.setRequestDataSource((RequestDataSource)AbstractDataSource.replaceReference(requestsource,
                                                                                          headers,
                                                                                          new ConcatenatingDataSource<Http>(dsinit,
                                                                                               new AuthenticationDataSource(dsinit,
                                                                                                                            HttpAuthenticationType.PROXY),
                                                                                               headers)));
        // The prefix is the CONNECT method name plus a space, and the suffix is a space, the
        // HTTP/1.1 version name and CRLF.
        CONNECT_REQUESTLINE_PREFIX = new FixedValueSource<Http>(dsinit, HttpRequestMethod.CONNECT.getName() + ' ');
        CONNECT_REQUESTLINE_SUFFIX = new FixedValueSource<Http>(dsinit, ' ' + HttpVersion.V11.getName() + "\r\n");
    }
}
