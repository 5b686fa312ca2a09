package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;

/**
 * Writes every connection event to the debug log and keeps no state.
 */
public class LoggingConnectionListener implements ConnectionListener
{

	public LoggingConnectionListener()
	{
	}

	/**
	 * Called immediately before a connection to a server has been
	 * initiated.
	 */
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingConnectionListener.connectionInitiated()");
		Debug.log.out("  handler: " + handler);
		Debug.log.out("  connection: " + handler.getConnection());
	}

	/**
	 * Called as soon as a connection to a server has been opened.
	 */
	public void connectionOpened(ChannelConnectionHandler handler)
	{
		Debug.log.out("LoggingConnectionListener.connectionOpened()");
		Debug.log.out("  handler: " + handler);
		Debug.log.out("  connection: " + handler.getConnection());
	}

	/**
	 * Called when a connection has been closed, with the error if any.
	 *
	 */
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		Debug.log.out("LoggingConnectionListener.connectionClosed()");
		Debug.log.out("  handler: " + handler);
		Debug.log.out("  connection: " + handler.getConnection());
		// error is null for a normal close.
		if (error != null)
			Debug.log.out("  error: " + error.getDescription());
	}

}
