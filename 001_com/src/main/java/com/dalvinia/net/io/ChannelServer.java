package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

/**
 * Open a ServerSocketChannel.
 */
public class ChannelServer implements IOChannelHandler
{
	/**
	 * Listens through the runner's selector and only ever asks for OP_ACCEPT.
	 */
	public ChannelServer(IOChannelRunner runner)
	{
		_runner = runner;
	}//end constructor


	/**
	 * The port# being listened to, or the configured port# when not running.
	 */
	public int getPort()
	{
		if ( isRunning() )
		{
			// When bound to port 0 this returns the port the system actually chose.
			return _server.socket().getLocalPort();
		}
		return _port;
	}//end getPort()


	/**
	 * Set the port# to listen to.
	 */
	public void setPort(int port) throws IllegalStateException
	{
		if ( isRunning() )
		{
			throw new IllegalStateException("Cannot set the port# while the server is running.");
		}
		
		_port = port;
	}//end setPort()
	
	
	public void start() throws IOException
	{
		// Calling start() while running does nothing.
		if ( _server != null )
		{
			return;
		}

		try
		{
			_server = ServerSocketChannel.open();
			_channel_initiation_time = System.nanoTime();
			_server.configureBlocking(false);
			_server.socket().bind(new InetSocketAddress(_port));

			_runner.addChannel(this);
			_listeners.started(this);
		}
		catch( IOException e )
		{
			// Cleared so isRunning() stays false and a later start() can retry.
			if ( _server != null )
			{
				try
				{
					_server.close();
				}
				catch( IOException close_e )
				{
					Debug.log.out("ChannelServer.start() - unable to close server, port=" + _port, close_e);
				}
			}
			_server = null;
			Debug.log.out("HttpChannelServer.start() - unable to open server, port=" + _port, e);
			throw e;
		}
	}//end start()
	

	public void stop()
	{
		try
		{
			//Stop Select()'ing on this channel.
			_runner.removeChannel(this);
			
			if ( _server != null )
			{
				_server.close();
			}
		}
		catch (IOException e)
		{
			Debug.log.out("ChannelServer.stop() - what?", e);
		}
		finally
		{
			// Runs even if close() fails, and on every call, so listeners may hear stopped() for a
			// server that never started.
			_server = null;
			_listeners.stopped(this);
		}
	}//end stop()


	public boolean isRunning()
	{
		return _server != null;
	}//end isRunning()
	

	@Override
	public SelectableChannel getChannel()
	{
		return _server;
	}//end getChannel()


	/**
	 * A server channel never needs service.
	 */
	public boolean needsService()
	{
		return false;
	}//end needsService()
	

	//No-ops as a server, but we have to implement the interface.
	@Override
	public void connect(){}
	@Override
	public void read(){}
	@Override
	public void write(){}
	@Override
	public void service(){}

	
	/**
	 * We have a new connection to hand off to our listeners.
	 */
	@Override
	public void accept()
	{
		// A server channel closed elsewhere shuts the server down.
		if ( !_server.isOpen() )
		{
			stop();
			return;
		}

		try
		{
			SocketChannel channel = _server.accept();
			//A non-blocking accept may return null.
			if ( channel != null )
			{
				_listeners.channelOpened(this, channel);
			}
		}
		catch (IOException e)
		{
			// Any accept failure stops the whole server, not just the one connection.
			stop();
		}
	}//end accept()


	/**
	 * Stop the server.
	 */
	@Override
	public void cancel()
	{
		stop();
	}//end cancel()


	/**
	 * I'm listening on a server channel!
	 */
	@Override
	public int getInterestOps()
	{
		return SelectionKey.OP_ACCEPT;
	}//end getInterestOps()
	

	/**
	 * Add a listener that is notified when the server starts, stops and opens a channel.
	 */
	public void addChannelServerListener(ChannelServerListener listener)
	{
		_listener_manager.addTarget(listener);
	}//end addChannelServerListener()


	/**
	 * @see #addChannelServerListener(ChannelServerListener)
	 */
	public void removeChannelServerListener(ChannelServerListener listener)
	{
		_listener_manager.removeTarget(listener);
	}//end removeChannelServerListener()

	
	@Override
	public long getTimeSinceChannelInitiation(TimeUnit unit)
	{
		if ( !isRunning() )
		{
			//Time tracking may not have started yet, or you were mistaken
			//about whether start() actually succeeded 
			throw new IllegalStateException("Channel not yet initiated");
		}
		
		return unit.convert(System.nanoTime() - _channel_initiation_time, TimeUnit.NANOSECONDS);
	}//end getTimeSinceChannelInitiation()


	@Override
	public long getMillisecondsUntilForcedWakeup()
	{
		// A listening server never needs a forced wakeup.
		return Long.MAX_VALUE;
	}//end getMillisecondsUntilForcedWakeup()


	@Override
	public boolean mayRequireForceWakeup()
	{
		return false;
	}//end mayRequireForceWakeup()


	@Override
	public boolean requiresForcedWakeupNow()
	{
		return false;
	}//end requiresForcedWakeupNow()


	private int _port;


	private ServerSocketChannel _server;
	private IOChannelRunner _runner;
	private long _channel_initiation_time = 0L;
	
	MethodDispatcher _listener_manager = new MethodDispatcher(ChannelServerListener.class);
	ChannelServerListener _listeners
		= (ChannelServerListener) MethodDispatcher.getImplementation(_listener_manager);
}//end class ChannelServer
