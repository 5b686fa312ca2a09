package com.dalvinia.net.http;

import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.net.Socket;

/**
 * A blocking (stream) SSL connection to an HTTPS server.
 */
public class SslStreamConnection extends StreamConnection {

	public SslStreamConnection(String host, int port) {
		super(host, port);
	}

	@Override
	protected Socket createSocket() throws IOException {
		return SSLSocketFactory.getDefault().createSocket(_host, _port);
	}
}
