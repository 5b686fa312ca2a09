package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.collections.ObservableList;

/**
 * A collection of HTTP connections.
 * 
 * <p>This is a convenience class which can be used to relocate and maintain connections
 * that are not in use.  The host and port to which the connection is associated is
 * contained by each HttpConnection, rather than the list keeping track of it separately.</p>
 * 
 * <p>The connection list maintains an ObservableList; any classes of interest can be
 * added as a listener to this any notifications may be shared.</p>
 *
 */
public class HttpConnectionList {

	/**
	 * Listeners of this observable list are notified of adds, sets and clears.
	 */
	private ObservableList _connections = new ObservableList(new ArrayList());
	private boolean _reuse_connections = true;	
	
	/**
	 * Connections created by this list as secure connections.
	 */
	private Map _ssl_connections = new WeakHashMap();
	
	private HttpConnectionFactory _factory = DefaultConnectionFactory.getDefaultFactory();
	
	/**
	 * Searches the collection of owned connections for a suitable one matching the requested hostname and port.
	 * 
	 * <p>If there was no matching connection in the list then a new connection is created.  It respects the SSL 
	 * flag to immediately build either an HTTP or HTTPS connection as appropriate.</p>
	 * 
	 * @param host The hostname to which the connection should be connected.
	 * @param port The port number to which the connection should be connected.
	 * @param SSL true if it should be a secure connection, false if it shouldn't.
	 * @param context to configure the SSL engine
	 * @return A connectionr for the specified host and port; either already existing or newly created.  The connection may or may not have already 
	 * been connected; the response from IsConnected will reveal the connection state.
	 */
	public HttpConnection getConnection(String host, int port, boolean SSL, NetworkContext context) 
	{
		HttpConnection connection;
		
		for (int i = 0; i < _connections.size(); i++) 
		{
			connection = (HttpConnection) _connections.get(i);
			// With reuse on, any host/port match is returned, even a closed one. With reuse off,
			// only a connected match is returned. A secure request only matches a secure connection.
			if (connection.matches(host, port) && (_reuse_connections || connection.isConnected())
					&& (!SSL || _ssl_connections.containsKey(connection)) ) 
			{
				return connection;	
			}
		}
		
		// If we don't already own a connection to the specified host and port, create a new one.
		if (SSL) {
			connection = _factory.createSslConnection(host, port, context);
			_ssl_connections.put(connection, Boolean.TRUE);
		} else
			connection = _factory.createConnection(host, port, context);
		
		// The owner is set so the connection can report its state changes back through
		// connectionStateChange.
		connection.setOwner(this);
		
		// Newest first, so the lookup above finds the most recent matching connection before older
		// ones.
		_connections.add(0, connection); // putting on top so the latest connection is found first
	
		return connection;
	}
	
	/**
	 * @param index A list index number from which to return a connection from the list
	 * 
	 * @return The connection at position 'index', or null if there is none
	 */
	public HttpConnection getConnection(int index) {
		if (index < 0 || index >= _connections.size()) {
			return null;
		}
		return (HttpConnection) _connections.get(index);
	}
	
	/**
	 * Adds a connection to the connection list, and notifies any listeners via the observable list.
	 * 
	 * @param connection The connection to be added.
	 */
	public void add(HttpConnection connection) {
		connection.setOwner(this);
		_connections.add(0, connection); // putting on top so the latest connection is found first
	}
	
	/**
	 * @return The number of connections held in the list.
	 */
	public int size() {
		return _connections.size();
	}
	
	/**
	 * An accessor method to get at the observable list used to store HTTP connections.
	 * 
	 * @return The ObservableList which stores the connections.
	 */
	public ObservableList getObservableList() {
		return _connections;
	}
	
	/** 
	 * Closes all connections contained in the list.
	 */
	public void closeAll() {
		for (int i = 0; i < _connections.size(); i++) {
				HttpConnection connection = (HttpConnection) _connections.get(i);
				// Connections that are not connected are left untouched.
				if (connection.isConnected()) {
					connection.close();
				}
		}
	}
	
	/**
	 * Provides a way for the connection to trigger a state change so all users of this connectionlist get notified.
	 * 
	 * <p>This actually just calls _connections.set() whose only action is to notify the listeners, but of course,
	 * nobody knows what the listeners do so it's as good as anything to expect that some state changed so notifications
	 * should happen.</p>
	 * 
	 * @param connection The connection to be notified.
	 */
	public void connectionStateChange(HttpConnection connection) {
		// indexOf finds the connection by equals().
		int index = _connections.indexOf(connection);
		if (index == -1) // we can't find our connection
			return;
		// The same element is set back only so that listeners receive a change event.
		_connections.set(index, connection);
	}

	/**
	 * reuse the connection or not
	 * @param reuse_connections
	 */
	public void setReuse(boolean reuse_connections) {
		this._reuse_connections = reuse_connections;
	}

	/**
	 * set a custom connection factory
	 * @param _factory
	 */
	public void setConnectionFactory(HttpConnectionFactory _factory) {
		this._factory = _factory;
	}

	/**
	 * retrieve a custom connection factory
	 */
	public HttpConnectionFactory getConnectionFactory() {
		return _factory;
	}

	/**
	 * clean up by removing all connections. this should only be done when
	 * you are really sure that no other thread is using the connection list
	 * at the moment when you call this method.
	 */
	public void clear() 
	{
		// Connections are removed without being closed; call closeAll first if they must be
		// closed.
		getObservableList().clear();
	}

	
}
