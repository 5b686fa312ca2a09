package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SocketChannel;

/**
 * A connection based on a non-blocking socket channel.
 * <p>
 * Class provides placeholder for I/O socket, host and the server address known
 * at connect time.
 */
public class ChannelConnection extends HttpConnection
{
    /** The channel that will read data and write data. */
    private SocketChannel _channel;

    /** The remote address we are connected to. */
    private InetAddress _remote_address;

    /** The host this one is connected to. */
    private String _host;

    /** The port we are connected to. */
    private int _port;

    /**
     * Creates a connection with a new, unconnected, non-blocking channel.
     */
    public ChannelConnection()
    {
        // Without a channel the object is unusable, so an open failure is rethrown unchecked.
        try
        {
            _channel = SocketChannel.open();
            // In non-blocking mode, connect() can return before the connection is complete.
            _channel.configureBlocking(false);
        }
        catch (IOException e)
        {
            Debug.log.out("ChannelConnection.ChannelConnection() - Unable to create the channel.", e);

            // At this point we can't do anything with the ChannelConnection.
            throw new RuntimeException("ChannelConnection.ChannelConnection() - Unable to create the channel.", e);
        }
    }

    /**
     * Constructor.
     */
    public ChannelConnection(SocketChannel channel, String host, int port)
    {
        try
        {
            // On any failure _channel is still null, so close() only notifies the owner and the
            // open count is not raised.
            channel.configureBlocking(false);
        }
        catch (ClosedChannelException e)
        {
            Debug.log.out("ChannelConnection() - Why would we be working with a closed channel here?", e);

            close();
            return;
        }
        catch (IllegalBlockingModeException e)
        {
            Debug.log.out("ChannelConnection() - Why are we configuring the wrong blocking mode here?", e);

            close();
            return;
        }
        catch (IOException e)
        {
            Debug.log.out("ChannelConnection() - What other possible exceptions can be thrown here?", e);
            try { channel.close(); } catch (IOException ignored) { }

            close();
            return;
        }

        // Set the attributes of this connection.
        _channel = channel;
        // Host and port are stored only after the channel has been accepted.
        _host = host;
        _port = port;

        // Record that we just opened a channel.
        incrementOpenCount();
    }

    /*
     * Creates a connection for an already connected channel.
     * @param channel
     *            The channel corresponding to this connection.
    */
    public ChannelConnection(SocketChannel channel)
    {
        try
        {
            channel.configureBlocking(false);
        }
        catch (ClosedChannelException e)
        {
            Debug.log.out("ChannelConnection() - Why would we be working with a closed channel here?", e);

            close();
            return;
        }
        catch (IllegalBlockingModeException e)
        {
            Debug.log.out("ChannelConnection() - Why are we configuring the wrong blocking mode here?", e);

            close();
            return;
        }
        catch (IOException e)
        {
            Debug.log.out("ChannelConnection() - What other possible exceptions can be thrown here?", e);
            try { channel.close(); } catch (IOException ignored) { }

            close();
            return;
        }

        // Set the attributes of this connection.
        _channel = channel;
        // This constructor leaves _host null, so matches() fails for it and toString() shows the
        // address.
        _remote_address = _channel.socket().getInetAddress();
        _port = _channel.socket().getPort();

        // Record that we just opened a channel.
        incrementOpenCount();
    }

    /**
     * Accessor for a host name, which is used to manage certain protocol
     * headers and content.
     *
     * @return The host name.
     */
    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public InetAddress getRemoteAddress()
    {
        try
        {
            // The address is cached once found. A failed lookup, or an unconnected socket that
            // reports null, leaves it null and the lookup is tried again on the next call.
            if (_remote_address == null)
            {
                if (_channel == null || _channel.socket() == null)
                {
                    // No connected socket, so use our variables to look it up.
                    _remote_address = InetAddress.getByName(_host);
                }
                else
                {
                    _remote_address = _channel.socket().getInetAddress();
                }
            }
        }
        catch (UnknownHostException e)
        {
            Debug.log.out("ChannelConnection.getRemoteAddress()", e);
            // We will just return null here.
        }
        return _remote_address;
    }

    /**
     * Connects to a remote host.
     *
     * @param host
     *            The host the connection targets.
     * @param port
     *            The port being targetted.
     *
     * @return True if the connection was established immediately, false otherwise.
     *
     * @throws IOException
     *             Upon error opening the connection.
     */
    public boolean connect(String host, int port) throws IOException
    {
        // Host and port are set before connecting, so matches() and toString() work while the
        // connect is pending.
        _host = host;
        _port = port;

        // Record that we just opened a channel.
        incrementOpenCount();

        // The open count and owner notice happen even if connect() then throws.
        notifyOwner();

        // A false result means the connect is pending and must be finished through the channel.
        return _channel.connect(new InetSocketAddress(host, port));
    }

    /**
     * Retrieves the channel.
     */
    public SocketChannel getChannel()
    {
        return _channel;
    }

    /*
     * Overrides HttpConnection.isConnected()
     */
    @Override
    public boolean isConnected()
    {
        if (_channel == null)
        {
            return false;
        }
        else
        {
            return _channel.isConnected();
        }
    }

    /**
     * Determines whether a connection is being made. This happens during a non-blocking connect to complete.
     */
    public boolean isConnectionPending()
    {
        if (_channel == null)
        {
            return false;
        }
        return _channel.isConnectionPending();
    }

    /*
     * Overrides HttpConnection.close()
     */
    @Override
    public void close()
    {
        try
        {
            // The channel is closed at most once, but the owner is notified on every call, even
            // when there is no channel.
            if (_channel != null && _channel.isOpen())
            {
                _channel.close();
            }
        }
        catch (IOException e)
        {
            // Ignore. Nothing special should be done at this point.
        }
        finally
        {
            notifyOwner();
        }
    }

    /*
     * Overrides HttpConnection.matches(String, int)
     */
    @Override
    public boolean matches(String host, int port)
    {
        // host must be non-null. When _host is null this always returns false.
        if (!host.equals(_host))
        {
            return false;
        }

        if (_port != port)
        {
            return false;
        }

        return true;
    }

    /*
     * Overrides Object.toString()
     */
    @Override
    public String toString()
    {
        // The output is host:port, address:port, or host/address:port, depending on which values
        // are known.
        if (_host == null)
        {
            return _remote_address + ":" + _port;
        }

        if (_remote_address == null)
        {
            return _host + ":" + _port;
        }

        return _host + "/" + _remote_address + ":" + _port;
    }
}
