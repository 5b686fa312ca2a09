package com.dalvinia.net.http.client;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionList;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.trainer.playback.SchedulableIORunner;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;
import com.dalvinia.util.MethodDispatcher;

/**
 * Sends each transaction through a pooled server connection handler driven by one
 * SchedulableIORunner thread. Connection events and client start/stop events are forwarded to
 * registered listeners.
 */
public class ListDrivenClient implements ConnectionListener, TransactionListener
{
	public ListDrivenClient()
	{
		this(null, false);
	}


	/**
	 * Initializes the state of this instance.
	 * @param client_group
	 * 		The thread group of the thread that runs this client.
	 * @param daemon
	 * 		Indicates if the thread that runs this client should be a daemon thread.
	 */
	public ListDrivenClient(ThreadGroup client_group, boolean daemon)
	{
		_client_group = client_group;
		_daemon = daemon;
	}
	
	
	/**
	 * Starts this instance.
	 */
	public void start()
	{
		// When the runner's loop ends, all pooled connections are closed on the runner thread
		// itself.
		_runner = new SchedulableIORunner(_client_group) {

			@Override
			public void run()
			{
				super.run();
				ListDrivenClient.this.closeAllConnections();
			}
			
		};
		_runner.setDaemon(_daemon);

		// A context set before start() is kept; a default one is created only when none was set.
		if (_context == null)
			_context = new NetworkContext(ProxyAddressFactoryFactory.createDefault());

		// The pool reports connection events to this instance, which forwards them to the
		// connection listeners.
		_handlers = new ServerConnectionHandlerPool(_runner, _context, this);

		_runner.start();

		// The flag is set only once the runner is started, so addTransaction() rejects work before
		// that point.
		_running = true;
		_client_listener.started();
	}


	/**
	 * Stops all current activity of this instance.
	 */
	public void stop()
	{
		// The flag is cleared before disposing the runner, so no new transactions are accepted
		// while it shuts down.
		_running = false;
		
		_client_listener.stopped();
		_runner.dispose();
	}


	/**
	 * Requests that all open connections maintained by this instance be closed.
	 */
	public void closeAllConnections()
	{
		_handlers.closeAll();
	}
	
	
	/**
	 * Tests whether the client currently accepts transactions.
	 */
	public boolean isRunning()
	{
		return _running;
	}


	/**
	 * Adds the transaction to the main concurrency loop for processing.
	 * @param txn  The transaction to process.
	 */
	public void addTransaction(HttpTransaction txn)
	{
		// Throws IllegalStateException before start() and after stop().
		if (!isRunning())
			throw new IllegalStateException("Can not add transaction to stopped client");
		

		String host_port = txn.getRequest().getRequestLine().getUrl().getHostPort();

		// When the URL has no host, the Host header is used instead.
		if ( host_port == null )
			host_port = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
		
		// A secure request without an explicit port gets 443, e.g. "host" becomes "host:443".
		// Plain requests are passed on unchanged.
		if ( !host_port.contains(":") && txn.isSecure() ){
			host_port = host_port + ":" + 443;
		}
		
		ServerConnectionHandler handler = _handlers.getHandler(host_port, txn.getRequest().getFullURL(txn.isSecure()), txn.isSecure());

		// Without a handler the transaction is only logged; no listener hears of it.
		if (handler != null)
			handler.sendRequest(txn);
		else
			Debug.log.out("ListDrivenClient.addTransaction() - no handlers available to handle the transaction: " + txn.getRequest().toString());
	}


	/**
	 * Schedules an entity to instruct it to wakeup after the specified delay.
	 * @param from_now
	 * 		The delay in milliseconds after which the entity will be signalled to wake up.
	 */
	public void scheduleWakeupIn(long from_now, ScheduledWakeupTarget entity)
	{
		// The delay is turned into an absolute time, e.g. 500 means the current time plus 500 ms.
		_runner.scheduleWakeup(System.currentTimeMillis() + from_now, entity);
	}
	
	
	/**
	 * Adds each transaction in the list to the main concurrency loop for processing.
	 * @param txns  The list of transactions to execute.
	 */
	public void addTransactions(HttpTransactionList txns)
	{
		int num_txns = txns.size();
		
		for (int i = 0; i < num_txns; i++)
			addTransaction(txns.getTransaction(i));
	}


	/**
	 * The network context that is applied to the connections.
	 */
	public NetworkContext getContext()
	{
		return _context;
	}


	/**
	 * The network context that is applied to the connections.
	 * 
	 * If the value is null when {@link #start()} is called, this instance will create its own
	 * {@link NetworkContext} using the default proxy address factory.  This method only has an
	 * effect on the connections if called prior to {@link #start()}.
	 * @param context
	 * 		The {@link NetworkContext} implementation for this instance.
	 */
	public void setContext(NetworkContext context)
	{
		_context = context;
	}

	
	/**
	 * Registers for transaction events of the new connection and forwards the notification.
	 */
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		// Registering here makes response and failure events return the handler to the pool.
		handler.addTransactionListener( this );
		
		_conn_listener.connectionInitiated( handler );
	}

	
	public void connectionOpened(ChannelConnectionHandler handler)
	{
		_conn_listener.connectionOpened( handler );
	}


	/**
	 * Forwards the notification and returns the handler to the pool.
	 */
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		_conn_listener.connectionClosed( handler, error );

		// Listeners are told of the close before the handler goes back to the pool and this
		// instance stops listening to it.
		finishedWith( (ServerConnectionHandler)handler );
		handler.removeTransactionListener( this );
	}


	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Nothing to do.
	}


	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}


	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Nothing to do.
	}
	
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		
	}


	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Each completed response or failure returns the handler to the pool.
		finishedWith((ServerConnectionHandler) handler);
	}


	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		finishedWith((ServerConnectionHandler) handler);
	}
	
	
	/**
	 * Returns the handler to the pool.
	 */
	private void finishedWith(ServerConnectionHandler handler)
	{
		_handlers.returnHandler(handler);
	}

	
	/**
	 * Adds an listener instance to this object's multi-listener.  Each time this object can call
	 * one of the interfaces declared in {@link HttpClientListener}, the listener object will
	 * have its corresponding {@link HttpClientListener} method called so that it know when
	 * this object has entered one of the defined states.
	 */
	public void addHttpClientListener(HttpClientListener listener)
	{
		_client_listener_manger.addTarget(listener);
	}

	
	public void removeHttpClientListener(HttpClientListener listener)
	{
		_client_listener_manger.removeTarget(listener);
	}

	
	private MethodDispatcher _client_listener_manger = new MethodDispatcher(HttpClientListener.class);
	
	/**
	 * Field initializers run in order, so the dispatcher must be declared above this line. One
	 * call here reaches every added listener.
	 */
	protected HttpClientListener _client_listener = (HttpClientListener)MethodDispatcher.getImplementation(_client_listener_manger);
	
	
	/**
	 * Adds an listener instance to this object's multi-listener.
	 */
	public void addConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manger.addTarget(listener);
	}

	
	public void removeConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manger.removeTarget(listener);
	}

	
	private MethodDispatcher _conn_listener_manger = new MethodDispatcher(ConnectionListener.class);
	
	/**
	 * Depends on the dispatcher above being initialized first.
	 */
	protected ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);
	private boolean _running = false;
	private final boolean _daemon;

	private ServerConnectionHandlerPool _handlers;
	protected SchedulableIORunner _runner;

	private NetworkContext _context = null;

	private final ThreadGroup _client_group;
}
