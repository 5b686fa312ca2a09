/*
 * Accepts one command per TCP connection on an ephemeral port, which a Broadcaster advertises to a
 * fixed multicast group. On CONNECT it records the client, replies with the application port over
 * a new connection to the client's stated port, notifies the handler and starts a Pinger.
 * DISCONNECT removes the client and sends the same reply. The constructor starts the accept loop
 * on a daemon thread.
 */
package elreren.lookup.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Advertises the service port by multicast and accepts CONNECT and
 * DISCONNECT commands from clients, answering each with the
 * application port.
 */
public class Service implements Runnable {
	private Thread _thread;
	/**
	 * Keyed and valued by the Connection itself, so lookup depends on Connection's equality.
	 */
	private Hashtable _connections = new Hashtable();
	private InetAddress _serviceAddress = InetAddress.getByName("239.1.2.3");
	/**
	 * Field initializers run in order, so the server socket exists before its port is read; port 0
	 * lets the system pick a free port.
	 */
	private ServerSocket _serviceServer = new ServerSocket(0);
	private int _servicePort = _serviceServer.getLocalPort();
	private int _applicationPort;
	private ConnectionHandler _connectionHandler;
	private Broadcaster _broadcaster;

	public static class TestConnectionHandler implements ConnectionHandler {
		public void connected(Connection connection) {
			System.out.println("\n\nConnected: " + connection + "\n");
		}

		public void disconnected(Connection connection) {
			System.out.println("\n\nDisconnected: " + connection + "\n");
		}

		public void lost(Connection connection) {
			System.out.println("\n\nLost: " + connection + "\n");
		}
	}

	/**
	 * If the reply socket fails, the connection stays recorded but the handler is never told and
	 * no Pinger starts.
	 */
	private void add(Connection connection) throws IOException {
		_connections.put(connection, connection);
		sendConnectResponse(connection);
		_connectionHandler.connected(connection);
		new Pinger(connection, 1000, _connectionHandler);
	}

	public Service(
		int broadcastPort,
		int applicationPort,
		ConnectionHandler handler) throws IOException {
		_broadcaster = new Broadcaster(
			_serviceAddress,
			broadcastPort,
			_servicePort);
		_applicationPort = applicationPort;
		_connectionHandler = handler;
		_thread = new Thread(this);
		// A daemon thread doesn't by itself keep the JVM running after main returns.
		_thread.setDaemon(true);
		_thread.start();
	}

	public static void main(String[] args) {
		try {
			System.out.println("Starting Registry...");
			new Service(5000, 5001, new TestConnectionHandler());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wire format: a UTF command, then a UTF name, a UTF key and an int callback port. The reply
	 * goes to the sender's address on that port, not back over this socket, and other commands are
	 * ignored.
	 */
	private void processCommand(Socket socket) throws IOException {
		InetAddress from = socket.getInetAddress();
		InputStream i = socket.getInputStream();
		DataInputStream d = new DataInputStream(i);
		String command = d.readUTF();
		if(command.equals("CONNECT")) {
			String name = d.readUTF();
			String key = d.readUTF();
			int port = d.readInt();
			add(new Connection(name, key, from, port));
		} else if(command.equals("DISCONNECT")) {
			String name = d.readUTF();
			String key = d.readUTF();
			int port = d.readInt();
			remove(new Connection(name, key, from, port));
		}
	}

	private void remove(Connection connection) throws IOException {
		_connections.remove(connection);
		sendDisconnectResponse(connection);
		_connectionHandler.disconnected(connection);
	}

	public void run() {
		try {
			while(true) {
				Thread thisThread = _thread;
				// Interruption is only noticed between connections, since accept blocks until a
				// client arrives.
				if(Thread.interrupted()) {
					break;
				}
				Socket socket = _serviceServer.accept();
				try {
					processCommand(socket);
				} catch(IOException e) {
					// An IOException while handling one command is printed and the loop goes on;
					// failures from accept or unchecked exceptions leave the loop through the
					// outer catch.
					e.printStackTrace();
				} finally {
					socket.close();
				}
			}
			_serviceServer.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				_serviceServer.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendConnectResponse(Connection connection)
		throws IOException {
		Socket response =
			new Socket(connection.getAddress(), connection.getPort());
		try {
			DataOutputStream applicationPort =
				new DataOutputStream(response.getOutputStream());
			// The reply is a single four-byte big-endian int.
			applicationPort.writeInt(_applicationPort);
			applicationPort.flush();
			applicationPort.close();
		} finally {
			response.close();
		}
	}

	private void sendDisconnectResponse(Connection connection)
		throws IOException {
		Socket response =
			new Socket(connection.getAddress(), connection.getPort());
		try {
			DataOutputStream applicationPort =
				new DataOutputStream(response.getOutputStream());
			// A disconnect gets the same application-port reply as a connect.
			applicationPort.writeInt(_applicationPort);
			applicationPort.flush();
			applicationPort.close();
		} finally {
			response.close();
		}
	}
}
