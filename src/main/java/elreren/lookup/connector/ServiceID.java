/*
 * Identifies a discovered service by the datagram's sender address and announced port, so a
 * connector can skip services it already connected to.
 */
package elreren.lookup.connector;

import java.net.InetAddress;

public class ServiceID {
    private InetAddress _address;
    private int _port;

    public boolean equals(Object o) {
        ServiceID serviceId = (ServiceID)o;
        return _address.equals(serviceId._address) && _port == serviceId._port;
    }

    public InetAddress getAddress() {
        return _address;
    }

    public int getPort() {
        return _port;
    }

    public int hashCode() {
        // The hash comes from the same two fields equals compares, so equal IDs always land in the
        // same table bucket.
        return new String(_address.toString() + _port).hashCode();
    }

    public ServiceID(InetAddress address, int port) {
        _address = address;
        _port = port;
    }

    public String toString() {
        return "ServiceID { address=" + _address + ", port=" + _port + " }";
    }
}
