package com.dalvinia.datamodel.metrics.collection;

/**
 * Utility class to track current and total number of {@link ServerConnectionHandler}s
 * for a given server endpoint.
 */
class ConnectionMetric {

	public synchronized void connectionOpened() {
		++_open;
		++_total;
	}

	/**
	 * Only the open count drops; the total counts every connection ever opened.
	 */
	public synchronized void connectionClosed() {
		--_open;
	}

	public synchronized void writeSummary(StringBuilder buf) {
		buf.append("open: ").append(_open).append(", total: ").append(_total);
	}

	private int _open;
	private int _total;

}
