package com.dalvinia.net.http.io;

/**
 * Handles one HTTP connection (to a browser or to a server) that is driven through an NIO channel.
 * @see BaseChannelConnectionHandler
 */
public interface ChannelConnectionHandler {

	void addConnectionListener(ConnectionListener listener);

	void removeConnectionListener(ConnectionListener listener);

	void addTransactionListener(TransactionListener listener);

	void removeTransactionListener(TransactionListener listener);

	/** @return the connection this handler serves. */
	ChannelConnection getConnection();

	void setConnection(ChannelConnection connection);

	/** @return the id set by the owner of the handler. */
	Object getId();

	void setId(Object id);

	/** @return the process-wide unique number of this handler. */
	int handlerID();

	/** @return true when the connection is SSL secured. */
	boolean isSecured();

	/** Close the connection; error is null for a normal close. */
	void close(com.aldelix.util.Error error);
}
