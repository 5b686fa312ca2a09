package com.dalvinia.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A blocking (stream) connection to an HTTP server.
 */
public class StreamConnection extends HttpClientConnection {

	public StreamConnection(String host, int port) {
		super(host, port);
	}

	/** @return the socket to open to the server. */
	protected Socket createSocket() throws IOException {
		return new Socket(_host, _port);
	}

	@Override
	public void open() throws IOException {
		close();
		_socket = createSocket();
		incrementOpenCount();
		notifyOwner();
	}

	@Override
	public boolean isConnected() {
		Socket socket = _socket;
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void close() {
		Socket socket = _socket;
		if (socket == null)
			return;
		_socket = null;
		try {
			socket.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
		notifyOwner();
	}

	public InputStream getInputStream() throws IOException {
		return _socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return _socket.getOutputStream();
	}

	private Socket _socket;
}
