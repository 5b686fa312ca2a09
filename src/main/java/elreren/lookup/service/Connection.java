/*
 * Describes one connector registration: the label and name it sent, the address it connected from,
 * and its response port. Equality compares all four fields, and the hash comes from the text form
 * built at construction, so equal connections hash alike and can act as table keys.
 */
package elreren.lookup.service;

import java.net.InetAddress;

public class Connection {
    private String _label;
    private String _name;
    private InetAddress _address;
    private int _port;
    private String _id;

    public boolean equals(Object o) {
        Connection connection = (Connection)o;
        return _label.equals(connection._label) && _name.equals(connection._name) &&
                _address.equals(connection._address) && _port == connection._port;
    }

    public InetAddress getAddress() {
        return _address;
    }

    public String getLabel() {
        return _label;
    }

    public String getName() {
        return _name;
    }

    public int getPort() {
        return _port;
    }

    public int hashCode() {
        return _id.hashCode();
    }

    public Connection(String label, String name, InetAddress address, int port) {
        _label = label;
        _name = name;
        _address = address;
        _port = port;
        // Computed once; no field changes afterwards, so the hash stays consistent with equals.
        _id = toString();
    }

    public String toString() {
        return _label + ":" + _name + ":" + _address.getHostAddress() + ":" + _port;
    }
}
