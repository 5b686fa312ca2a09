/*
 * Logs each connection lifecycle callback (initiated, opened, closed) through Debug.log.out,
 * writing the handler and its connection, and on close the error description when one is given.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;

public class LoggingConnectionListener implements ConnectionListener
{
	public void connectionInitiated (final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingConnectionListener.connectionInitiated()");
		Debug.log.out("  handler: "+stream);
		Debug.log.out("  connection: "+stream.getConnection());
	}

	public void connectionOpened (final ChannelConnectionHandler stream)
	{
		Debug.log.out("LoggingConnectionListener.connectionOpened()");
		Debug.log.out("  handler: "+stream);
		Debug.log.out("  connection: "+stream.getConnection());
	}

	public void connectionClosed (final ChannelConnectionHandler stream, final com.aldelix.util.Error reason)
	{
		Debug.log.out("LoggingConnectionListener.connectionClosed()");
		Debug.log.out("  handler: "+stream);
		Debug.log.out("  connection: "+stream.getConnection());
		// The error line is written only when a reason object is supplied; a null reason logs just
		// the handler and connection.
		if (reason != null)
		{
		    Debug.log.out("  error: "+reason.getDescription());
		}
	}
}
