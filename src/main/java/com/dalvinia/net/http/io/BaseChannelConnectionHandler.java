package com.dalvinia.net.http.io;

import com.dalvinia.util.MethodDispatcher;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base class defining common functionality for connections handled via NIO channels.
 */
public abstract class BaseChannelConnectionHandler implements ChannelConnectionHandler
{
	/**
	 * Only subclasses construct handlers.
	 */
	protected BaseChannelConnectionHandler()
	{
	}

    @Override
    public void addConnectionListener(ConnectionListener listener)
    {
        // Listeners added here receive the calls made through _conn_listener, which is the
        // dispatcher's implementation of the interface.
        _conn_listener_manger.addTarget(listener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.removeTarget(listener);
    }

    @Override
    public void addTransactionListener(TransactionListener listener)
    {
        // Listeners added here receive the calls made through _txn_listener.
        _txn_listener_manger.addTarget(listener);
    }

    @Override
    public void removeTransactionListener(TransactionListener listener)
    {
        _txn_listener_manger.removeTarget(listener);
    }

	@Override
	public ChannelConnection getConnection()
	{
		return _connection;
	}

	@Override
	public void setConnection(ChannelConnection connection)
	{
	    _connection = connection;
	}

    public Object getId()
    {
        return _id;
    }

    public void setId(Object id)
    {
        _id = id;
    }

    @Override
    public int handlerID()
    {
        // This comes from a process-wide atomic counter, so it starts at 1 and no two handlers
        // share it.
        return _handler_id;
    }

	/** Connection listener method dispatcher. */
	protected MethodDispatcher _conn_listener_manger = new MethodDispatcher(ConnectionListener.class);

	/** Connection listener.  */
	protected ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);

	/** Transaction listener method dispatcher. */
	protected MethodDispatcher _txn_listener_manger = new MethodDispatcher(TransactionListener.class);

	/** Transaction listener.  */
    protected TransactionListener _txn_listener = (TransactionListener)MethodDispatcher.getImplementation(_txn_listener_manger);

	/** The connection this handler is associated to. */
	protected ChannelConnection _connection;

	/**
	 * This is set by callers and is separate from handlerID().
	 */
	private Object _id;

	/** The id will not conflict with other connection handlers. */
	private final int _handler_id = CONNECTION_NUM.incrementAndGet();

	/**
	 * The connection count is used to ensure that each connection handlers can
	 * be uniquely identified.
	 */
	private static final AtomicInteger CONNECTION_NUM = new AtomicInteger();
}
