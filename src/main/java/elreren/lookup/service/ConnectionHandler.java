package elreren.lookup.service;

/**
 * Told by a Service when a connector connects, disconnects, or stops
 * answering its pings.
 */
public interface ConnectionHandler {
    public void connected(Connection connection);

    public void disconnected(Connection connection);

    public void lost(Connection connection);
}
