/*
 * Listens to transactions and acts only when a request completes, passing that request to the
 * response source to answer. All other events are ignored.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;

public class DiagnosticServerWorker implements TransactionListener
{

	public DiagnosticServerWorker(DiagnosticResponseSource datasource)
	{
		_response_source = datasource;
	}
	
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		
	}

	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		
	}

	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
	}

	
	/**
	 * @see TransactionListener#requestCompleted(HttpTransaction, ChannelConnectionHandler)
	 */
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// The whole request has arrived at this point, so the response source can match on its
		// line.
		HttpRequest request = txn.getRequest();
		// The cast holds for the handlers DiagnosticWebServer registers this worker on, which come
		// from a BrowserConnectionHandler factory.
		_response_source.sendResponse(request, (BrowserConnectionHandler) handler);
	}
	
	
	private DiagnosticResponseSource _response_source;
}
