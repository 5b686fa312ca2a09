/*
 * Shared base for HTTP servers built on a ChannelServer driven by its own IOChannelRunner thread.
 * Accepted sockets arrive through channelOpened, are wrapped in a ChannelConnection and handed to
 * the subclass's handleConnection. They are then announced to connection listeners and counted
 * until a ConnectionRemover sees them close. When an over-limit flag is set, the count either
 * closes new sockets outright or pauses accepting by stopping the ChannelServer; closing
 * connections later restart it. The ChannelServer's started and stopped callbacks reach
 * HttpServerListeners only while not paused, so a pause cycle is hidden from them.
 */
package com.dalvinia.net.http.server;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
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
    * Subclasses must be able to handle a connection by returning a connection handler
    * configured and ready to operate.
    */
   protected abstract ChannelConnectionHandler handleConnection(ChannelConnection cc);

   /**
    * Subclasses are to provide a name for the server, and a context for network
    * activity.
    */
   public BaseServer(String type_name, NetworkContext context)
      {
      // A null name falls back to the subclass's simple name, which also names the runner thread.
      if (type_name==null) type_name = this.getClass().getSimpleName();

      _runner = new IOChannelRunner();
      _runner.setName(type_name+" ChannelRunner");
      // The runner thread starts here, before any call to start(); stop() disposes it.
      _runner.start();
      _server = new ChannelServer(_runner);
      _server.addChannelServerListener(this);
      _server.setPort(HttpConstants.DEFAULT_PORT);
      _context = context;
      }

   @Override
   public void started(ChannelServer s)
      {
      // pause() and restart() also stop and start the ChannelServer; _paused keeps those cycles
      // from reaching HttpServerListeners.
      if (!_paused) 
         _listener.started(this, _server.getPort());
      }

   @Override
   public void stopped(ChannelServer s)
      {
      if (!_paused)
         _listener.stopped(this);
      }

   @Override
   public void channelOpened(ChannelServer s, SocketChannel sc)
      {
      if (_close_connections_over_limit)
         {
         // A limit of -1 turns this check off. The socket is closed before any handler exists, so
         // listeners never see it and the count stays unchanged.
         if (_max_connections != -1 && _active_connections >= _max_connections)
            {
            try { sc.close(); }
            catch (IOException ex) {}
            catch (Throwable t) {}
            Debug.log.out("connection refused.");
            return;
            }
         }

      ChannelConnection connection = new ChannelConnection(sc);
      if (_secure)
          {
          secureConnection();
          }

      // If the subclass throws here, listeners are not told and this connection is not counted.
      ChannelConnectionHandler cch = handleConnection(connection);

      _conn_listener.connectionOpened(cch);

      // The remover decrements the count when this handler closes, pairing with the increment
      // below.
      cch.addConnectionListener(_remover);
      _active_connections += 1;

      // Example with a limit of 2: the second open connection brings the count to 2 and pauses
      // accepting. When one closes, the count drops to 1 and the remover restarts.
      if (_refuse_connections_over_limit && _active_connections >= _max_connections)
         {
         pause();
         }

      }

   /**
    * Enable SSL on this connection - to be used by clients (browser), and servers
    * (backend servers) for logging their network-level traffic.
   */
   private void secureConnection()
       {
       // TODO
       }

   /**
    * Pause incoming connections
    */
   public void pause()
      {
      if (!_paused)
         {
         Debug.log.out("BaseServer.pause()");
         // _paused is set before stop() so that the stopped() callback for this stop is
         // suppressed.
         _paused = true;
         _server.stop();
         }
      }

   /**
    * Re-start paused connections
    */
   public void restart()
      {
      if (_paused)
         {
         try {
            Debug.log.out("BaseServer.restart()");
            _server.start();
            // _paused is cleared only after start() succeeds. A failed restart leaves the server
            // paused, so the remover tries again on the next close below the limit.
            _paused = false;
            }
         catch (IOException ex)
            {
            Debug.log.out("BaseServer.restart() failed: " + ex);
            }
         }
      }

   @Override
   public boolean isRunning()
      {
      return _server.isRunning();
      }

   @Override
   public void setPort(int portnum)
      {
      _server.setPort(portnum);
      }

   @Override
   public int getPort()
      {
      return _server.getPort();
      }

   @Override
   public synchronized void start()
           throws IOException
      {
      _server.start();
      // When not paused, the started() callback has already notified listeners.
      if (_paused) _listener.started(this, getPort());
      }

   @Override
   public synchronized void stop()
      {
      _server.stop();
      // The runner created in the constructor is disposed together with the server.
      _runner.dispose();
      // When not paused, the stopped() callback has already notified listeners.
      if (_paused) _listener.stopped(this);
      }

   @Override
   public boolean isSecure()
      {
      return _secure;
      }

   @Override
   public void setSecure(boolean enabled)
      {
      _secure = enabled;
      }

   @Override
   public void addHttpServerListener(HttpServerListener listener)
       { _listener_manger.addTarget(listener); }

   @Override
   public void removeHttpServerListener(HttpServerListener listener)
       { _listener_manger.removeTarget(listener); }

   /**
    * Declaration order matters: _listener is built from _listener_manger during field
    * initialization, so _listener_manger must come first.
    */
   private final MethodDispatcher _listener_manger= new MethodDispatcher(HttpServerListener.class);
   protected final HttpServerListener _listener = (HttpServerListener)MethodDispatcher.getImplementation(_listener_manger);


   @Override
   public void addConnectionListener(ConnectionListener listener)
       { _conn_listener_manger.addTarget(listener); }

   @Override
   public void removeConnectionListener(ConnectionListener listener)
       { _conn_listener_manger.removeTarget(listener); }

   /**
    * The same ordering rule holds for _conn_listener, which is built from this dispatcher.
    */
   private MethodDispatcher _conn_listener_manger= new MethodDispatcher(ConnectionListener.class);
   protected ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);



   @SuppressWarnings("synthetic-access")
   class ConnectionRemover implements ConnectionListener
      {
      @Override public void connectionInitiated(ChannelConnectionHandler cch) {}
      @Override public void connectionOpened(ChannelConnectionHandler cch) {}
      @Override
      public void connectionClosed(ChannelConnectionHandler cch, com.aldelix.util.Error error)
         {
         _active_connections -= 1;
         // This also undoes a manual pause() once the count is below the limit, provided the
         // refuse flag is set.
         if (_refuse_connections_over_limit && _active_connections < _max_connections && _paused)
            {
            restart();
            }
         }
      }

   private ConnectionRemover _remover = new ConnectionRemover();

   protected IOChannelRunner _runner;
   protected ChannelServer _server;
   protected NetworkContext _context;

   /** Set the network context the server's connections use. */
   public void setContext(NetworkContext context)
      {
      _context = context;
      }
   protected boolean _secure = false;
   /**
    * The limit is read only when one of the two over-limit flags below is set; both start false.
    */
   private int _max_connections = 2;
   private int _active_connections = 0;
   private boolean _paused = false;
   private boolean _close_connections_over_limit = false;
   private boolean _refuse_connections_over_limit = false;
   }
