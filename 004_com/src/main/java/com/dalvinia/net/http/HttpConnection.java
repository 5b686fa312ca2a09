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

	/** Count one more connection opened by this process. */
	protected void incrementOpenCount() {
		OPEN_COUNT.incrementAndGet();
	}

	/** @return the number of connections opened by this process. */
	public static int getOpenCount() {
		return OPEN_COUNT.get();
	}

	private HttpConnectionList _owner;

	private static final AtomicInteger OPEN_COUNT = new AtomicInteger();
}
