package com.dalvinia.net.http.server.mirror;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * Wraps a transaction for use by a MirrorServerWorker.
 */
class WorkerTransactionWrapper
{
	/**
	 * Keeps the transaction together with the handler that read it, so the reply goes back on that
	 * connection.
	 */
	public WorkerTransactionWrapper(HttpTransaction txn, BrowserConnectionHandler handler)
	{
		_txn = txn;
		_handler = handler;
	}

	HttpTransaction _txn;
	BrowserConnectionHandler _handler;
}
