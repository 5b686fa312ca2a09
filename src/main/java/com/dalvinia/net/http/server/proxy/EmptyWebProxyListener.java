package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpTransaction;

/**
 * EmptyWebProxyListener is an empty implementation of the WebProxyListener interface.  It exists
 * for the convenience of users who want to implement only one method from the interface.
 */
public class EmptyWebProxyListener implements WebProxyListener
{

	/**
	 * Invoked while reading the headers of a request for which a server connection is about to be
	 * allocated.
	 */
	public void beginTransaction(HttpTransaction txn) {}

	/**
	 * Invoked after a client connection (SSL or plain, depending on which server is being invoked)
	 * has been created for the transaction.
	 */
	public void createdConnection(HttpTransaction txn) {}
}
