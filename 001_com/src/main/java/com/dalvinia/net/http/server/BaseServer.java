/*
 * Base for HTTP servers that accept sockets through a ChannelServer driven by its own
 * IOChannelRunner thread. Each accepted channel goes to a handler made by the subclass, and
 * lifecycle and connection events go to listeners through MethodDispatcher objects. It counts
 * active connections, and a ConnectionRemover attached to each handler decrements the count on
 * close. At the limit it either closes new channels at once or pauses the ChannelServer,
 * restarting it once the count drops. The _paused flag decides whether start/stop notifications
 * come from the ChannelServer callbacks or from start() and stop().
 */
package com.dalvinia.net.http.server;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.io.ChannelServer;
import com.dalvinia.net.io.ChannelServerListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract class BaseServer implements HttpServer, ChannelServerListener
{
	public BaseServer(String name, NetworkContext context)
	{
		if (name == null)
		{
			name = getClass().getSimpleName();
		}
		// The runner thread starts here in the constructor and is disposed only in stop().
		_runner = new IOChannelRunner();
		_runner.setName(name + " ChannelRunner");
		_runner.start();
		_server = new ChannelServer(_runner);
		_server.addChannelServerListener(this);
		_server.setPort(80);

		_context = context;
	}

	/**
	 * channelOpened calls addConnectionListener on the returned handler, so a null return fails
	 * there.
	 */
	protected abstract ChannelConnectionHandler handleConnection(ChannelConnection connection);
	
	// ---- ChannelServerListener ----------------------------------------------------------

	/**
	 * Send "I am listening" notification
	 * 
	 * @see ChannelServerListener#started(ChannelServer)
	 */
	public void started(ChannelServer server)
	{
		// While paused, pause() and restart() stop and start the ChannelServer themselves, so
		// these internal toggles are kept from listeners.
		if (!_paused)
		{
			_listener.started(this, _server.getPort());
		}
	}

	/**
	 * Send "I am not listening" notification
	 * 
	 * @see ChannelServerListener#stopped(ChannelServer)
	 */
	public void stopped(ChannelServer server)
	{
		if (!_paused)
		{
			_listener.stopped(this);
		}
	}

	/**
	 * Incoming connection request. Create a ChannelConnection and a connection handler to create and send
	 * responses, and count the connection as active.
	 * 
	 * @see ChannelServerListener#channelOpened(ChannelServer,SocketChannel)
	 */
	public void channelOpened(ChannelServer server, SocketChannel channel)
	{
		// A max of -1 disables this check. With max 2 and 2 active, a third channel is closed and
		// returns before it is counted or announced to listeners.
		if (_close_connections_over_limit && _max_connections != -1 && _active_connections >= _max_connections)
		{
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
				Debug.log.out("connection refused.");
				return;
			}
			catch (Throwable ex)
			{
				Debug.log.out("connection refused.");
				return;				
			}
			Debug.log.out("connection refused.");
			return;
		}
		ChannelConnection connection = new ChannelConnection(channel);
		if (_secure)
		{
			secureConnection();
		}
		
		ChannelConnectionHandler handler = handleConnection(connection);

		// Always notify of connection opened event
		_conn_listener.connectionOpened(handler);

		// Listener to decrement the active connection count when the connection closes
		handler.addConnectionListener(_remover);
		
		// The count rises only after the handler exists and carries the remover, which brings it
		// back down on close.
		_active_connections++;

		// Refuse mode: with max 2, the second connection makes the count 2 and stops listening
		// until a close brings it to 1.
		if (_refuse_connections_over_limit && _active_connections >= _max_connections)
		{
			pause();
		}
	}
	
	private void secureConnection()
	{
	}

	/**
	 * Repeated calls do nothing. _paused is set before stopping so the stopped() callback stays
	 * silent.
	 */
	public void pause()
	{
		if (!_paused)
		{
			Debug.log.out("BaseServer.pause()");
			_paused = true;
			_server.stop();
		}
	}
	
	/**
	 * _paused is cleared only after a successful start, so the started() callback stays silent.
	 * After a failure the server stays paused, and a later close retries.
	 */
	public void restart()
	{
		if (_paused)
		{
			try
			{
				Debug.log.out("BaseServer.restart()");
				_server.start();
				_paused = false;
			}
			catch (IOException e)
			{
				Debug.log.out("BaseServer.restart() failed: " + e);
			}
		}
	}
	
	/**
	 * @see HttpServer#isRunning()
	 */
	public boolean isRunning()
	{
		return _server.isRunning();
	}

	/**
	 * @see HttpServer#setPort(int)
	 */
	public void setPort(int portnum)
	{
		_server.setPort(portnum);
	}

	/**
	 * @see HttpServer#getPort()
	 */
	public int getPort()
	{
		return _server.getPort();
	}

	/**
	 * @see HttpServer#start()
	 */
	public synchronized void start() throws IOException
	{
		_server.start();
		// When not paused, the started() callback has already notified listeners.
		if (_paused)
		{
			// Covers a server that was paused, whose started() callback was suppressed. _paused
			// itself stays true.
			_listener.started(this, getPort());
		}
	}

	/**
	 * @see HttpServer#stop()
	 */
	public synchronized void stop()
	{
		_server.stop();
		// Disposes the runner thread created in the constructor.
		_runner.dispose();
		// When not paused, the stopped() callback has already notified listeners.
		if (_paused)
		{
			_listener.stopped(this);
		}
	}

	public boolean isSecure()
	{
		return _secure;
	}

	public void setSecure(boolean secure)
	{
		_secure = secure;
	}

	/******** HttpServerListener stuff ********************/
	/**
	 * @see HttpServer#addHttpServerListener(HttpServerListener)
	 */
	public void addHttpServerListener(HttpServerListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	/**
	 * @see HttpServer#removeHttpServerListener(HttpServerListener)
	 */
	public void removeHttpServerListener(HttpServerListener listener)
	{
		_listener_manger.removeTarget(listener);
	}

	private final MethodDispatcher _listener_manger = new MethodDispatcher(HttpServerListener.class);
	/**
	 * All HttpServerListener notifications go through this single object obtained from the
	 * dispatcher, to the targets added via addHttpServerListener.
	 */
	protected final HttpServerListener _listener = (HttpServerListener) MethodDispatcher.getImplementation(_listener_manger);
	
	// ---- Connection Listener Management
	
	public void addConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manger.addTarget(listener);
	}
	
	public void removeConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manger.removeTarget(listener);
	}
	
	private MethodDispatcher _conn_listener_manger = new MethodDispatcher(ConnectionListener.class);
	/**
	 * channelOpened uses this object to announce each new handler to the targets registered via
	 * addConnectionListener.
	 */
	protected ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);
	
	// ---- Active Connection or Transaction handling ----------------------------
	
	/**
	 * Connection listener to decrement the active connection count when a connection closes
	 */
	class ConnectionRemover implements ConnectionListener
	{
		public void connectionInitiated(ChannelConnectionHandler handler)
		{		
		}

		public void connectionOpened(ChannelConnectionHandler handler)
		{			
		}
		
		public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error e)
		{
			// With refuse mode on and max 2, a close that drops the count from 2 to 1 restarts
			// listening.
			_active_connections--;
			if (_refuse_connections_over_limit && _active_connections < _max_connections)
			{				
				if (_paused)
				{
					restart();
				}
			}
		}
		
	}
	
	private ConnectionRemover _remover = new ConnectionRemover();
	protected IOChannelRunner _runner;
	protected ChannelServer _server;
	protected NetworkContext _context;
	protected boolean _secure = false;	

	/**
	 * Both limit flags start false, so as initialised neither closing nor pausing is applied.
	 */
	private int _max_connections = 2;
	private int _active_connections = 0;
	private boolean _paused = false;
	private boolean _close_connections_over_limit = false;
	private boolean _refuse_connections_over_limit = false;
}
