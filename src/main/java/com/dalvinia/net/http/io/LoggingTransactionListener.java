package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Writes every transaction event to the debug log. Useful for tracing the order of callbacks.
 */
public class LoggingTransactionListener implements TransactionListener
{

	/**
	 * Controls whether response content is included in the logged response.
	 */
	public static boolean _debug_show_content = DebugProperties.getDebugState("LoggingTransactionListener.showContent");

	public LoggingTransactionListener()
	{
	}

	/**
	 * Called as soon as a request has been received on the browser
	 * side of the connection.
	 */
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingTransactionListener.requestStarted()");
		Debug.log.out("  transaction: " + txn);
		Debug.log.out("  connection: " + handler.getConnection());
	}

	/**
	 * Called as soon as all data of the request has been parsed.
	 */
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingTransactionListener.requestCompleted()");
		Debug.log.out("  connection: " + handler.getConnection());
		// Needs a request already set on the transaction. Handlers call this only after
		// setRequest.
		Debug.log.out("  request: \r\n" + txn.getRequest().toString());
	}

	/**
	 * Called when the server has sent its response's status line
	 *
	 */
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingTransactionListener.responseStarted()");
		Debug.log.out("  connection: " + handler.getConnection());
		Debug.log.out("  transaction: " + txn);
	}

	/**
	 * Handles whatever you need to handle when the server's response
	 * has finished being retrieved
	 */
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingTransactionListener.responseCompleted()");
		Debug.log.out("  connection: " + handler.getConnection());
		// Needs a response on the transaction. A null response throws here.
		Debug.log.out("  response: \r\n" + txn.getResponse().toString(_debug_show_content));
	}

	/**
	 * Called when a transaction has been restarted.
	 */
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingTransactionListener.transactionRestartedForCAN()");
		Debug.log.out("  connection: " + handler.getConnection());
	}

	/**
	 * Notifies the transaction listener that the current transaction has
	 * failed somehow, so it must be discarded from the list of current
	 * transactions.
	 */
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		Debug.log.out("LoggingTransactionListener.transactionfailure()");
		Debug.log.out("  connection: " + handler.getConnection());
		Debug.log.out("  transaction: " + txn);
		// A null error is logged as "null".
		Debug.log.out("  error: " + error);
	}
}
