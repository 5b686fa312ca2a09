/*
 * Logs each stage of an HTTP transaction (request start and end, response start and end, restart,
 * failure) through Debug.log.out. The completion callbacks dump the whole request or response
 * text, and the static flag at the bottom controls whether the response body is included.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;

public class LoggingTransactionListener implements TransactionListener
{
	public void requestStarted (HttpTransaction txn, final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingTransactionListener.requestStarted()");
		Debug.log.out("  transaction: "+txn);
		Debug.log.out("  connection: "+stream.getConnection());
	}

	public void requestCompleted (HttpTransaction txn, final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingTransactionListener.requestCompleted()");
		Debug.log.out("  connection: "+stream.getConnection());
		// Writes the full request text after a CRLF so that it starts on its own line in the log.
		Debug.log.out("  request: \r\n"+txn.getRequest().toString());
	}

	public void responseStarted (HttpTransaction txn, final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingTransactionListener.responseStarted()");
		Debug.log.out("  connection: "+stream.getConnection());
		Debug.log.out("  transaction: "+txn);
	}

	public void responseCompleted (HttpTransaction txn, final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingTransactionListener.responseCompleted()");
		Debug.log.out("  connection: "+stream.getConnection());
		// The response body is included only when _debug_show_content is true; otherwise only what
		// toString(false) produces is logged.
		Debug.log.out("  response: \r\n"+txn.getResponse().toString(_debug_show_content));
	}
	
	public void transactionRestartedForCAN (HttpTransaction txn, final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingTransactionListener.transactionRestartedForCAN()");
		Debug.log.out("  connection: "+stream.getConnection());
	}

	public void transactionFailure (HttpTransaction txn, final ChannelConnectionHandler stream, com.aldelix.util.Error reason)
	{
		Debug.log.out("LoggingTransactionListener.transactionfailure()");
		Debug.log.out("  connection: "+stream.getConnection());
		Debug.log.out("  transaction: "+txn);
		// Uses the reason's toString, not getDescription as the connection listener does; a null
		// reason prints as "null".
		Debug.log.out("  error: "+reason);
	}
	/**
	 * Read once, when the class is initialised, from the debug property
	 * "LoggingTransactionListener.showContent". It is public and non-final, so it can be changed
	 * later at runtime.
	 */
	public static boolean _debug_show_content = DebugProperties.getDebugState("LoggingTransactionListener.showContent");
}
