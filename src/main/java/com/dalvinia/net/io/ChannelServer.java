/*
 * Runs a non-blocking listening socket through an IOChannelRunner and passes each accepted
 * SocketChannel to ChannelServerListener objects. start opens the socket, binds it to the
 * configured port, queues it with the runner and then fires started. stop queues its removal,
 * closes the socket and fires stopped. The runner calls accept when the selector reports a pending
 * connection. If the socket is closed or an accept fails, the server stops itself. Events go
 * through _listeners, a ChannelServerListener implementation obtained from the MethodDispatcher
 * that the add and remove methods update.
 */
package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

public class ChannelServer implements IOChannelHandler
{
    private int _port;
    private ServerSocketChannel _server;
    private IOChannelRunner _runner;
    
    public ChannelServer(IOChannelRunner runner)
    {
        _runner = runner; 
    }
    
    /**
     * While running, this reports the port actually bound, which differs from _port when _port is
     * 0 and the system picks a free port.
     */
    public int getPort()
    {
        if (isRunning()) {
            return _server.socket().getLocalPort();
        }
        return _port;
    }
    
    public void setPort(int port)
        throws IllegalStateException
    {
        if (isRunning()) {
            throw new IllegalStateException("Cannot set the port# while the server is running.");
        }
        _port = port;
    }
    
    public void start()
        throws IOException
    {
        // Running means only that _server is non-null, so a second start is ignored.
        if (_server != null) return;

        try
        {
            _server = ServerSocketChannel.open();
            this._channel_initiation_time = System.nanoTime();
            // A selector accepts only non-blocking channels, so this must be set before the runner
            // registers the channel. addChannel only queues that registration.
            _server.configureBlocking(false);
            _server.socket().bind(new InetSocketAddress(_port));
            _runner.addChannel(this);
            _listeners.started(this);
        }
        catch (IOException ex)
        {
            // Closing the half-opened channel and nulling _server leaves the server stopped, so
            // start can be called again before the exception is rethrown.
            if (_server != null)
            {
                try
                {
                    _server.close();
                }
                catch (IOException close_ex)
                {
                    Debug.log.out("ChannelServer.start() - unable to close server, port=" + _port, close_ex);
                }
            }
            _server = null;
            Debug.log.out("HttpChannelServer.start() - unable to open server, port=" + _port, ex);
            throw ex;
        }
    }
    
    public void stop()
    {
        try
        {
            // Removal is only queued. By the time the runner processes it, getChannel returns
            // null, so the runner does not call cancel again.
            _runner.removeChannel(this);
            if (_server != null) _server.close();
        }
        catch (IOException ex)
        {
            Debug.log.out("ChannelServer.stop() - what?" ,ex);
        }
        finally 
        {
            _server = null;
            // stopped fires on every call, even when the server was not running.
            _listeners.stopped(this);
        }
    }
    
    public boolean isRunning()
    {
        if (_server != null) return true;
        return false;
    }

    @Override
    public SelectableChannel getChannel()
    {
        return _server;
    }

    public boolean needsService()
    {
        return false;
    }

    @Override
    public void connect()
    {
    }

    @Override
    public void read()
    {
    }

    @Override
    public void write()
    {
    }

    @Override
    public void service()
    {
    }

    @Override
    public void accept()
    {
        if (!_server.isOpen()) {
            stop();
            return;
        }
            
        
        try
        {
            // A non-blocking accept returns null when no connection is pending, so only real
            // channels reach listeners.
            SocketChannel channel = _server.accept();
            if (channel != null) _listeners.channelOpened(this, channel);
        }
        catch (IOException ex)
        {
            // One failed accept shuts down the whole server, not just that connection.
            stop();
        }

    }

    @Override
    public void cancel()
    {
        stop();
    }

    @Override
    public int getInterestOps()
    {
        // Accept is the only interest, so among I/O callbacks the runner invokes only accept.
        return IOChannelRunner.OP_ACCEPT;
    }   

    public void addChannelServerListener(ChannelServerListener listener)
    {
        _listener_manager.addTarget(listener);
    }
    
    public void removeChannelServerListener(ChannelServerListener listener)
    {
        _listener_manager.removeTarget(listener);
    }
    
    private long _channel_initiation_time = 0;
    MethodDispatcher _listener_manager = new MethodDispatcher(ChannelServerListener.class);
    ChannelServerListener _listeners = (ChannelServerListener) MethodDispatcher.getImplementation(_listener_manager);
    
    @Override
    public long getTimeSinceChannelInitiation(TimeUnit unit)
    {
        // After stop, _server is null, so this throws again even though the time was recorded
        // earlier.
        if (!isRunning()) throw new IllegalStateException("Channel not yet initiated");
        return unit.convert(System.nanoTime()-_channel_initiation_time,TimeUnit.NANOSECONDS);
    }

    @Override
    public long getMillisecondsUntilForcedWakeup()
    {
        // With no forced wakeup, this handler never shortens the runner's select timeout.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean mayRequireForceWakeup()
    {
        return false;
    }

    @Override
    public boolean requiresForcedWakeupNow() {
        return false;
    }
}
