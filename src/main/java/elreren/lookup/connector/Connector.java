package elreren.lookup.connector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Connector {
    /**
     * Keyed by ServiceID, so each service address and port pair is connected at most once per
     * connector; disconnect walks every entry.
     */
    private Hashtable _services = new Hashtable();
    private ServerSocket _responseSocket;
    private Responder _responder;
    private String _label;

    /**
     * Connect to the first service not connected to yet.
     * @param timeout  Passed on to waitForDatagram; it is not applied there.
     * @return Returns the service's response information if successful, null otherwise.
     * @throws java.io.IOException  Throws on any IO errors.
     */
    public ConnectResponse connect(int timeout) throws IOException {
        boolean isConnected = false;
        // One listening socket on an ephemeral port is reused across connects, so every service is
        // given the same response port.
        if( _responseSocket == null ) {
            _responseSocket = new ServerSocket(0);
        }
        do {
            // Port 5000 is fixed here whatever discovery port the service was given; the two must
            // match for announcements to arrive.
            MulticastSocket mcast = new MulticastSocket(5000);
            mcast.joinGroup(InetAddress.getByName("239.1.2.3"));
            DatagramPacket packet = waitForDatagram(mcast, timeout);
            mcast.close();
            InetAddress address = packet.getAddress();
            byte[] buf = packet.getData();
            ByteArrayInputStream bIn = new ByteArrayInputStream(buf);
            // The datagram starts with the service's TCP command port as a big-endian int, as
            // written by Broadcaster.
            int servicePort = new DataInputStream(bIn).readInt();
            ServiceID serviceID = new ServiceID(address, servicePort);
            if( _services.get(serviceID) != null ) {
                // We have already connected to this one, keep looking.
                continue;
            }
            // Recorded before the command is sent, so a failed send still leaves the service in
            // the table for disconnect.
            _services.put(serviceID, serviceID);
            if( _responder != null ) {
                _responder.clearConnectResponse();
            }
            sendConnectCommand(address, servicePort);

            // Must follow sendConnectCommand: the service connects back to the response socket
            // while handling CONNECT, and accept blocks until then. Once a Responder accepts on
            // the socket, it is the one that takes the response.
            int applicationPort = _responder == null ? readConnectResponse() : _responder.readConnectResponse();
            if( _responder == null ) {
                _responder = new Responder(_responseSocket);
            }
            
            return new ConnectResponse(address, applicationPort);

        }while(! isConnected);
        return null;
    }

    /**
     * Disconnect all connections associated to this connector.
     * @throws IOException
     * @throws UnknownHostException
     */
    public void disconnect() throws IOException, UnknownHostException {
        Enumeration enumeration = _services.elements();
        while( enumeration.hasMoreElements() ) {
            ServiceID serviceId = (ServiceID)enumeration.nextElement();
            sendDisconnectCommand(serviceId.getAddress(), serviceId.getPort());
        }
    }

    public Connector(String label) {
        _label = label;
    }
    
    public static void main(String[] args) {
        try {
            System.out.println("Registering entry...");
            ConnectResponse response = new Connector(args[0]).connect(5000);
            System.out.println(response);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the response port from the connect service.
     * @return
     * @throws IOException
     */
    private int readConnectResponse() throws IOException {
        // Blocks until a service connects, then reads one 4-byte int.
        Socket socket = _responseSocket.accept();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int applicationPort = in.readInt();
            in.close();
            return applicationPort;
        } finally {
            socket.close();
        }
    }

    /**
     * Sends a connect command to the connect service.
     * @param address  The address of the connect service.
     * @param port  The port number of the connect service.
     * @throws IOException
     */
    private void sendConnectCommand(InetAddress address, int port) throws IOException {
        Socket socket = new Socket(address, port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF("CONNECT");
        out.writeUTF(_label);
        // The service stores this string only as the connection name; it replies to the TCP peer
        // address instead.
        out.writeUTF(_responseSocket.getInetAddress().getHostName());
        // The service opens its reply connections to this port.
        out.writeInt(_responseSocket.getLocalPort());
        out.flush();
        out.close();
        socket.close();
    }

    /**
     * Sends a disconnect command to the connect service.
     * @param address  The address of the connect service.
     * @param port  The port number of the connect service.
     * @throws IOException 
     */
    private void sendDisconnectCommand(InetAddress address, int port) throws IOException {
        // Writes the same fields as the connect command, so the service builds an equal Connection
        // and can find it in its table.
        Socket socket = new Socket(address, port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF("DISCONNECT");
        out.writeUTF(_label);
        out.writeUTF(_responseSocket.getInetAddress().getHostName());
        out.writeInt(_responseSocket.getLocalPort());
        out.flush();
        out.close();
        socket.close();
    }

    /**
     * Waits for a datagram to arrive, and returns it.
     * @param multicastSocket  The multicast socket to wait for the datagram.
     * @param timeout  Not applied; the call blocks until a packet arrives.
     * @return  The datagram when a packet arrives.
     * @throws IOException
     */
    private DatagramPacket waitForDatagram(MulticastSocket multicastSocket, int timeout) throws IOException {
        // Only the leading 4-byte int of the 128-byte buffer is read.
        byte[] buf = new byte[128];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        multicastSocket.receive(packet);
        return packet;
    }
}
