package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Notified of the progress of the transactions on a connection.
 */
public interface TransactionListener {

	void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The transaction is sent again on a new connection after the server closed the connection. */
	void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler);

	void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error);
}
