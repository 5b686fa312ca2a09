package com.dalvinia.net.http;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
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
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(_host, _port);
		// The handshake then fails unless the certificate matches _host.
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}
}
