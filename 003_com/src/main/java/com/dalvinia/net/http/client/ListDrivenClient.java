package com.dalvinia.net.http.client;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionList;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.trainer.playback.SchedulableIORunner;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;
import com.dalvinia.util.MethodDispatcher;

/**
 * Implementation of an HTTP client is driven by adding transactions as fast
 * as they can be sent.  No timings are used.
 */
public class ListDrivenClient implements ConnectionListener, TransactionListener {

    public ListDrivenClient() {
        this(null,false);
    }

    /**
     * An atomic HTTP client.  Transactions will be processed as fast as possible.
     *
     * @param client_group   all the various threads associated with network processing
     * will be under this ThreadGroup.
     * @param daemon   whether the I/O thread is a daemon thread.
     */
    public ListDrivenClient(ThreadGroup client_group, boolean daemon) {
        _client_group = client_group;
        _daemon = daemon;
    }

    /**
     * Make this client start.  Start the I/O thread.  The client should always be stopped.
     */
    public void start() {
        // The I/O thread closes every pooled connection after its loop exits, so disposing the
        // runner also tears down open connections.
        _runner = new SchedulableIORunner(_client_group) {
            public void run() {
                super.run();

                closeAllConnections();
            }
        };
        _runner.setDaemon(_daemon);
        // A context supplied through setContext before start is kept. A default one is built from
        // the default proxy configuration only when none was set. Calling setContext after start
        // does not reach the pool created here.
        if (_context == null) {
            _context = new NetworkContext( ProxyAddressFactoryFactory.create( ProxyConfigurationManager.getInstance().getDefaultConfiguration() ) );
        }
        // The pool reports connection events back to this client, which is how handlers are
        // returned when transactions finish.
        _handlers = new ServerConnectionHandlerPool(_runner, _context, this);

        _runner.start();
        // This is set only after the thread is running. Calls to addTransaction before start throw
        // IllegalStateException.
        _running = true;
        _client_listener.started();
    }

    /**
     * Make this client stop.  Stop the IO thread.
     */
    public void stop() {
        // This is cleared before the runner is disposed, so new transactions are rejected while
        // shutdown proceeds.
        _running = false;
        _client_listener.stopped();
        _runner.dispose();
    }

    public void closeAllConnections() {
        _handlers.closeAll();
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Add a transaction to be executed.
     *
     * @param trans   the transaction to be executed.
     */
    public void addTransaction (HttpTransaction trans) {
        if (!isRunning()) {
            throw new IllegalStateException ("Can not add transaction to stopped client");
        }
        // The pool key is "host:port". The request must carry a host in either its URL or its Host
        // header.
        String url = trans.getRequest().getRequestLine().getUrl().getHostPort();
        if (url == null) {
            url = trans.getRequest().getHeaders().getHeaderValueByID (HeaderID.HOST);
        }
        // A secure request without an explicit port is keyed on 443, e.g. "shop" becomes
        // "shop:443". Plain requests keep the bare host.
        if (!url.contains(":") && trans.isSecure()) {
            url += ":"+443;
        }
        ServerConnectionHandler handler = _handlers.getHandler (url, trans.getRequest().getFullURL(trans.isSecure()), trans.isSecure());
        // With no handler available, the transaction is dropped after logging. No listener is
        // notified and nothing is retried.
        if (handler == null) {
            Debug.log.out ("ListDrivenClient.addTransaction() - no handlers available to handle the transaction: "+trans.getRequest().toString());
            return;
        }
        handler.sendRequest (trans);
    }

    public void scheduleWakeupIn (long delay, ScheduledWakeupTarget target) {
        // The delay is in milliseconds and is turned into an absolute wall-clock time for the
        // runner.
        long wakeuptime = System.currentTimeMillis() + delay;

        _runner.scheduleWakeup (wakeuptime, target);
    }

    public void addTransactions (HttpTransactionList translist) {
        int num = translist.size();
        // Transactions are added in list order. An IllegalStateException from a stopped client
        // stops the loop partway.
        for (int tries=0; tries < num; tries++) {
            addTransaction (translist.getTransaction(tries));
        }
    }

    public NetworkContext getContext() {
        return _context;
    }

    public void setContext(NetworkContext context) {
        _context = context;
    }

    /**
     * Holds the list of HttpClientListener's.
     */
    private MethodDispatcher _client_listener_manger = new MethodDispatcher (HttpClientListener.class);
    /**
     * This does all the work to send notifications to the listeners in _client_listener_manger.
     */
    protected HttpClientListener _client_listener = (HttpClientListener) MethodDispatcher.getImplementation(_client_listener_manger);

    public void addHttpClientListener (HttpClientListener listener) {
         _client_listener_manger.addTarget (listener);
    }

    public void removeHttpClientListener (HttpClientListener listener) {
        _client_listener_manger.removeTarget (listener);
    }

    /**
     * This is one of the avenues we go through to send out Connection Events
     * to any listeners out there.  If you want to listen in on the errors,
     * start connections, stop connections, etc, register with this.
     */
    public void addConnectionListener (ConnectionListener listener) {
         _conn_listener_manger.addTarget (listener);
    }

    public void removeConnectionListener (ConnectionListener listener) {
        _conn_listener_manger.removeTarget (listener);
    }

    /**
     * Holds the list of ConnectionListener's.
     */
    private MethodDispatcher _conn_listener_manger = new MethodDispatcher (ConnectionListener.class);
    /**
     * This does all the work to send notifications to the listeners in
     * _conn_listener_manger.
     */
    protected ConnectionListener _conn_listener = (ConnectionListener) MethodDispatcher.getImplementation(_conn_listener_manger);

    //  ************************************************************************
    //  
    //  ConnectionListener
    //  
    //  ************************************************************************

    public void connectionInitiated (ChannelConnectionHandler handler) {
        // This client registers on each new connection so that completed or failed transactions
        // return the handler to the pool.
        handler.addTransactionListener (this);
        _conn_listener.connectionInitiated (handler);
    }

    public void connectionOpened (ChannelConnectionHandler handler) {
        _conn_listener.connectionOpened (handler);
    }

    public void connectionClosed (ChannelConnectionHandler handler, com.aldelix.util.Error error) {
        _conn_listener.connectionClosed (handler, error);
        // The handler goes back to the pool before this client stops listening to it.
        finishedWith ((ServerConnectionHandler) handler);
        handler.removeTransactionListener (this);
    }

    //  ************************************************************************
    //  
    //  TransactionListener
    //  
    //  ************************************************************************

    public void requestStarted (HttpTransaction transaction, ChannelConnectionHandler handler) {

    }

    public void requestCompleted (HttpTransaction transaction, ChannelConnectionHandler handler) {

    }

    public void responseStarted (HttpTransaction transaction, ChannelConnectionHandler handler) {

    }

    /**
     * A handler can be returned more than once: here after its response, and again when its
     * connection closes.
     */
    public void responseCompleted (HttpTransaction transaction, ChannelConnectionHandler handler) {
        finishedWith ((ServerConnectionHandler) handler);
    }

    /**
     * A failed transaction frees the handler just like a completed one.
     */
    public void transactionFailure (HttpTransaction transaction, ChannelConnectionHandler handler, com.aldelix.util.Error error) {
        finishedWith ((ServerConnectionHandler) handler);
    }

    /**
     * A restart does not return the handler.
     */
    public void transactionRestartedForCAN (HttpTransaction transaction, ChannelConnectionHandler handler) {
    }
    
    private void finishedWith (ServerConnectionHandler handler) {
        _handlers.returnHandler (handler);
    }

    private boolean _running = false;

    private final ThreadGroup _client_group;
    private final boolean _daemon;
    private ServerConnectionHandlerPool _handlers;
    /**
     * The I/O thread; closes all connections when it finishes running.
     */
    protected SchedulableIORunner _runner;
    private NetworkContext _context = null;
}
