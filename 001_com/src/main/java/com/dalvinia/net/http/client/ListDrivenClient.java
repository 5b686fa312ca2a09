/*
 * Sends HTTP transactions to servers through a pool of connection handlers driven by one
 * schedulable I/O runner thread. start() builds the runner and the pool around a network context.
 * After that, addTransaction() asks the pool for a handler matching each request's host and port
 * and passes the request to it. The client subscribes to each handler whose connection is
 * initiated, so completed, failed or closed transactions give their handler back to the pool. It
 * also relays connection events, and its own start and stop, to listeners added through two
 * dispatchers.
 */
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
import com.dalvinia.trainer.playback.SchedulableIORunner;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;
import com.dalvinia.util.MethodDispatcher;

public class ListDrivenClient implements ConnectionListener,
                                         TransactionListener
{

    public ListDrivenClient()
    {
        this(null, false);
    }

    public ListDrivenClient(ThreadGroup client_group, boolean daemon)
    {
        _client_group = client_group;
        _daemon = daemon;
    }

    public void start()
    {
        // Once the inherited run loop returns, the runner closes every pooled connection, so
        // connections do not outlive the runner.
        _runner = new SchedulableIORunner(_client_group) {
            @Override
            public void run()
            {
                super.run();
                ListDrivenClient.this.closeAllConnections();
            }
        };

        _runner.setDaemon(_daemon);
        // A context set through setContext() before start() is kept; otherwise a default one is
        // created. The pool captures the context here, so a context set after start() does not
        // reach the pool already built.
        if (_context == null) {
            _context = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
        }

        _handlers = new ServerConnectionHandlerPool(_runner, _context, this);
        _runner.start();
        // The client is marked running only after the runner thread starts, so addTransaction()
        // rejects calls made before this point.
        _running = true;
        _client_listener.started();
    }

    public void stop()
    {
        // Cleared before disposal so addTransaction() refuses new work from here on.
        _running = false;
        _client_listener.stopped();
        _runner.dispose();
    }

    public void closeAllConnections()
    {
        _handlers.closeAll();
    }

    public boolean isRunning()
    {
        return _running;
    }

    public void addTransaction(HttpTransaction txn)
    {
        if (!isRunning()) {
            throw new IllegalStateException("Can not add transaction to stopped client");
        }

        // The host and port come from the request URL, or from the Host header when the URL
        // carries none.
        String host_port = txn.getRequest().getRequestLine().getUrl().getHostPort();
        if (host_port == null) {
            host_port = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
        }

        // A secure request without an explicit port gets 443, e.g. "example.com" becomes
        // "example.com:443". "example.com:8443" is left alone, and plain requests without a port
        // keep the bare host.
        if (!host_port.contains(":") && txn.isSecure()) {
            host_port += ":" + 443;
        }

        ServerConnectionHandler handler =_handlers.getHandler(host_port, txn.getRequest().getFullURL(txn.isSecure()), txn.isSecure());
        // When the pool yields no handler, the transaction is only logged and not sent, and no
        // listener hears about it.
        if (handler == null) {
            Debug.log.out("ListDrivenClient.addTransaction() - no handlers available to handle the transaction: " + txn.getRequest().toString());
            return;
        }

        handler.sendRequest(txn);
    }


    public void scheduleWakeupIn(long milliseconds, ScheduledWakeupTarget target)
    {
        // Converts the relative delay into an absolute wall-clock time: 250 ms requested at time T
        // schedules the wakeup for T + 250.
        _runner.scheduleWakeup(System.currentTimeMillis() + milliseconds, target);
    }

    public void addTransactions(HttpTransactionList txns)
    {
        int num_txns = txns.size();
        for (int i = 0; i < num_txns; i++) {
            addTransaction(txns.getTransaction(i));
        }
    }

    public NetworkContext getContext()
    {
        return _context;
    }

    public void setContext(NetworkContext context)
    {
        _context = context;
    }

    public void connectionInitiated(ChannelConnectionHandler handler)
    {
        // Subscribing here is what routes responseCompleted, transactionFailure and
        // connectionClosed for this handler back to this client.
        handler.addTransactionListener(this);
        _conn_listener.connectionInitiated(handler);
    }

    public void connectionOpened(ChannelConnectionHandler handler)
    {
        _conn_listener.connectionOpened(handler);
    }

    public void connectionClosed(ChannelConnectionHandler handler,
                                 com.aldelix.util.Error error)
    {
        _conn_listener.connectionClosed(handler,error);
        finishedWith((ServerConnectionHandler) handler);
        handler.removeTransactionListener(this);
    }

    public void requestStarted(HttpTransaction txn,
                               ChannelConnectionHandler handler)
    {
    }

    public void requestCompleted(HttpTransaction txn,
                                 ChannelConnectionHandler handler)
    {
    }

    public void responseStarted(HttpTransaction txn,
                                ChannelConnectionHandler handler)
    {
    }

    public void transactionRestartedForCAN(HttpTransaction txn,
                                           ChannelConnectionHandler handler)
    {
    }

    public void responseCompleted(HttpTransaction txn,
                                  ChannelConnectionHandler handler)
    {
        // A completed response, like a failure below, hands the handler back to the pool for
        // reuse.
        finishedWith((ServerConnectionHandler)handler);
    }

    public void transactionFailure(HttpTransaction txn,
                                   ChannelConnectionHandler handler,
                                   com.aldelix.util.Error error)
    {
        finishedWith((ServerConnectionHandler)handler);
    }

    private void finishedWith(ServerConnectionHandler handler)
    {
        _handlers.returnHandler(handler);
    }

    public void addHttpClientListener(HttpClientListener listener)
    {
        _client_listener_manger.addTarget(listener);
    }

    public void removeHttpClientListener(HttpClientListener listener)
    {
        _client_listener_manger.removeTarget(listener);
    }

    /**
     * Field initializers run in declaration order, so each dispatcher must be declared before the
     * field that asks it for an implementation. Notifications are sent by calling
     * _client_listener, which the dispatcher relays to the listeners added above.
     */
    private MethodDispatcher _client_listener_manger = new MethodDispatcher(HttpClientListener.class);
    protected HttpClientListener _client_listener = (HttpClientListener) MethodDispatcher.getImplementation(_client_listener_manger);

    public void addConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.addTarget(listener);
    }

    public void removeConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.removeTarget(listener);
    }

    private MethodDispatcher _conn_listener_manger = new MethodDispatcher(ConnectionListener.class);
    protected ConnectionListener _conn_listener = (ConnectionListener) MethodDispatcher.getImplementation(_conn_listener_manger);


    private boolean _running = false;
    private final boolean _daemon;
    private ServerConnectionHandlerPool _handlers;
    protected SchedulableIORunner _runner;
    private NetworkContext _context = null;
    private final ThreadGroup _client_group;
}
