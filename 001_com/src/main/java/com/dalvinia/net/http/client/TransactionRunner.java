/*
 * Runs an array of HTTP transactions strictly one after another over a private ListDrivenClient,
 * sending the next only after the previous one completes or fails. Each completion callback raises
 * a count and calls handleCompletion(). That method either sends the next transaction or, once all
 * are done or the run is aborted, tells TransactionRunnerListener targets the run is finished.
 * Responses are attached to their transactions, and failures go into an error array at the
 * transaction's index.
 */
package com.dalvinia.net.http.client;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.MethodDispatcher;

public class TransactionRunner implements ConnectionListener,
                                          TransactionListener
{
    /**
     * The error array is parallel to the transaction array; entries stay null for transactions
     * that do not fail.
     */
    public TransactionRunner(HttpTransaction[] txn_list, NetworkContext context)
    {
        _txn_list = txn_list;
        _context = context;
        _error_list = new com.aldelix.util.Error[_txn_list.length];
        _start_count = 0;
        _completion_count = 0;
        _aborted = false;
    }

    public void start()
    {
        // A fresh client is created on each start() and is given this runner's context and
        // connection events. With both counts at zero, handleCompletion() sends the first
        // transaction, or reports finished at once for an empty array.
        _test_client = new ListDrivenClient();
        _test_client.addConnectionListener(this);
        _test_client.setContext(_context);
        _test_client.start();
         handleCompletion();
    }

    public void stop()
    {
        // _aborted is set before handleCompletion(), so that call takes the finishing branch and
        // notifies listeners instead of sending more.
        _test_client.stop();
        _aborted = true;
        handleCompletion();
    }

    public com.aldelix.util.Error[] getErrors()
    {
        return _error_list;
    }

    public boolean isAborted()
    {
        return _aborted;
    }

    /**
     * Matches by identity, not equals(), and returns -1 when the transaction is not in the array.
     */
    private int getTransactionIndex(HttpTransaction txn)
    {
        for (int i = 0; i < _txn_list.length; i++) {
            if (_txn_list[i] == txn) {
                return i;
            }
        }
        return -1;
    }

    private void handleCompletion()
    {
        // Only one transaction is in flight, so on entry _start_count equals _completion_count.
        // With three transactions, the first response makes the completion count 1, which sends
        // _txn_list[1] and raises the start count to 2. After the third completes, the count 3
        // equals the length and listeners are told the run finished.
        if (_completion_count < _txn_list.length
            && !_aborted) {

            HttpTransaction txn = _txn_list[_start_count];
            if (_debug_progress) {
                Debug.log.out("TransactionRunner.handleCompletion() - starting transaction " + txn.getRequest().getFullURL(txn.isSecure()));
            }
            _test_client.addTransaction(txn);
            _start_count++;
        } else {
            _listener.transactionRunnerFinished();
            if (_debug_progress) {
                Debug.log.out("TransactionRunner.handleCompletion() - done.");
            }
        }
    }

    public void connectionOpened(ChannelConnectionHandler handler)
    {
    }

    public void connectionClosed(ChannelConnectionHandler handler,
                                 com.aldelix.util.Error error)
    {
        // An error on close is charged to the most recently started transaction, e.g. _txn_list[1]
        // when _start_count is 2. A clean close is ignored.
        if (error != null) {
            transactionFailure(_txn_list[_start_count - 1], handler, error);
        }
    }

    public void connectionInitiated(ChannelConnectionHandler handler)
    {
        handler.addTransactionListener(this);
        if (_debug_progress) {
            Debug.log.out("Testing proxy configuration: connection initiated.");
        }
    }

    @Override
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
        // The handler's current response is cloned into the transaction before the count advances
        // and handleCompletion() sends the next one.
        txn.setResponse(HttpResponseFactory.cloneResponse(((ServerConnectionHandler)handler).peekResponse()));
        _completion_count++;
        if (_debug_progress) {
            Debug.log.out("TransactionRunner.responseCompleted() - completed with status " + txn.getResponse().getStatusLine().toString());
        }
        handleCompletion();
    }

    public void transactionFailure(HttpTransaction txn,
                                   ChannelConnectionHandler handler,
                                   com.aldelix.util.Error error)
    {
        // The error lands at the transaction's own index, so getErrors()[i] belongs to the i-th
        // transaction.
        _error_list[getTransactionIndex(txn)] = error;
        _completion_count++;
        if (_debug_progress) {
            Debug.log.out("TransactionRunner.transactionFailure() - failed: " + error.toString());
        }
        handleCompletion();
    }

    public void addTransactionRunnerListener(TransactionRunnerListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    public void removeTransactionRunnerListener(TransactionRunnerListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    private MethodDispatcher _listener_manger = new MethodDispatcher(TransactionRunnerListener.class);
    private TransactionRunnerListener _listener = (TransactionRunnerListener) MethodDispatcher.getImplementation(_listener_manger);

    private ListDrivenClient _test_client;
    private NetworkContext _context;
    private HttpTransaction[] _txn_list;
    private com.aldelix.util.Error[] _error_list;
    private int _start_count;
    private int _completion_count;
    private boolean _aborted;

       /**
        * Read once when the class loads; it gates only the progress log lines.
        */
       public static boolean _debug_progress = DebugProperties.getDebugState("TransactionRunner.progress");
}
