/*
 * Tracks in-flight HTTP transactions per connection handler and turns overlapping requests into
 * one busy period: activityStarted fires when the map goes from empty to non-empty, and
 * activityStopped fires when it empties again. The monitor attaches itself as a transaction
 * listener to each opened connection and detaches on close, and listener calls are forwarded
 * through a MethodDispatcher.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.MethodDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Listen for HTTP activity and notify listeners of the whole break in the
 * action.
 *
 */
public class ProxyActivityMonitor implements ConnectionListener, TransactionListener {

    public ProxyActivityMonitor() {
    }

    @Override
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
        // This check runs before the put, so two overlapping requests fire the start event only
        // once.
        if (_active_connections.isEmpty()) {
            _listener.activityStarted();
            if (_debug_activity) {
                Debug.log.out("ProxyActivityMonitor: activity started");
            }
        }
        // Because the map is keyed by handler, a second request on the same handler replaces the
        // first entry, and a single finish clears it.
        _active_connections.put(handler, txn);
    }

    @Override
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
        transactionFinished(txn, handler);
    }

    @Override
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error err) {
        transactionFinished(txn, handler);
    }

    /**
     * Success and failure share this path, so a failed transaction still lets the map empty;
     * removing a handler that is absent still runs the empty check, so activityStopped can fire
     * again while idle.
     */
    private void transactionFinished(HttpTransaction txn, ChannelConnectionHandler handler) {
        _active_connections.remove(handler);
        if (_active_connections.isEmpty()) {
            _listener.activityStopped();
            if (_debug_activity) {
                Debug.log.out("ProxyActivityMonitor: activity stopped");
            }
        }
    }

    @Override
    public void connectionInitiated(ChannelConnectionHandler chconnectionhandler) {
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler handler) {
        // Without this registration, the handler's transaction events would never reach
        // requestStarted or the finish methods.
        handler.addTransactionListener(this);
    }

    @Override
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {
        handler.removeTransactionListener(this);
    }

    @Override
    public void transactionRestartedForCAN(HttpTransaction targetTx, ChannelConnectionHandler handler) {
    }

    @Override
    public void requestCompleted(HttpTransaction httptransaction, ChannelConnectionHandler chconnectionhandler) {
    }

    @Override
    public void responseStarted(HttpTransaction httptransaction, ChannelConnectionHandler chconnectionhandler) {
    }

    public void addProxyActivityListener(ProxyActivityListener listener) {
        _listener_manger.addTarget(listener);
    }

    public void removeProxyActivityListener(ProxyActivityListener listener) {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Tracking is dropped without firing activityStopped, so listeners that saw a start get no
     * matching stop from this call.
     */
    public void reset() {
        //drop all connections
        for (ChannelConnectionHandler handler : _active_connections.keySet()) {
            handler.removeTransactionListener(this);
        }
        _active_connections.clear();
    }

    private MethodDispatcher _listener_manger = new MethodDispatcher(ProxyActivityListener.class);
    /**
     * Calls on _listener are forwarded through _listener_manger to the added ProxyActivityListener
     * targets.
     */
    protected ProxyActivityListener _listener = (ProxyActivityListener) MethodDispatcher.getImplementation(_listener_manger);
    /**
     * The transaction currently running on each handler
     */
    private final Map<ChannelConnectionHandler, HttpTransaction> _active_connections = new HashMap<>();
    /**
     * Do we want to debug activity
     */
    public static boolean _debug_activity = DebugProperties.getDebugState("ProxyActivityMonitor.activity");
}
