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

/**
 * A task that hands the sendable transactions of its {@link HttpMonitorImp} instances
 * to a single {@link ListDrivenClient} for execution.
 *
 */
class RequestInitiator
    extends PooledDataCollectionTask<HttpMonitorImp>
    {
    /**
     * This is the single client for every monitor in the pool. HttpMonitorPool also reads its
     * context to decide on a proxy.
     */
    final ListDrivenClient _client;

    /**
     * Constructor.
     * 
     * @param threads
     *  thread group used by the request client
     */
    RequestInitiator(ThreadGroup threads)
	{
	super(Clock.getDefaultClock());
	_client = new ListDrivenClient(threads, true);
	NetworkContext context = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
	context.setPreserveRawContent(false);
	// At most one connection per host, so requests to the same host wait for each other.
	context.setMaxConnectionsPerHost(1);
	// The configured timeout is converted to milliseconds and narrowed to int for the socket.
	context.setSocketTimeout((int)SystemProperties.getInstance().
	    getServerMonitorHttpTimeout().toMilliSeconds());
	_client.setContext(context);
	_client.start();
	}

    /**
     * Adds transactions to the client.
     */
    private void addTransactions()
	{
	// Monitors that return null have nothing to send this pass and are skipped.
	synchronized(getLock())
	    {
	    for(HttpMonitorImp monitor : _monitors)
		{
		HttpTransaction txn = monitor.getSendableTransaction();
		if(null != txn)
		    _client.addTransaction(txn);
		}
	    }
	}

    /**
     * Adds transactions to the {@link ListDrivenClient} for execution.
     */
    @Override
    protected void runTask()
	{
	addTransactions();
	}

    /**
     * Each pass queues the pending transactions before the base loop runs. Once the task stops
     * running, nothing more is queued.
     */
    @Override
    protected void runOperationLoop()
	{
	if(checkRunning())
	    {
	    tryRunTask();
	    super.runOperationLoop();
	    }
	}

    /**
     * Closes the request initiator when the garbage collector finalizes this instance.
     */
    @Override
    protected void finalize()
	throws Throwable
	{
	// If close was never called, this still stops the client when the instance is finalized.
	close();
	super.finalize();
	}

    /**
     * Closes the request initiator.
     */
    @Override
    protected void close()
	throws PerformanceMonitorException
	{
	// The client is stopped under the same lock that addTransactions holds, so no transaction is
	// queued part way through closing.
	synchronized(getLock())
	    {
	    _client.stop();
	    super.close();
	    }
	}

    void addListener(ConnectionListener cl)
	{
	_client.addConnectionListener(cl);
	}

    void removeListener(ConnectionListener cl)
	{
	_client.removeConnectionListener(cl);
	}
    }
