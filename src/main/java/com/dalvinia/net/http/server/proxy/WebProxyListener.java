package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Told of the transactions going through the recording proxy.
 */
public interface WebProxyListener {

	/** The headers of a request are being read; a server connection is about to be allocated. */
	void beginTransaction(HttpTransaction txn);

	/** The connection to the server was created for the transaction. */
	void createdConnection(HttpTransaction txn);
}
