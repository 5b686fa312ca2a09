package com.dalvinia.net.http;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to an HTTP peer. A connection held in an {@link HttpConnectionList} tells the
 * list when its state changes.
 */
public abstract class HttpConnection {

	/** @return true while the connection is open. */
	public abstract boolean isConnected();

	/** Close the connection. */
	public abstract void close();

	/** @return true when the connection goes to the given host and port. */
	public abstract boolean matches(String host, int port);

	/** Set the list that is told of state changes of this connection. */
	public void setOwner(HttpConnectionList owner) {
		_owner = owner;
	}

	/** Tell the owning list (if any) that the state of this connection changed. */
	protected void notifyOwner() {
		HttpConnectionList owner = _owner;
		if (owner != null) {
			owner.connectionStateChange(this);
		}
	}

	/** A transaction was started on this connection. */
	public void incrementPendingTransactionCount() {
		_pending_transactions.incrementAndGet();
	}

	/** A transaction started on this connection ended. */
	public void decrementPendingTransactionCount() {
		_pending_transactions.decrementAndGet();
	}

	/** A transaction on this connection completed. */
	public void incrementCompletedTransactionCount() {
		_completed_transactions.incrementAndGet();
	}

	/** @return the number of transactions started and not yet ended on this connection. */
	public int getPendingTransactionCount() {
		return _pending_transactions.get();
	}

	/** @return the number of transactions completed on this connection. */
	public int getCompletedTransactionCount() {
		return _completed_transactions.get();
	}

	/**
	 * @return true when the connection must be closed after the response: the response has
	 *         "Connection: close" (or "Proxy-Connection: close"), or it is HTTP/1.0 without
	 *         "Connection: keep-alive".
	 */
	public boolean checkConnectionClose(HttpResponse response) {
		HeaderSet headers = response.getHeaders();
		String connection = headers == null ? null : headers.getHeaderValueByID(HeaderID.CONNECTION);
		if (connection == null && headers != null)
			connection = headers.getHeaderValueByID(HeaderID.PROXY_CONNECTION);
		if (connection != null) {
			String value = connection.trim().toLowerCase();
			if (value.contains("close"))
				return true;
			if (value.contains("keep-alive"))
				return false;
		}
		return response.getStartLine().getVersion() == HttpVersion.V10;
	}

	/** Count one more connection opened by this process. */
	protected void incrementOpenCount() {
		OPEN_COUNT.incrementAndGet();
	}

	/** @return the number of connections opened by this process. */
	public static int getOpenCount() {
		return OPEN_COUNT.get();
	}

	private HttpConnectionList _owner;
	private final AtomicInteger _pending_transactions = new AtomicInteger();
	private final AtomicInteger _completed_transactions = new AtomicInteger();

	private static final AtomicInteger OPEN_COUNT = new AtomicInteger();
}
