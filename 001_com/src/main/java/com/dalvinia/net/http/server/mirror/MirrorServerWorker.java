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
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.WorkerThread;

import java.util.ArrayList;

/**
 * MirrorServerWorker receives transactions when their request phase is complete, and relays
 * the request to a target server.  Responses returned by the target server are used as responses
 * to the original requests.
 */
public class MirrorServerWorker extends WorkerThread
								implements TransactionListener
{

	/**
	 * Constructor.
	 */
	public MirrorServerWorker(IOChannelRunner runner, NetworkContext network_context, String hostname, boolean record_as_local)
	{
		// Each worker owns its own transactor and server connection pool. Relayed requests go out
		// through this pool, not through the browser connection that delivered them.
		super("MirrorServerWorker");
		_hostname = hostname;
		_record_as_local = record_as_local;
		_transactor = new Transactor(new ServerConnectionHandlerPool(runner, network_context, null));
	}

	/**
	 * Called when the request phase of a transaction begins.
	 */
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

	/**
	 * Called when the response phase of a transaction begins.
	 */
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

	/**
	 * Called when a transaction has finished.
	 */
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}

	/**
	 * Called when a transaction is beginning a new attempt.
	 */
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}

	/**
	 * Called when a transaction has failed.
	 */
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error) {}

	/**
	 * Called when an HTTP request has been completely read.
	 */
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// The handler is cast to BrowserConnectionHandler, so registering this listener on any
		// other handler type throws ClassCastException here.
		WorkerTransactionWrapper wrapper = new WorkerTransactionWrapper(txn, (BrowserConnectionHandler)handler);
		// The queue is filled on the I/O side and drained by the worker thread, so both sides lock
		// the list.
		synchronized (_pending_transactions)
		{
			_pending_transactions.add(wrapper);
		}
		// The transaction is queued before the worker is signalled, so the woken thread finds it
		// in the list.
		receivedWork();
	}

	/**
	 * Returns whether the worker has any work to do.
	 */
	public boolean haveWorkToDo()
	{
		int num_pending_txns = _pending_transactions.size();
		if (num_pending_txns == 0)
			return false;
		else
			return true;
	}

	/**
	 * Does some work.
	 */
	public void doWork()
	{
		// The loop drains the queue completely, including transactions added while earlier ones
		// were being relayed.
		while (_pending_transactions.size() > 0)
		{
			// get request off the queue
			WorkerTransactionWrapper wrapper = getNextTransaction();
			// make a transaction with a copy of the request
			HttpRequest request = HttpRequestFactory.cloneRequest(wrapper._txn.getRequest());
			// Only the clone's Host header is set to the target host. The client's original
			// request object is left untouched.
			request.getHeaders().setHeaderValue(request.getHeaders().findHeaderByID(HeaderID.HOST), _hostname);
			HttpTransaction txn = new HttpTransaction();
			txn.setSecure(wrapper._txn.isSecure());
			txn.setRequest(request);
			// If we aren't recording in-place, replace the original request with the new request
			if (!_record_as_local)
			{
				// When recording as local, the original transaction keeps the request as the
				// client sent it. Otherwise it holds the rewritten clone with the target Host.
				wrapper._txn.setRequest(request);
			}
			// run the request via a transactor
			_transactor.execute(txn);
			// set the response to the original transaction
			if (_transactor.isSuccessful())
			{
				wrapper._txn.setResponse(_transactor.getResponse());
			}
			else
			{
				// A failed relay still produces a response, so the client is always answered.
				wrapper._txn.setResponse(HttpResponseFactory.createErrorResponse(_transactor.getError()));
			}
			// return the response
            if (_debug_progress)
            {
                Debug.log.out("MirrorServerWorker.doWork: sending response for " + wrapper._txn.getRequest().getDescription());
            }
			// The response goes back on the same browser connection that read the request.
			wrapper._handler.sendResponse(wrapper._txn);
		}
	}

	/**
	 * Removes the oldest entry first. The list must not be empty, because remove(0) on an empty
	 * list throws IndexOutOfBoundsException; doWork checks the size before calling.
	 */
	private WorkerTransactionWrapper getNextTransaction()
	{
		synchronized (_pending_transactions)
		{
			WorkerTransactionWrapper wrapper = (WorkerTransactionWrapper)_pending_transactions.remove(0);
			return wrapper;
		}
	}

    public static boolean _debug_progress = DebugProperties.getDebugState("MirrorServerWorker.progress");

	private ArrayList _pending_transactions = new ArrayList(20);
	private String _hostname;
	private boolean _record_as_local;
	private Transactor _transactor;
}
