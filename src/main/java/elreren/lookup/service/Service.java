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
 * The message service class that will service connectors. This service will 
 * continually broadcast its address and port to any potential connectors.
 * Once connected the service will send the connectors the port of the 
 * application via a connect response. When a connector disconnects the 
 * service will send the connector a disconnect response.
 */
public class Service implements Runnable {
    private Thread _thread;
    /**
     * Keyed by Connection, so repeated commands with equal fields map to one entry.
     */
    private Hashtable _connections = new Hashtable();
    private InetAddress _serviceAddress;
    private ServerSocket _serviceServer;
    private int _servicePort;
    private int _applicationPort;
    private ConnectionHandler _connectionHandler;
    private Broadcaster _broadcaster;

    /**
     * Adds a connection to the service and sends a response to the connector's
     * response port so it knows the application's port.
     * @param connection  The connection information to add.
     * @throws IOException
     */
    private void add(Connection connection) throws IOException {
        // A non-null return from put means the connection was already present. A repeat CONNECT
        // still gets a response and a connected callback, but no second Pinger.
        boolean isNew = _connections.put(connection, connection) == null;
        // If the response cannot be sent, the exception propagates and connected is not called,
        // but the entry stays in the table.
        sendConnectResponse(connection);
        _connectionHandler.connected(connection);
        if( isNew ) {
            new Pinger(connection, 1000, _connectionHandler);
        }
    }

    public Service(int discoveryPort, int applicationPort, ConnectionHandler connectionHandler) throws IOException {
        _serviceAddress = InetAddress.getByName("239.1.2.3");
        // Ephemeral port, made known through the Broadcaster, so connectors need no fixed command
        // port.
        _serviceServer = new ServerSocket(0);
        _servicePort = _serviceServer.getLocalPort();
        // The Broadcaster starts before the fields below are set. Commands are only read once
        // _thread starts, and by then those fields are assigned.
        _broadcaster = new Broadcaster(_serviceAddress, discoveryPort, _servicePort);
        _applicationPort = applicationPort;
        _connectionHandler = connectionHandler;
        _thread = new Thread(this);
        _thread.setDaemon(true);
        _thread.start();
    }
    
    public static void main(String[] args) {
        try {
            System.out.println("Starting Registry...");
            new Service(5000, 5001, new TestConnectionHandler())._thread.join();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Processes connect and disconnect commands from connecting clients.
     * @param socket The socket to read the command from.
     * @throws java.io.IOException Throws any IO error.
     */
    private void processCommand(Socket socket) throws IOException {
        // Replies go to the TCP peer address, not to the name string the connector sends.
        InetAddress inetAddress = socket.getInetAddress();
        InputStream in = socket.getInputStream();
        DataInputStream dataIn = new DataInputStream(in);
        String command = dataIn.readUTF();
        String label;
        String name;
        int clientPort;
        // Unknown commands are ignored; run closes the socket.
        if( command.equals("CONNECT") ) {
            label = dataIn.readUTF();
            name = dataIn.readUTF();
            clientPort = dataIn.readInt();
            // Ports outside 1 to 65535, such as 0 or 70000, are dropped without a reply.
            if( !isValidPort(clientPort) ) return;
            add(new Connection(label, name, inetAddress, clientPort));
        }else if( command.equals("DISCONNECT") ) {
            label = dataIn.readUTF();
            name = dataIn.readUTF();
            clientPort = dataIn.readInt();
            if( !isValidPort(clientPort) ) return;
            // Built from the same fields as on connect, so it equals the stored entry. If there is
            // no such entry, the response and callback still happen.
            remove(new Connection(label, name, inetAddress, clientPort));
        }
    }

    private static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    /**
     * Removes a connection from the service.
     * @param connection  The connection to remove.
     * @throws IOException
     */
    private void remove(Connection connection) throws IOException {
        _connections.remove(connection);
        sendDisconnectResponse(connection);
        _connectionHandler.disconnected(connection);
    }

    public void run() {
        try {
            while( true ) {
                boolean isInterrupted = Thread.interrupted();
                if( isInterrupted ) break;

                // Blocks until a connector connects; an interrupt is only noticed between
                // commands.
                Socket socket = _serviceServer.accept();
                // Commands are handled one at a time on this thread, so a slow reply delays the
                // next accept. A failing command is logged and the loop goes on.
                try {
                    processCommand(socket);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }finally {
                    socket.close();
                }
            }
            _serviceServer.close();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a connection response to the recipient letting them know the port
     * of the running application.
     * @param connection  The connection information of the recipient.
     * @throws java.io.IOException Throws on any IO error.
     */
    private void sendConnectResponse(Connection connection) throws IOException {
        // Connects back to the connector's response port.
        Socket responseSocket = new Socket(connection.getAddress(), connection.getPort());
        try {
            DataOutputStream out = new DataOutputStream(responseSocket.getOutputStream());
            out.writeInt(_applicationPort);
            out.flush();
            out.close();
        }finally {
            responseSocket.close();
        }
    }

    /**
     * Sends a disconnection response to the recipient letting them know the port
     * of the running application.
     * @param connection  The connection information of the recipient.
     * @throws java.io.IOException Throws on any IO error.
     */
    private void sendDisconnectResponse(Connection connection) throws IOException {
        Socket responseSocket = new Socket(connection.getAddress(), connection.getPort());
        try {
            DataOutputStream out = new DataOutputStream(responseSocket.getOutputStream());
            out.writeInt(_applicationPort);
            out.flush();
            out.close();
        }finally {
            responseSocket.close();
        }
    }

    /**
     * Prints connection events to standard output.
     */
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
}
