package com.dalvinia.net.http.io;

/**
 * Notified of the life cycle of a connection.
 */
public interface ConnectionListener {

	/** The connection is being opened. */
	void connectionInitiated(ChannelConnectionHandler handler);

	/** The connection is open. */
	void connectionOpened(ChannelConnectionHandler handler);

	/** The connection is closed; error is null for a normal close. */
	void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error);
}
