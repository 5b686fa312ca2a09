package elreren.lookup.connector;

import java.net.InetAddress;

/**
 * Contains information returned from a service after a connector has attempted
 * to connect with the service.
 */
public class ConnectResponse {
    private InetAddress _serviceAddress;
    private int _applicationPort;

    public int getApplicationPort() {
        return _applicationPort;
    }

    public InetAddress getServiceAddress() {
        return _serviceAddress;
    }

    /**
     * The address is the sender of the discovery datagram; the port is the integer the service
     * wrote back to the response socket.
     */
    public ConnectResponse(InetAddress serviceAddress, int applicationPort) {
        _serviceAddress = serviceAddress;
        _applicationPort = applicationPort;
    }

    public String toString() {
        return _serviceAddress + " : " + _applicationPort;
    }
}
