/*
 * Periodically hands each pooled HTTP monitor's transaction to one shared ListDrivenClient, which
 * is configured and started in the constructor. Results do not come back through this class: each
 * monitor registers its own connection listener through addListener and handles its responses
 * there. Closing stops the client under the same lock that addTransactions holds.
 */
package com.dalvinia.monitoring.http;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledDataCollectionTask;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.ListDrivenClient;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.util.Clock;

class RequestInitiator extends PooledDataCollectionTask<HttpMonitorImp> {
	
	final ListDrivenClient _client;

	RequestInitiator(ThreadGroup threads) {
		
		super(Clock.getDefaultClock());
		_client = new ListDrivenClient(threads, true);
		
		NetworkContext context = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
		context.setPreserveRawContent(false);
		context.setMaxConnectionsPerHost(1);
		// The configured monitor timeout is converted to milliseconds and narrowed to int for the
		// socket timeout.
		context.setSocketTimeout((int)SystemProperties.getInstance().getServerMonitorHttpTimeout().toMilliSeconds());

	        _client.setContext(context);
	        
		_client.start();
	}

	private void addTransactions() {
		
		synchronized (getLock()) {
			
			for(HttpMonitorImp monitor: _monitors) {
				
				// Null means this monitor's previous request has not completed yet, so each
				// monitor has at most one request queued.
				HttpTransaction txn = monitor.getSendableTransaction();
				
				if(txn != null) { _client.addTransaction(txn); }
			}
		}
	}
	
	@Override
	protected void runTask() {
		
		addTransactions();
	}
	
	@Override
	protected void runOperationLoop() {

		// When checkRunning allows it, one round of requests goes out immediately, before the
		// inherited loop takes over.
		if(checkRunning()) { tryRunTask(); super.runOperationLoop(); }
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		close();
		
		super.finalize();
	}	

	@Override
	protected void close() throws PerformanceMonitorException {
		
		synchronized(getLock()) {
			// Holding the lock here keeps addTransactions from queueing onto a client that is
			// being stopped.
			_client.stop();
			super.close();
		}
	}

	void addListener(ConnectionListener cl) {
		
		_client.addConnectionListener(cl);
	}
	
	void removeListener(ConnectionListener cl) {
		
		_client.removeConnectionListener(cl);
	}
}
