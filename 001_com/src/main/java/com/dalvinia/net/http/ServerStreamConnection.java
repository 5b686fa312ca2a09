package com.dalvinia.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * ServerStreamConnection
 */
public class ServerStreamConnection extends HttpConnection {
	/**
	 * Wraps an accepted socket and opens its streams.
	 */
	public ServerStreamConnection(Socket socket) throws IOException {
		// Both streams are fetched up front. If either call throws, incrementOpenCount is never
		// reached.
		_connection = socket;
		_instream = _connection.getInputStream();
		_outstream = _connection.getOutputStream();
		incrementOpenCount();
	}

	/**
	 * Check if connected.
	 */
	@Override
	public boolean isConnected() {
		// Reports only whether close() has run, not the state of the peer.
		if (_connection == null) {
			return false;
		}
		return true;
	}

	/**
	 * Close
	 */
	@Override
	public void close() {
		// A second call returns early, so each open connection notifies its owner at most once.
		if (_connection == null) {
			return;
		}

		try {
			if (_instream != null) {
				_instream.close();
			}
			if (_outstream != null) {
				_outstream.close();
			}
			if (_connection != null) {
				_connection.close();
			}
		} catch (IOException e) {
			// We're closing, so no need to log anything here
		} finally {
			// Fields are cleared and the owner is notified even when closing a stream or the
			// socket throws.
			_instream = null;
			_outstream = null;
			_connection = null;
			notifyOwner();
		}
	}

	/**
	 * Checks whether the remote end of this connection is the given host and port.
	 * @param host
	 * @param port
	 * @return true if the remote host name and port match
	 */
	@Override
	public boolean matches(String host, int port) {
		// Must not be called after close(), since _connection is then null. It compares the
		// resolved host name, so getHostName may perform a reverse lookup.
		SocketAddress remote_address = _connection.getRemoteSocketAddress();
		if (remote_address instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) remote_address;
			if (address.getHostName().equals(host) && address.getPort() == port) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get stream
	 */
	public OutputStream getOutputStream() throws IOException {
		// Returns null after close().
		if (_connection == null) {
			return null;
		}
		if (_outstream == null) {
			_outstream = _connection.getOutputStream();
		}
		return _outstream;
	}

	/**
	 * Get Stream
	 */
	public InputStream getInputStream() throws IOException {
		if (_connection == null) {
			return null;
		}
		if (_instream == null) {
			_instream = _connection.getInputStream();
		}
		return _instream;
	}

	/**
	 * To string
	 */
	@Override
	public String toString() {
		// Host and port are captured on the first call while open and then kept. After close this
		// still prints the last peer, and "<closed>" appears only if no peer was ever captured.
		if ((_host == null) && (_connection != null)) {
			SocketAddress remote_address = _connection.getRemoteSocketAddress();
			if (remote_address instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) remote_address;
				_host = address.getHostName();
				_port = address.getPort();
			}
		}
		if (_host != null) {
			return(_host + ":" + _port);
		} else {
			return("<closed>");
		}
	}

	/**
	 * data members
	 */
	private String _host = null;
	private int _port = -1;
	private Socket _connection = null;
	private InputStream _instream = null;
	private OutputStream _outstream = null;
}
