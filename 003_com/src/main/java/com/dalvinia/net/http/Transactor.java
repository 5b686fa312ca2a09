package com.dalvinia.net.http;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.client.HttpClientListener;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;

import java.util.HashSet;
import java.util.Set;

/**
 * <code>Transactor</code> manages HTTP transactions from end to end,
 * transparently following redirects. Transactor is simply
 * a synchronous facade for a ServerConnectionHandlerPool.
 */
public class Transactor implements TransactionListener {
    public Transactor(final NetworkContext net_context) {
        this(new ServerConnectionHandlerPool(net_context));

    }

    public Transactor(final ServerConnectionHandlerPool handler_pool) {
         this._handler_pool = handler_pool;
    }

    public NetworkContext getNetworkContext() {
        return _handler_pool.getNetworkContext();
    }

    /**
     * Attempt to execute <code>txn</code> on the server, transparently
     * following any HTTP redirects that are encountered.
     */
    public void execute(final HttpTransaction txn) {
        this._txn = txn;
        this._response = null;
        this._error = null;

        // The caller's transaction is sent first. Each redirect then becomes a new GET transaction
        // that is run in turn until a response is not a redirect.
        HttpTransaction redir_txn = txn;
        Set<String> visited = new HashSet<String>();
        do {
            // Execute the current transaction against the target server - the
            // method will not return until the single-shot transaction is done
            runTransaction(redir_txn);
            // Cleared so the loop ends unless the response below turns out to be a redirect.
            redir_txn = null;

            // If the response is a known redirect status, follow the redirect
            if (this._response != null) {
                int status = this._response.getStatusLine().getStatusCode();
                // Only 301, 302 and 307 are followed. Any other status, including other 3xx codes,
                // ends the loop with that response kept.
                if ((status == 302 || status == 301 || status == 307)
                        && this._response.getHeaders().getHeaderValueByID(HeaderID.LOCATION) != null) {
                    String redir_loc = this._response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
                    // A Location already followed means a redirect cycle; its response is kept.
                    if (!visited.add(redir_loc)) {
                        break;
                    }
                    HttpUrl dest_url = new HttpUrl(redir_loc);
                    redir_txn = new HttpTransaction();
                    redir_txn.setRequest(HttpRequestFactory.createGET(dest_url.toString()));
                    // The redirect is sent secure only when the Location is absolute https;
                    // otherwise the new transaction keeps its default.
                    if (redir_loc.startsWith("https://")) {
                        redir_txn.setSecure(true);
                    }
                    // Must be reset, because runTransaction waits while _response is null. A stale
                    // redirect response would end the next wait at once.
                    this._response = null;
                }
            }
        } while (redir_txn != null);
    }

    /**
     * Sends the request through a pooled handler and waits for a response or error.
     */
    private void runTransaction(final HttpTransaction txn) {
        HttpRequest req = txn.getRequest();
        String chost = req.getRequestLine().getUrlString();

        String aurl = req.getFullURL(txn.isSecure());
        HttpUrl url = new HttpUrl(aurl);
        String hostport = url.getHostPort();
        // Secure targets without an explicit port get 443, so the pool key is always host:port.
        if (!hostport.contains(":") && txn.isSecure()) {
            hostport += ":" + 443;
        }
        ServerConnectionHandler handler = _handler_pool.getHandler(hostport, chost, txn.isSecure());
        if (handler == null) {
            _error = new com.aldelix.util.Error(System.currentTimeMillis(),
                                     "Transactor.execute(): no handlers available");
            return;
        }

        // Tell the handler to send the request
        txn.setRequest(req);
        handler.addTransactionListener(this);
        handler.sendRequest(txn);

        // Wait for a response or error while handler processes the transaction
        synchronized (this) {
            // Polls with a 100 ms timeout rather than waiting indefinitely, so both fields are
            // rechecked even if a notify arrives before the wait starts.
            while (this._response == null && this._error == null) {
                try {
                    this.wait(100);
                }
                catch (InterruptedException e) {
                    // An interrupt becomes an error, which ends the wait loop.
                    this._error = new NetworkError(System.currentTimeMillis(),
                                        TextFactory.getText("NetworkError.interrupted"), e);
                }
            }
        }
    }

    /**
     * Transaction was successful in obtaining any kind
     * of HTTP response, including error results.
     */
    public boolean isSuccessful() {
        // True for any HTTP response, including error statuses. It is false when the transaction
        // ended in an error.
        return (this._response != null);
    }

    /**
     *  Returned response is only valid if there was no error, i.e. the
     * request completed normally. Note that an error status code may
     * still be set in the response.
     */
    public HttpResponse getResponse() {
        return this._response;
    }

    /**
     * Returns client or server error that occurred when
     * transaction could not be completed.
     */
    public com.aldelix.util.Error getError() {
        return this._error;
    }

    /**
     * Disposes the pool's runner before closing the pooled connections.
     */
    public void dispose() {
        this._handler_pool.getRunner().dispose();
        this._handler_pool.closeAll();
    }


    // Implement TransactionListener
    public void requestStarted(final HttpTransaction txn, final ChannelConnectionHandler handler) { }
    public void requestCompleted(final HttpTransaction txn, final ChannelConnectionHandler handler) { }
    public void responseStarted(final HttpTransaction txn, final ChannelConnectionHandler handler) { }
    public void transactionRestartedForCAN(final HttpTransaction txn, final ChannelConnectionHandler handler) { }

    /**
     * The response is cloned before the handler goes back to the pool. It is stored before the
     * notify so the waiting thread finds it set.
     */
    public void responseCompleted(final HttpTransaction txn, final ChannelConnectionHandler handler) {
        // Keep a copy of the response before the handler goes back to the pool
        this._response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler)handler).peekResponse());
        this._handler_pool.returnHandler((ServerConnectionHandler)handler);

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * The error is stored before the notify so the waiting loop in runTransaction can exit.
     */
    public void transactionFailure(final HttpTransaction txn, final ChannelConnectionHandler handler, final com.aldelix.util.Error error) {
        this._error = error;
        this._handler_pool.returnHandler((ServerConnectionHandler)handler);

        synchronized (this) {
            this.notify();
        }
    }


    private HttpTransaction  _txn;
    private HttpResponse     _response;
    private com.aldelix.util.Error _error;
    private final ServerConnectionHandlerPool _handler_pool;
    protected HttpClientListener _client_listener = null;
}
