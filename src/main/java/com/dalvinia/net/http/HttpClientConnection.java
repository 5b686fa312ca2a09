package com.dalvinia.net.http;

import java.io.IOException;

/**
 * Abstract class defining an HTTP connection to a server over a network.  This class contains
 * facilities to open a new connection as well as maintain a copy of its server's information.
 */
public abstract class HttpClientConnection extends HttpConnection {
	
	/**
	 * Host and port are fixed here and are what matches() and toString() use.
	 */
	public HttpClientConnection(String host, int port) {
		_host = host;
		_port = port;
	}

	/**
	 * Open a connections to the server specified by this object.
	 * 
	 * <p>The actual code for the connection, as well as its type, is dependent on the instance
	 * of connection created.</p>
	 * 
	 * @throws IOException if some error occurs during the connection process.
	 */
	public abstract void open() throws IOException; 

	/**
	 * Check to see if the host and ports specified match this connection.
	 * 
	 * @param host The hostname to be checked against.
	 * @param port The port to be checked against.
	 * 
	 * @return true if they match, false if they do not.
	 * 
	 */
	public boolean matches(String host, int port) {
		// Hostname equivalence
		if (!_host.equals(host))
			return false;
		
		// Port number equivalence
		if (_port != port)
			return false;
		
		// Matching is by exact, case-sensitive host text and port only.
		return true;
	}
	
	/**
	 * @return The default textual representation of this connection, hostname:port.
	 */
	@Override
	public String toString() 
	{
		return _host + ":" + _port;
	}

	protected String _host;
	protected int _port;
}
