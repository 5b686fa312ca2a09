/*
 * Wraps a non-blocking SocketChannel together with the host, port and remote address of one HTTP
 * connection. The no-argument constructor opens a fresh channel for connect to aim at a host
 * later. The other two adopt an existing channel and switch it to non-blocking, calling close on
 * failure. connect and close both call notifyOwner, and connect and a successful adopting
 * constructor increment the open count.
 */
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

public class ChannelConnection extends HttpConnection
{
	/**
	 * Open up the Socket channel that we can later on use to connect
	 *
	 */
	public ChannelConnection()
	{
		try
		{
			_channel = SocketChannel.open();
			// In non-blocking mode connect may return false while the connection is still pending,
			// which isConnectionPending then reports.
			_channel.configureBlocking(false);
		}
		catch (IOException e)
		{
			Debug.log.out("ChannelConnection.ChannelConnection() - Unable to create the channel.", e);
			// The failure is rethrown unchecked, so this constructor never yields an instance
			// without a channel.
			throw(new RuntimeException("ChannelConnection.ChannelConnection() - Unable to create the channel.", e));
		}
	}

	public ChannelConnection(SocketChannel channel, String host, int port)
	{
		try
		{
			channel.configureBlocking(false);
		}
		catch (ClosedChannelException e)
		{
			Debug.log.out("ChannelConnection() - Why would we be working with a closed channel here?", e);
			// _channel is still null here, so close only notifies the owner, and the instance
			// keeps no channel, host or open count.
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
			// The passed channel is closed here directly because _channel is not yet set, so close
			// below reaches only the owner.
			try { channel.close(); } catch (IOException ignored) { }
			close();
			return;
		}
		_channel = channel;
		_host = host;
		_port = port;

		this.incrementOpenCount();
	}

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
		_channel = channel;
		// Address and port come from the socket's peer; an unconnected channel gives null and 0,
		// and the host stays null.
		_remote_address = _channel.socket().getInetAddress();
		_port = _channel.socket().getPort();

		this.incrementOpenCount();
	}

	public String getHost()
	{
		return _host;
	}

	public int getPort()
	{
		return _port;
	}

	public java.net.InetAddress getRemoteAddress()
	{
		try
		{
			// Resolved lazily, first from the channel's socket, otherwise by a lookup of _host. A
			// failed lookup is logged and null is returned, so the next call tries again.
			if (_remote_address == null)
				if (_channel != null && _channel.socket() != null)
					_remote_address = _channel.socket().getInetAddress();
				else
					_remote_address = InetAddress.getByName(_host);
		}
		catch (UnknownHostException e)
		{
			Debug.log.out("ChannelConnection.getRemoteAddress()", e);
		}
		return _remote_address;
	}

	public boolean connect(String host, int port) throws IOException
	{
		_host = host;
		_port = port;

		this.incrementOpenCount();

		// Notify our connection owner of the beginning
		// of connection
		this.notifyOwner();

		// A non-blocking connect returns true only when the connection completes at once;
		// otherwise it stays pending.
		return _channel.connect(new InetSocketAddress(host, port));
	}

	public SocketChannel getChannel()
	{
		return _channel;
	}

	public boolean isConnected()
	{
		if (_channel == null)
			return false;
		return _channel.isConnected();
	}

	public boolean isConnectionPending()
	{
		if (_channel == null)
			return false;
		return _channel.isConnectionPending();
	}

	public void close()
	{
		try
		{
			if (_channel != null && _channel.isOpen())
				_channel.close();
		}
		catch (IOException ioe)
		{
			// Ignored; the owner is still notified below
		}
		finally
		{
			// The owner is notified in every case, even when the channel was already closed or
			// closing it threw.
			this.notifyOwner();
		}
	}

	public boolean matches(String host, int port)
	{
		// host must not be null; a connection adopted without a host never matches.
		if (host.equals(_host) == false)
			return false;

		if (_port != port)
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		// An adopted connection prints address:port, an unresolved one host:port, and one with
		// both prints host/address:port.
		if (_host == null)
			return _remote_address + ":" + _port;

		if (_remote_address == null)
			return _host + ":" + _port;

		return _host + "/" + _remote_address + ":" + _port;
	}

	private SocketChannel _channel;
	private InetAddress _remote_address;
	private String _host;
	private int _port;
}
