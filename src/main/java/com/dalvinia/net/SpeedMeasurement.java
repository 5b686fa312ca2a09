package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * Measures the transfer speed of a transaction from its metrics: a size over a time.
 * By default the whole response over the response duration.
 */
public abstract class SpeedMeasurement {

	/** @return the number of bytes counted. */
	protected long getSize(final HttpTransactionMetrics metrics) {
		return metrics.getResponseSize();
	}

	/** @return the time in milliseconds the counted bytes took. */
	protected long getTimeMs(final HttpTransactionMetrics metrics) {
		return metrics.getResponseDuration();
	}

	/**
	 * @return the speed in bytes per second; 0 when nothing was counted, infinite when the bytes
	 *         took no measurable time.
	 */
	public double getSpeedBps(final HttpTransactionMetrics metrics) {
		final long size = getSize(metrics);
		if (size <= 0)
			return 0;
		final long time = getTimeMs(metrics);
		if (time <= 0)
			return Double.POSITIVE_INFINITY;
		return size * 1000.0 / time;
	}

	/** @return the speed of the transaction in bytes per second. */
	public double getSpeedBps(final HttpTransaction txn) {
		return getSpeedBps(txn.getMetrics());
	}
}
