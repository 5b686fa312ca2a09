/*
 * Tracks, per connection handler, whether an HTTP exchange is sending its request, waiting for a
 * response or receiving it, moving each handler between three sets as transaction events arrive
 * from the recorder singleton it registers with on construction. Every transaction and
 * connection-opening event stamps the last-activity time, but closures and the empty recorder
 * callbacks do not. The query methods derive idle, active and stalled states from which sets are
 * non-empty, and waitingOn reports the host and port of server handlers found in any set.
 * Recording start and stop both empty all three sets.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 *  Tracks which connections are sending, waiting or receiving during recording
 *  and when network activity was last seen.
 */
public class HTTPConnectionMonitor implements iConnectionMonitor, iHTTPRecorderListener, ConnectionListener, TransactionListener {

	public HTTPConnectionMonitor() {
		Recorder.getInstance().addRecorderListener(this);
		Recorder.getInstance().addTransactionListener(this);
		Recorder.getInstance().addServerConnectionListener(this);
	}

	@Override
	public void finishedCommand(HttpTransaction txn) {
	}

	@Override
	public void finishedWebPage(WebPage wp) {
	}

	// methods hit at the beginning and end of recording
	@Override
	public void started() {
		_num_sending.clear();
		_num_waiting.clear();
		_num_receiving.clear();
	}

	@Override
	public void stopped() {
		_num_sending.clear();
		_num_waiting.clear();
		_num_receiving.clear();
	}

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_num_sending.add(handler);
		activity();
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		// The handler moves from sending to waiting once its request is complete; removing a
		// handler that is not in the set does nothing.
		_num_sending.remove(handler);
		_num_waiting.add(handler);
		activity();
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_num_waiting.remove(handler);
		_num_receiving.add(handler);
		activity();
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_num_receiving.remove(handler);
		activity();
	}
	
	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error) {
		// A failure can happen in any phase, so the handler is dropped from all three sets;
		// otherwise it would keep isIdle false.
		_num_sending.remove(handler);
		_num_receiving.remove(handler);
		_num_waiting.remove(handler);
		activity();
	}
	
	@Override
	public void transactionRestartedForCAN(HttpTransaction txn,	ChannelConnectionHandler handler) {
		activity();
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler handler) {
		activity();
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler) {
		activity();
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {
	}
	
	private void activity() {
		_last_activity = System.currentTimeMillis();
	}
	
	@Override
	public long lastActivity() {
		return _last_activity;
	}

	@Override
	public boolean isSending() {
		return _num_sending.size() > 0;
	}

	@Override
	public boolean isReceiving() {
		return _num_receiving.size() > 0;
	}

	@Override
	public boolean isWaiting() {
		return _num_waiting.size() > 0;
	}

	@Override 
	public boolean isIdle() {
		// True right after started or stopped, since both clear every set.
		return !isSending() && !isReceiving() && !isWaiting();
	}

	@Override
	public boolean isStalled() {
		return !isActive() && isWaiting();
	}

	@Override
	public boolean isActive() {
		return isSending() || isReceiving();
	}

	@Override
	public Set<String> waitingOn() {
		Set<String> result = new HashSet<String>();
		try {
			// Merging into one set reports a handler found in several phase sets only once; only
			// ServerConnectionHandler instances contribute a host-port string.
			HashSet<ChannelConnectionHandler> all_of_the_things = new HashSet<ChannelConnectionHandler>();
			all_of_the_things.addAll(_num_sending);
			all_of_the_things.addAll(_num_waiting);
			all_of_the_things.addAll(_num_receiving);

			for (ChannelConnectionHandler handler : all_of_the_things) {
				if ( handler instanceof ServerConnectionHandler ) {
					result.add(((ServerConnectionHandler)handler).getHostPort());
				}
			}
		} catch ( ConcurrentModificationException e ) {
			// the sets changed while copying; return what was collected so far
		}
		return result;
	}

	/**
	 * Zero until the first activity event, and started or stopped never reset it.
	 */
	private long _last_activity;
	/**
	 * The sets hold handlers, not counts, so a second add of the same handler is ignored; the is*
	 * queries test only whether each set is non-empty.
	 */
	private Set<ChannelConnectionHandler> _num_sending = new HashSet<ChannelConnectionHandler>();
	private Set<ChannelConnectionHandler> _num_waiting = new HashSet<ChannelConnectionHandler>();
	private Set<ChannelConnectionHandler> _num_receiving = new HashSet<ChannelConnectionHandler>();
}
