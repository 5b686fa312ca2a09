package com.aldelix.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Tracks timing information for a specific transaction.  Durations are expressed
 * in milliseconds as a {@code long}.  The values of {@link #getRequestStartTime()} and
 * {@link #getRequestFinishedTime()} are expressed in Unix epoch time (a {@code long} value)
 * representing the number of milliseconds since 1/1/1970 (GMT).
 * <p>
 * The lifecycle of an HTTP transaction is:
 * <ul>
 * <li><strong>Request initiated</strong> -- Occurs when the request is first initiated,
 *   before any connection is established.
 * <li><strong>Request started</strong> -- Occurs when the physical HTTP content transfer begins.
 * <li><strong>Request completed</strong> -- When the entire request has been sent to the server.
 * <li><strong>Response started</strong> -- This represents the time where the first byte
 *   has been received from the server.  From a user-point of view, this means that the
 *   &ldquo;server is responding.&rdquo;
 * <li><strong>Response completed</strong> -- The entire response document has been received.
 * </ul>
 * The value of {@link #_new_connection_created_for_request} may be explicitly set using
 * {@link #setNewConnectionCreatedForRequest(boolean)}.  This attribute defaults to <b>false</b>
 * and determines whether the connection time is counted from the initiation of the request.
 * <p>
 * The durations are stored in the metrics of {@link #_txn}.
 * @see com.dalvinia.net.http.HttpTransaction
 */
public final class TransactionTimingInfo {
	/**
	 * Creates the timing information for a single transaction.
	 * @param txn the transaction object
	 */
	public TransactionTimingInfo(HttpTransaction txn) {
		_txn = txn;
	}

	/**
	 * The value indicating the point when the request for the HTTP transaction started,
	 * as recorded by {@link #requestStarted()}.
	 * The value is expressed in the number of milliseconds since 1/1/1970 (GMT).
	 * @return the timestamp
	 */
	public long getRequestStartTime() {
		return _request_start_time_ms;
	}

	/**
	 * The value indicating when the request to the server finished.
	 * @return milliseconds since 1/1/1970 when the request was finished
	 */
	public long getRequestFinishedTime() {
		// Start timestamp plus the request duration in the metrics, e.g. 1000 + 40 gives 1040.
		return _request_start_time_ms + getRequestDuration();
	}

	/**
	 * The duration from the point where the HTTP request was started
	 *  until the point where it was completed, as stored in the transaction metrics.
	 * @return the elapsed time
	 */
	public long getRequestDuration() {
		return _txn.getMetrics().getRequestDuration();
	}

	/**
	 * Retrieves the time in <b>nanoseconds</b> resolution when the request for the
	 * transaction was initiated.  Without a new connection this is the request start time.
	 * @return the time value
	 */
	public long getRequestInitiatedNanos() {
		// Without a new connection the start stamp stands in for initiation, which makes the
		// connection duration 0.
		return _new_connection_created_for_request ? _request_initiated_time_ns : _request_start_time_ns;
	}

	/**
	 * Retrieves the time in <b>milliseconds</b> representing the time when the request
	 * for this HTTP transaction was initiated.
	 * @return the timestamp value, measured in number of milliseconds since 1/1/1970.
	 */
	public long getRequestInitiatedTime() {
		// Unaffected by the new-connection flag; stays 0 if requestInitiated() was never called.
		return _request_initiated_time_ms;
	}

	/**
	 * Obtains the time when the HTTP response began.
	 * @return milliseconds since 1/1/1970
	 */
	public long getResponseStartTime() {
		// The nanoTime difference is added to the wall-clock start, e.g. start 1000 ms with the
		// first byte 250,400,000 ns later gives 1250.
		return _request_start_time_ms + nsToMs(_response_start_time_ns - _request_start_time_ns);
	}

	/**
	 * Retrieves the value representing when the underlying transaction was finished
	 * and all of the response data was received.
	 * @return timestamp indicating when the response was completed, determined by adding
	 * the transaction duration to the value of {@link #getRequestInitiatedTime()}.
	 * @see #getRequestInitiatedTime()
	 * @see #getTransactionDuration()
	 */
	public long getResponseCompletedTime() {
		// Measured from initiation, not from the request start, using the total duration in the
		// metrics.
		return getRequestInitiatedTime() + _txn.getMetrics().getDuration();
	}

	/**
	 * The elapsed time from when the first byte of response was received
	 * until the entire response has arrived.
	 * @return the elapsed time
	 */
	public long getResponseDuration() {
		return _txn.getMetrics().getResponseDuration();
	}

	/**
	 * Obtains the duration of the entire HTTP transaction.
	 * @return the elapsed time
	 */
	public long getTransactionDuration() {
		return _txn.getMetrics().getDuration();
	}

	/**
	 * The elapsed time from when the request was initiated until
	 * the request actually begins.  This value is zero if no new
	 * connection was created for the request.
	 * @return the elapsed time
	 */
	public long getConnectionDuration() {
		return nsToMs(_request_start_time_ns - getRequestInitiatedNanos());
	}

	/**
	 * The HTTP transaction that represents this information.
	 * @return the transaction
	 */
	public HttpTransaction getTransaction() {
		return _txn;
	}

	/**
	 * Obtains the full URL for the request.
	 * @return the full URL
	 */
	public String getFullURL() {
		return _txn.getRequest().getFullURL(_txn.isSecure());
	}

	/**
	 * Returns the values of all public, non-static, parameterless getters that return
	 * a primitive or a string, one per line.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(400);
		boolean first = true;
		// getMethods() returns methods in no set order, so the line order of the output is not
		// fixed.
		for (Method meth : TransactionTimingInfo.class.getMethods()) {
			int mod = meth.getModifiers();
			Class<?> rettype = meth.getReturnType();
			if (meth.getName().startsWith("get") && Modifier.isPublic(mod) &&
				!Modifier.isStatic(mod) && meth.getParameterTypes().length == 0 &&
				(rettype.isPrimitive() || rettype == String.class)) {
				try {
					if (!first) {
						builder.append('\n');
					}
					else {
						first = false;
					}
					builder.append(meth.getName());
					builder.append(" = ");
					// A getter that throws is logged; its line keeps the name and " = " but no
					// value.
					builder.append(meth.invoke(this, (Object[]) null));
				}
				catch (Exception e) {
					Debug.log.out("TransactionTimingInfo.toString() : ", e);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Conversion routine to convert a value expressed in nanoseconds to milliseconds.
	 * @param ns the nanosecond value
	 * @return the millisecond value
	 */
	public static long nsToMs(long ns) {
		// Rounds to the nearest millisecond: 1,500,000 ns gives 2 and 1,499,999 ns gives 1.
		return Math.round(ns / (1000.0 * 1000.0));
	}

	/**
	 * Convenience method that creates a test version of a transaction info instance.
	 * Fills in the blanks with bogus data based on the transaction metrics.
	 * @param txn the HTTP transaction to inspect
	 * @return the timing object
	 */
	public static TransactionTimingInfo createTestInfo(HttpTransaction txn) {
		TransactionTimingInfo info = new TransactionTimingInfo(txn);
		HttpTransactionMetrics metrics = txn.getMetrics();

		// Backdates the start so that start plus the total duration equals now; the initiated
		// time equals the start and the flag stays false.
		info._request_initiated_time_ms = info._request_start_time_ms = System.currentTimeMillis() - metrics.getDuration();
		info._request_start_time_ns = 0;
		// Metric durations are milliseconds; multiplying by 1000 * 1000 turns them into
		// nanoseconds from an origin of 0.
		info._request_stop_time_ns = info._request_start_time_ns + metrics.getRequestDuration() * 1000 * 1000;
		info._response_start_time_ns = info._request_stop_time_ns + metrics.getTimeToFirstByte() * 1000 * 1000;

		return info;
	}

	/**
	 * Zero means "not yet recorded". Each field is volatile on its own, so a reader on another
	 * thread may see a mix of old and new stamps.
	 */
	public volatile long _request_initiated_time_ms = 0, _request_initiated_time_ns = 0;
	public volatile long _request_start_time_ms = 0;
	public volatile long _request_start_time_ns = 0, _request_stop_time_ns = 0, _response_start_time_ns = 0;
	public volatile boolean _new_connection_created_for_request = false;
	public final HttpTransaction _txn;

	/**
	 * Sets whether a new connection was created for the request and, once the
	 * timestamps are known, updates the connection duration in the metrics.
	 */
	public void setNewConnectionCreatedForRequest(boolean b) {
		_new_connection_created_for_request = b;
		// The duration is written only once both stamps exist; otherwise requestStarted() writes
		// it later.
		if (_request_start_time_ns != 0 && getRequestInitiatedNanos() != 0) {
			_txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
		}
	}
	public boolean getNewConnectionCreatedForRequest() { return _new_connection_created_for_request; }

	/**
	 * Each stamp below is measured against the one before, so the calls must come in order:
	 * initiated, started, completed, response started, response completed.
	 */
	public void requestInitiated() {
		_request_initiated_time_ms = System.currentTimeMillis();
		_request_initiated_time_ns = System.nanoTime();
	}
	public void requestStarted() {
		_request_start_time_ms = System.currentTimeMillis();
		_request_start_time_ns = System.nanoTime();
		// Gives 0 unless the new-connection flag was set before this call.
		_txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
	}

	public void requestCompleted() {
		_request_stop_time_ns = System.nanoTime();
		_txn.getMetrics().setRequestDuration(nsToMs(_request_stop_time_ns - _request_start_time_ns));
	}

	public void responseStarted() {
		_response_start_time_ns = System.nanoTime();
		// Time to first byte counts from the end of the request, not from its start.
		_txn.getMetrics().setTimeToFirstByte(nsToMs(_response_start_time_ns - _request_stop_time_ns));
	}

	public void responseCompleted() {
		_txn.getMetrics().setResponseDuration(nsToMs(System.nanoTime() - _response_start_time_ns));
	}
}
