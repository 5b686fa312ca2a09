package com.dalvinia.monitoring.http;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCollectionRunner;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.threads.PeriodicTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * The internal implementation of the representation of the performance
 * monitor for a HTTP endpoint.
 * 
 * @see PerformanceMonitor
 */
public class HttpMonitorImp extends SystemPerformanceMonitorImp {
	
	/**
	 * Returns the transaction which should be requested.
	 * Sets the state to user requesting for the content of this
	 * transaction if non null.
	 * 
	 * @return The transaction to request next.
	 */
	HttpTransaction getSendableTransaction() {

		// The flag is tested and cleared under the counter lock, so the transaction is handed out
		// once per completion. It is not handed out again until completedEvent sets the flag.
		synchronized(getCounterLock()) {
		
			if(!_rerequest_ready) { return null; }
		
			_rerequest_ready = false;
		}
		
		// Read outside the lock because _transaction is final.
		return _transaction;
	}
	
	HttpMonitorImp(DataCollectionRunner<? extends PeriodicTask> runner, HttpRequest request) {
	
		super(runner);
		
		// Rejected here because the pool later compares monitors by this request.
		if(request == null) { throw new NullPointerException();	}
		
		// Registers with the pool's shared RequestInitiator, and close() removes it. Because all
		// monitors share one client, IoResponder ignores other monitors' transactions by identity.
		getRequester().addListener(_responder);
		_transaction = new HttpTransaction();
		_transaction.setRequest(request);
	}

	/**
	 * The event is held, not fired; completedEvent fires it after the response is processed. A
	 * second event before completion replaces the first.
	 */
	@Override
	protected void submitPerformanceDataEvent(CounterUpdateEvent event) {
		
		/*
		 * Requeue collection of this endpoint
		 * when I am done processing this event.
		 */
		_pending_event = event;
	}

	/**
	 * Marks the transaction as ready to be requested again
	 * and fires the pending event, if any.
	 * 
	 * This method takes the counter lock itself.
	 */
	void completedEvent() {
		
		CounterUpdateEvent event;
		
		synchronized(getCounterLock()) {
		
			_rerequest_ready = true;
			// Taken and cleared in the same locked step as the flag reset, so a pending event
			// fires at most once.
			event = _pending_event;
		
			/*
			 * Processing of the event is complete
			 */
			if(event != null) { _pending_event = null; }
		}
		
		// Fired after the lock is released, so the event runs without the counter lock held.
		if(event != null) { event.fire(); }
	}
	
	/**
	 * Loads the internal request's content into the
	 * end point's properties.
	 * 
	 * The counter lock is held while the properties are loaded
	 * and collected.
	 * 
	 * @param content The bytes of the properties.
	 */
	@SuppressWarnings("boxing")
	void collectDataFromContent(ByteArrayBuffer content) throws IOException {
		
		synchronized(getCounterLock()) {
		
			try {
				_properties.load(ByteArrayBufferBlock.getInputStream(content));
				
				// Counters read _properties while this runs, so collection has to happen inside
				// the same lock as the load.
				collectDataIntoBuffer();
			}
			finally {
				// Cleared even when loading fails, so no counter can see values left over from an
				// earlier response. Outside collection every lookup returns null.
				_properties.clear();
			}
		}
	}
	
	/*
	 * Whether the transaction may be handed out
	 * for another request.
	 */
	private boolean _rerequest_ready = true;
	
	/**
	 * The transaction associated with this imp.
	 */
	final HttpTransaction _transaction;
	
	/**
	 * Contains the properties of the endpoint resolved in
	 * the last request.  properties are only valid while
	 * an event is collecting.
	 */
	final Properties _properties = new Properties();
	
	/**
	 * The event which needs to complete the loading of
	 * the counter data into its expected location.
	 * 
	 * This field is protected by the counter lock.
	 */
	private CounterUpdateEvent _pending_event = null;
	
	/**
	 * The class understands the connection events which 
	 * come from the request initiation task.
	 */
	class IoResponder implements ConnectionListener, TransactionListener {

		/*
		 * Connection Events
		 */
		
		@Override
		public void connectionInitiated(ChannelConnectionHandler connection) { }

		@Override
		public void connectionClosed(ChannelConnectionHandler connection, com.aldelix.util.Error reason) {
			
			// Pairs with connectionOpened, so a closed connection keeps no reference to this
			// responder.
			connection.removeTransactionListener(this);
		}
		
		/*
		 * Connection Events -> Used
		 */
		
		@Override
		public void connectionOpened(ChannelConnectionHandler connection) {

			connection.addTransactionListener(this);
		}

		/*
		 * Transaction Events
		 */
		
		@Override
		public void requestStarted(HttpTransaction txn,	ChannelConnectionHandler handler) { }

		@Override
		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) { }

		@Override
		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) { }

		/*
		 * Transaction Events -> Used
		 */
		
		@Override
		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			
			// Every monitor in the pool sees every transaction; only this monitor's own
			// transaction is handled.
			if(txn != _transaction) { return; }
			
			// Data is collected before completedEvent, so the pending event fires with this
			// response's values.
			processResponse(handler);
			
			completedEvent();
		}

		@Override
		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error format) {

			if(txn != _transaction) { return; }
			
			processFailure(format);
			
			// Failures also call completedEvent, so the transaction is requested again on the next
			// run.
			completedEvent();
		}

		/*
		 * No Implementation
		 */
		@Override
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection) { }

		/*
		 * Helper Methods
		 */
		
		private void processResponse(ChannelConnectionHandler handler) {
			
			// The cast relies on the client delivering a ServerConnectionHandler.
			HttpResponse response = ((ServerConnectionHandler) handler).peekResponse();

			int status_code = response.getStatusLine().getStatusCode();
		
			// Only status 200 is accepted; other success codes such as 204 are reported as
			// failures.
			if(status_code != HttpURLConnection.HTTP_OK) {
				
				fail(TextFactory.getText("HttpMonitor.error_status_code", new Object[] { Integer.valueOf(status_code) }));
			}
			else {

				ByteArrayBuffer body = response.getContent();

				// An empty body is reported as a failure instead of a collection with every
				// counter missing.
				if((body == null) || (body.getDataLength() == 0)) {

					fail(TextFactory.getText("HttpMonitor.error_no_content"));
				}
				else {
		
					try { collectDataFromContent(body); }
					catch(IOException ioe) {
						
						Debug.log.out("HttpServerMonitor.responseCompleted() - unable to load props from the response", ioe);
				
						fail(new PerformanceMonitorException(ioe));
					}
				}
			}
		}
		
		private void processFailure(com.aldelix.util.Error failure) {

			if(failure != null) {
				
				/*
				 * Find message
				 */
				String msg = failure.getLongDescription();

				// Falls back to the short description when there is no long one.
				if(msg == null) { msg = failure.getDescription(); }

				fail(new PerformanceMonitorException(msg, failure.getException()));
			}
			else {
				fail(TextFactory.getText("HttpMonitor.txn_failed"));
			}
		}
		
		private void fail(String message) {
			
			fail(new PerformanceMonitorException(message));
		}
		
		private void fail(PerformanceMonitorException throwable) {
						
			submitCounterFailureEvent(throwable);
		}
	}
	
	private final IoResponder _responder = new IoResponder();
	
	private RequestInitiator getRequester() {
		
		// This cast holds because the pool always builds its collector with a RequestInitiator.
		return (RequestInitiator) _data_collector.getTask();
	}

	@Override
	protected void close() throws PerformanceMonitorException {

		/*
		 * No more requests
		 */
		getRequester().removeListener(_responder);
		
		// The listener is removed before the base close, so no response is processed for a closed
		// monitor.
		super.close();
	}
}
