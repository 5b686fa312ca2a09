/*
 * Accepts TCP connections through a ChannelServer driven by its own IOChannelRunner thread, and
 * leaves building each connection's handler to a subclass. The ChannelServer calls back started,
 * stopped and channelOpened. channelOpened wraps the channel, gets a handler from
 * handleConnection, tells the connection listeners, and counts the connection as active until
 * ConnectionRemover sees it close. The shared flag _paused separates a pause in listening, used at
 * the connection limit, from a real start or stop, so HttpServer listeners hear only about the
 * latter.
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
    /**
     * A null name falls back to the concrete class's simple name, which names the runner thread;
     * the port stays 80 until setPort changes it.
     */
    public BaseServer(String name, NetworkContext context)
    {
        if (name == null)
            name = getClass().getSimpleName();
        
        _runner = new IOChannelRunner();
        _runner.setName(name + " ChannelRunner");
        _runner.start();
        
        _server = new ChannelServer(_runner);
        _server.addChannelServerListener(this);
        _server.setPort(80);
        
        _context = context;
    }
    
    
    // methods for ChannelServerListener
    
    public void started(ChannelServer server) 
    {
        // While _paused is set the start is not reported here; start() reports it itself in that
        // case.
        if (!_paused)
        {
            int port = _server.getPort();
            _listener.started(this, port);
        }
    }
    
    public void stopped(ChannelServer server) 
    {
        // pause() sets _paused before stopping the ChannelServer, so the stop it causes reaches
        // this check with the flag set and is not passed on.
        if (!_paused)
            _listener.stopped(this);
    }
    
    
    public void channelOpened(ChannelServer server, SocketChannel channel) 
    {
        // If we are configured for a limited number of connections, make
        // certain we don't exceed that number	
        if (_close_connections_over_limit && (_max_connections != -1) && 
            (_active_connections >= _max_connections))
        {
            // Reached only in close mode with a limit set; with the default limit of 2 and two
            // connections active, a third channel is closed here and the count is left unchanged.
            try
            {
                channel.close();
            } 
            catch (IOException e)
            {
                // Whether close throws or not, the refusal is logged once and the method returns,
                // so a refused channel never gets a handler or reaches the listeners.
                Debug.log.out("connection refused.");
                return;
            }
            catch (Throwable x)
            {
                Debug.log.out("connection refused.");
                return;
            }
            
            Debug.log.out("connection refused.");
            return;
        }
        
        
        ChannelConnection device = new ChannelConnection(channel);
        
        if (_secure)
            secureConnection();
        
        // The handler from the subclass is what connection listeners receive, and the remover
        // attached to it lowers _active_connections when it closes.
        ChannelConnectionHandler handler = handleConnection(device);
        
        _conn_listener.connectionOpened(handler);
        handler.addConnectionListener(_remover);
        
        // also increment the active connection count
        _active_connections++;
        
        // Are we about to go over our limit?
        if (_refuse_connections_over_limit && (_active_connections >= _max_connections))
        {
            // Refuse mode stops listening instead of closing extra channels: with a limit of 2,
            // the second connection brings the count to 2 and pauses the server.
            pause();
        }
        
    }
    
    protected abstract ChannelConnectionHandler handleConnection(ChannelConnection device);
    
    private void secureConnection()
    {
        // TODO: trap requests for HTTPS upgrade
    }
    
    public void pause()
    {
        if (!_paused)
        {
            Debug.log.out("BaseServer.pause()");
            _paused = true;
            
            // shut down the internal IOChannelServer, but don't dispose of 
            // the IOChannelRunner.
            
            _server.stop();
        }
    }
    
    public void restart()
    {
        // _paused is cleared only after the ChannelServer starts without error, so a failed
        // restart is logged and leaves the server paused for a later try.
        if (_paused)
        {
            try
            {
                Debug.log.out("BaseServer.restart()");
                _server.start();
                _paused = false;
            } 
            catch (IOException error)
            {
                Debug.log.out("BaseServer.restart() failed: " + error);
            }
        }
    }
    
    
    
    // methods for HttpServer
    
    public boolean isRunning()
    {
        return _server.isRunning();
    }
    
    public void setPort(int port)
    {
        _server.setPort(port);
    }
    
    public int getPort()
    {
        return _server.getPort();
    }
    
    public synchronized void start() throws IOException
    {
        _server.start();
        int port = getPort();
        // The started callback already notifies listeners unless paused.
        if (_paused)
            _listener.started(this, port);
    }
    
    public synchronized void stop()
    {
        _server.stop();
        // Unlike pause, stop also disposes the runner that the constructor started.
        _runner.dispose();
        // The stopped callback already notifies listeners unless paused.
        if (_paused)
            _listener.stopped(this); 
    }
    
    
    public void setContext(NetworkContext context)
    {
        // TODO: propagate context to the BrowserConnectionHandlers
    }
    
    
    public boolean isSecure()
    {
        return _secure;
    }
    
    public void setSecure(boolean secure)
    {
        _secure = secure;
        // TODO: notify connection handlers
    }
    
    
    public void addHttpServerListener(HttpServerListener listener)
    {
        _listener_manger.addTarget(listener);
    }
    
    public void removeHttpServerListener(HttpServerListener listener)
    {
        _listener_manger.removeTarget(listener);
    }
    
    /**
     * Listeners added through addHttpServerListener become targets of this dispatcher; _listener,
     * obtained from it, is the object the server calls to notify them.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(HttpServerListener.class);
    protected HttpServerListener _listener =
        (HttpServerListener) MethodDispatcher.getImplementation(_listener_manger);
    
    
    public void addConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.addTarget(listener);
    }
    
    public void removeConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.removeTarget(listener);
    }
    
    private MethodDispatcher _conn_listener_manger = new MethodDispatcher(ConnectionListener.class);
    protected ConnectionListener _conn_listener =
        (ConnectionListener) MethodDispatcher.getImplementation(_conn_listener_manger);
    
    
    // This listener is used to decrement the active connection count when a 
    // client connection is closed.
    class ConnectionRemover implements ConnectionListener
    {
        public void connectionInitiated(ChannelConnectionHandler handler)
        {
        }
        
        public void connectionOpened(ChannelConnectionHandler handler)
        {
        }
        
        public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            // Every handler shares this one instance, so each close lowers the count by one.
            _active_connections--;
            
            // if we have refused requests because of an over limit condition,
            // we can start listening again.
            if (_refuse_connections_over_limit && 
                    ( _active_connections < _max_connections) && _paused)
            {
                // With a limit of 2, closing one of two connections drops the count to 1 and
                // listening resumes; the _paused check keeps restart from running when nothing was
                // paused.
                restart();
            }
        }          
    }
    
    
    private ConnectionRemover _remover = new ConnectionRemover();
    
    protected IOChannelRunner _runner;
    protected ChannelServer _server;
    protected NetworkContext _context;
    protected boolean _secure = false;
    
    /**
     * Limit on active connections, where -1 means none in the close check; it applies only when
     * one of the two mode flags below is set, and both default to false.
     */
    private int _max_connections = 2;
    private int _active_connections = 0;
    private boolean _paused = false;
    private boolean _close_connections_over_limit = false;
    private boolean _refuse_connections_over_limit = false;

}
