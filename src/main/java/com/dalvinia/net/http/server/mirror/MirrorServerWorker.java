package com.dalvinia.net.http.server.mirror;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.WorkerThread;

import java.util.ArrayList;

/**
 * After HTTP requests are assembled in the IO layer, this class takes these requests off
 * in a background thread to service (ie: forward the request to the mirrored host and send
 * its response back to the browser)
 */
public class MirrorServerWorker
    extends    WorkerThread
    implements TransactionListener, ConnectionListener
{

    /**
     * hostname replaces the Host header of every forwarded request. record_as_local decides
     * whether the browser transaction keeps its original request.
     */
    public MirrorServerWorker(
        IOChannelRunner  runner,
        NetworkContext   network_context,
        String           hostname,
        boolean          record_as_local)
    {
        super("MirrorServerWorker");
        _hostname = hostname;
        _record_as_local = record_as_local;
        // The worker owns a single transactor with its own server connection pool, and doWork
        // reuses it for every queued request. finish() closes the pool.
        _handler_pool = new ServerConnectionHandlerPool(runner, network_context, null);
        _transactor = new Transactor(_handler_pool);
    }



    /** Does nothing -- part of the TransactionListener interface. */
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler conn)  {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler conn, com.aldelix.util.Error error) {}
    /** Does nothing -- part of the ConnectionListener interface. */
    public void connectionInitiated(ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the ConnectionListener interface. */
    public void connectionOpened(ChannelConnectionHandler conn) {}
    /** The browser connection closed: the thread ends once the request in hand is served. */
    public void connectionClosed(ChannelConnectionHandler conn, com.aldelix.util.Error error)
    {
        dispose();
    }

    /** Closes the server connections; the runner is the server's and stays. */
    protected void finish()
    {
        _handler_pool.closeAll();
    }



    /**
     * This is called by the network layer when a new request has been assembled from the next
     * message in the input stream (e.g.: the second request sent down in a single TCP stream)
     */
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
    {
        WorkerTransactionWrapper wrapper = new WorkerTransactionWrapper(
            txn, (BrowserConnectionHandler)conn);
        synchronized(_pending_transactions) {
            _pending_transactions.add(wrapper);
        }

        receivedWork();
    }



    public boolean haveWorkToDo()
    {
        int num_pending_txns = 0;
        num_pending_txns = _pending_transactions.size();

        if (num_pending_txns == 0) {
            return false;
        } else {
            return true;
        }
    }



    public void doWork()
    {
        WorkerTransactionWrapper wrapper;

        // Drains the whole queue, serving requests one at a time in arrival order.
        while (_pending_transactions.size() > 0) {
            wrapper = getNextTransaction();
    
            // Works on a clone, so rewriting Host leaves the browser's request unchanged unless it
            // is swapped in below.
            HttpRequest request = HttpRequestFactory.cloneRequest(wrapper._txn.getRequest());
    
            request.getHeaders().setHeaderValue(
                request.getHeaders().findHeaderByID(HeaderID.HOST),
                _hostname);

            HttpTransaction txn = new HttpTransaction();
            // Copies the secure flag, so the forwarded request uses the same scheme the browser
            // used.
            txn.setSecure(wrapper._txn.isSecure());
            txn.setRequest(request);
    
            // When record_as_local is false, the transaction reported back shows the request as
            // sent to the mirrored host.
            if ( ! _record_as_local) {
                wrapper._txn.setRequest(request);
            }

            // The outcome is read from the transactor after this call, so each result must be
            // taken before the next execute.
            _transactor.execute(txn);

            if (_transactor.isSuccessful()) {
                wrapper._txn.setResponse(_transactor.getResponse());
            } else {
                // A failed forward still produces a reply, built from the transactor's error, so
                // the browser is never left waiting.
                wrapper._txn.setResponse(
                    HttpResponseFactory.createErrorResponse(
                        _transactor.getError()));
            }

            if (_debug_progress) {
                Debug.log.out(
                    "MirrorServerWorker.doWork: sending response for "+
                    wrapper._txn.getRequest().getDescription());
            }

            wrapper._handler.sendResponse(wrapper._txn);
        }
    }



    private WorkerTransactionWrapper getNextTransaction()
    {
        WorkerTransactionWrapper wrapper;

        synchronized(_pending_transactions) {
            // remove(0) takes the oldest entry, so requests are answered in arrival order.
            wrapper = (WorkerTransactionWrapper)_pending_transactions.remove(0);
        }

        return wrapper;
    }



    private ArrayList   _pending_transactions = new ArrayList(20);
    private String      _hostname;
    private boolean     _record_as_local;
    private Transactor  _transactor;
    private ServerConnectionHandlerPool _handler_pool;


    public static boolean _debug_progress = DebugProperties.getDebugState(
        "MirrorServerWorker.progress");
}
