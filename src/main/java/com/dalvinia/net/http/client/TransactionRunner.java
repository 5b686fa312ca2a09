/*
 * Runs an array of HTTP transactions strictly one after another through a private ListDrivenClient
 * that uses the given network context. start() sends the first transaction, and each completion or
 * failure reported for a connection's transactions triggers handleCompletion() to send the next
 * one. _start_count and _completion_count together track progress, and per-transaction errors are
 * kept at matching indices for getErrors(). Once every transaction has finished, or after stop(),
 * registered TransactionRunnerListeners receive transactionRunnerFinished().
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

public class TransactionRunner implements ConnectionListener, TransactionListener
{
	public TransactionRunner(HttpTransaction[] txn_list, NetworkContext context)
	{
		_txn_list = txn_list;
		_context = context;
		
		// Parallel to _txn_list: entry i stays null unless transaction i is reported as failed.
		_error_list = new com.aldelix.util.Error[_txn_list.length];
		
		_start_count = 0;
		_completion_count = 0;
		_aborted = false;
	}


	public void start()
	{
		_test_client = new ListDrivenClient();
		_test_client.addConnectionListener(this);
		_test_client.setContext(_context);
		_test_client.start();
		
		// Sends the first transaction; with an empty array the counts already meet the length, so
		// listeners are told the run finished at once.
		handleCompletion();
	}


	public void stop()
	{
		_test_client.stop();
		_aborted = true;
		
		// With _aborted set, handleCompletion() takes its finishing branch and notifies listeners
		// instead of sending more.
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
	 * Matches by reference (==), so the event must carry the same transaction object that was
	 * submitted.
	 */
	private int getTransactionIndex(HttpTransaction txn)
	{
		for ( int i = 0; i < _txn_list.length; i++ ){
		
			if ( _txn_list[i] == txn )
				return i;
		}
		
		return -1;
	}
	
	
	private void handleCompletion()
	{	
		// Example with three transactions: start() sends index 0 (start count 1), and each of the
		// three completions raises the completion count and sends the next. After the third, 3
		// equals the length, so listeners are notified. Only one transaction is in flight at a
		// time, which is why index _start_count - 1 names it.
		if ( _completion_count < _txn_list.length && ! _aborted ){
		
			HttpTransaction txn = _txn_list[ _start_count ];

			if ( _debug_progress )
				Debug.log.out( "TransactionRunner.handleCompletion() - starting transaction " + txn.getRequest().getFullURL( txn.isSecure() ));
			
			// Send the request.
			_test_client.addTransaction( txn );
			_start_count++;
		}
		else { // All done...
		
			_listener.transactionRunnerFinished();
			
			if ( _debug_progress )
				Debug.log.out( "TransactionRunner.handleCompletion() - done." );
		}
	}


	public void connectionOpened(ChannelConnectionHandler handler)
	{
		// Nothing to do.
	}


	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		// An error on close is charged to the most recently started transaction while it is in
		// flight; one its handler already failed is not completed a second time.
		if (error != null && _completion_count < _start_count)
			transactionFailure(_txn_list[_start_count - 1], handler, error);
	}


	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		// The runner is only a connection listener on the client, so this registration is what
		// delivers responseCompleted and transactionFailure, the events that advance the run.
		handler.addTransactionListener( this );

		if (_debug_progress)
			Debug.log.out("Testing proxy configuration: connection initiated.");
	}


	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Nothing to do.
	}


	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Nothing to do.
	}


	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Nothing to do.
	}

	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		
	}


	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// The handler's current response, passed through cloneResponse, becomes the transaction's
		// response before the run moves on.
		txn.setResponse(HttpResponseFactory.cloneResponse(((ServerConnectionHandler)handler).peekResponse()));
		
		_completion_count++;

		if ( _debug_progress )
			Debug.log.out( "TransactionRunner.responseCompleted() - completed with status " + txn.getResponse().getStatusLine().toString());

		handleCompletion();
	}


	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		// Recording the error does not stop the run; the failure still counts as a completion and
		// the next transaction is sent.
		_error_list[getTransactionIndex(txn)] = error;
		_completion_count++;
		
		if (_debug_progress)
			Debug.log.out("TransactionRunner.transactionFailure() - failed: " + error.toString());
		
		handleCompletion();
	}
	
	
	/**
	 * Adds an listener instance to this object's multi-listener.  Each time this object can call
	 * one of the interfaces declared in {@link TransactionRunnerListener}, the listener object will
	 * have its corresponding {@link TransactionRunnerListener} method called so that it know when
	 * this object has entered one of the defined states.
	 */
	public void addTransactionRunnerListener(TransactionRunnerListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	
	public void removeTransactionRunnerListener(TransactionRunnerListener listener)
	{
		_listener_manger.removeTarget(listener);
	}

	
	private MethodDispatcher _listener_manger = new MethodDispatcher(TransactionRunnerListener.class);
	
	/**
	 * Calls on this proxy are forwarded through the dispatcher to every listener added via
	 * addTransactionRunnerListener.
	 */
	private TransactionRunnerListener _listener = (TransactionRunnerListener)MethodDispatcher.getImplementation(_listener_manger);

	private ListDrivenClient _test_client;
	private NetworkContext _context;
	private HttpTransaction[] _txn_list;
	private com.aldelix.util.Error[] _error_list;
	private int _start_count;
	private int _completion_count;
	private boolean _aborted;
	
	/**
	 * Read once at class load from the debug properties; being public and static, it can also be
	 * switched at run time for all runners.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("TransactionRunner.progress");
}
