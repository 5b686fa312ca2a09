/*
 * Counts open and total connections for each server endpoint, using connection events from virtual
 * users. The listener returned by getListener updates a concurrent map for ServerConnectionHandler
 * connections that have an endpoint. A timer thread logs a summary of that map once per period.
 * shutdown stops the timer and logs the final counts.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.Duration;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Class to track the number of live connections originated by virtual users
 * for a metric accumulator.
 */
public class ConnectionTracker {

	public ConnectionTracker(Duration summary_period) {
		_timer = new Timer("Connection Tracker");
		// The first summary is logged after one period and then once every period. A period of
		// zero milliseconds makes scheduleAtFixedRate throw IllegalArgumentException.
		long delay = summary_period.toMilliSeconds();
		_timer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				Debug.log.out(generateSummary());
			}}, delay, delay);
	}


	/**
	 * If two threads see no entry, putIfAbsent keeps only one metric and the losing thread uses
	 * the stored one. This way no count is lost.
	 */
	public ConnectionMetric getConnection(ConnectionEndPoint endpoint) {
		ConnectionMetric metric = _connection_map.get(endpoint);
		if (metric == null) {
			metric = new ConnectionMetric();
			ConnectionMetric added = _connection_map.putIfAbsent(endpoint, metric);
			if (added != null) {
				metric = added;
			}
		}
		return metric;
	}

	public String generateSummary() {
		StringBuilder buf = new StringBuilder(1024);
		buf.append("Connection Summary:\n");
		// Iteration over the concurrent map can run while events add endpoints, and such new
		// endpoints may or may not appear in this summary.
		for (Map.Entry<?,ConnectionMetric> me : _connection_map.entrySet()) {
			buf.append(me.getKey()).append(": ");
			me.getValue().writeSummary(buf);
			buf.append('\n');
		}
		return buf.toString();
	}

	/**
	 * Timer(String) runs a non-daemon thread, so this call is needed to end it.
	 */
	public void shutdown() {
		_timer.cancel();
		Debug.log.out(generateSummary()); // dump final counts.
	}

	public VUEventListener getListener() {
		return _listener;
	}

	private final VUEventListener _listener = new BaseVUListener() {

		@Override
		public void connectionOpened(ChannelConnectionHandler handler) {
			if (!(handler instanceof ServerConnectionHandler)) {
				return; // is not HTTP connection
			}
			ConnectionEndPoint endpoint = ((ServerConnectionHandler)handler).getEndPoint();
			if (endpoint == null) {
				return; // does not have an endpoint defined
			}
			getConnection(endpoint).connectionOpened();
		}

		@Override
		public void connectionClosed(
				ChannelConnectionHandler handler, com.aldelix.util.Error error) {
			if (!(handler instanceof ServerConnectionHandler)) {
				return; // is not HTTP connection
			}
			ConnectionEndPoint endpoint = ((ServerConnectionHandler)handler).getEndPoint();
			if (endpoint == null) {
				return; // does not have an endpoint defined
			}
			getConnection(endpoint).connectionClosed();			
		}

	};

	private final Timer _timer;
	private final ConcurrentMap<ConnectionEndPoint, ConnectionMetric> _connection_map = new ConcurrentHashMap<ConnectionEndPoint, ConnectionMetric>();

}
