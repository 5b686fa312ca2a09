/*
 * Wraps a socket that already exists as an HttpConnection. The constructor takes both streams and
 * increments the open count. close then shuts the streams and the socket, clears the fields and
 * notifies the owner. After close, isConnected is false and both stream getters return null.
 * toString caches the remote host and port on its first call, so a call made before close still
 * prints host:port after it.
 */
package com.dalvinia.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ServerStreamConnection extends HttpConnection
{
	/**
	 * The streams are fetched at once, so a socket that is closed or not connected throws
	 * IOException here, before the open count is incremented.
	 */
	public ServerStreamConnection(Socket socket)
	throws IOException
	{
		_connection = socket;
		_instream = _connection.getInputStream();
		_outstream = _connection.getOutputStream();
		incrementOpenCount();
	}

	@Override
	public boolean isConnected() {
		// Connected means only that close has not yet run; the socket's own state is not checked.
		if(null == _connection) {
			return false;
		}
		return true;
	}

	@Override
	public void close()
	{
		// A second close returns here, so the owner is notified only once.
		if(null == _connection) {
			return;
		}
		
		try {
			if(_instream != null) {
				_instream.close();
			}
			if(_outstream != null) {
				_outstream.close();
			}
			if(_connection != null) {
				_connection.close();
			}
		}
		catch(IOException e) {
			// ignore
		}
		finally {
			// The finally block clears the fields and notifies the owner even when a close throws.
			_instream = null;
			_outstream = null;
			_connection = null;

			notifyOwner();
		}

	}
	
	@Override
	public boolean matches(String host, int port) {
		// The host name comes from InetSocketAddress.getHostName, which may do a reverse lookup.
		// It must equal host exactly before the port is compared.
		SocketAddress remote_address = _connection.getRemoteSocketAddress();
		if(remote_address instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress)remote_address;
			if(address.getHostName().equals(host)) {
				return address.getPort() == port;
			}
		}
		
		return false;
	}

	/**
	 * Gets the raw output stream wrapped by the Http Connection Object.
	 *
	 * @return The underlying I/O stream connection with target node.
	 */
	public OutputStream getOutputStream()
	throws IOException
	{
		if(null == _connection) {
			return null;
		}
		
		// Fetches the stream again if it is missing.
		if(null == _outstream) {
			_outstream = _connection.getOutputStream();
		}
		return _outstream;
	}

	/**
	 * Gets the raw input stream wrapped by the Http Connection Object.
	 *
	 * @return The underlying I/O stream connection with target node.
	 */
	public InputStream getInputStream()
	throws IOException
	{
		if(null == _connection) {
			return null;
		}
		
		if(null == _instream) {
			_instream = _connection.getInputStream();
		}
		return _instream;
	}

    public String toString() {
    	// Caches the remote host and port the first time this runs while the socket is still open.
    	if(null==_host && null!=_connection) {
    		SocketAddress remote_address = _connection.getRemoteSocketAddress();
    		if(remote_address instanceof InetSocketAddress) {
    			InetSocketAddress address = (InetSocketAddress)remote_address;
    			_host = address.getHostName();
    			_port = address.getPort();
    		}
    	}
    	
    	if(null!=_host) {
    		return _host + ':' + _port;
    	}
    	else {
    		return "<closed>";
    	}
    }

	private String _host = null;
	/**
	 * -1 until toString caches the remote port.
	 */
	private int _port = -1;
	private Socket _connection = null;
	private InputStream _instream = null;
	private OutputStream _outstream = null;
}
