/*
 * Proxy server built on BaseServer. For each accepted connection it creates a browser-side
 * handler, streaming or whole-message depending on a system property, and a worker, SSL or plain
 * depending on isSecure. Each worker gets the runner, the network context, that handler, the two
 * relay objects and the shared intercept list. The relays are obtained from MethodDispatcher
 * instances whose targets are managed by the add/remove listener methods. The constructor
 * registers a listener that closes any server connection opened back to this machine on this
 * server's own port.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.server.BaseServer;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class WebProxyServer extends BaseServer 
{
  
  public WebProxyServer(String name, NetworkContext context, InterceptList interceptList)
  {
    super(name, context);
    _interceptList = interceptList;
    // Field initializers run before this constructor body, so the dispatcher used by
    // addServerConnectionListener already exists here.
    addServerConnectionListener(new ConnectionListener()
    {
      public void connectionInitiated(ChannelConnectionHandler handler) {}
      public void connectionOpened(ChannelConnectionHandler handler)
      {
        try
        {
          // Only connections to the proxy's own port are checked. A non-null interface for the
          // resolved host means the target address belongs to this machine: with the proxy on
          // 8080, a request for a local address on port 8080 would loop back, so it is closed with
          // a ProxyError. Resolution failures are ignored and the connection stays open.
          if (handler.getConnection().getPort() != getPort())
            return;
          
          if (NetworkInterface.getByInetAddress(InetAddress.getByName(
            handler.getConnection().getHost())) != null)
          {
            Debug.log.out("WebProxyServerWorker - detected attempt to open connection to self, closing");
            ((ServerConnectionHandler)handler).close(new ProxyError());
          }
        }
        catch (IOException e) {}
      }
      public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error e) {}
    });
  }
  
  protected ChannelConnectionHandler handleConnection(ChannelConnection c)
  {
    BrowserConnectionHandler bch = null;
    // The property is read per connection, so a change affects only connections accepted
    // afterwards.
    if (SystemProperties.getInstance().isStreamingEnabled())
      bch = ConnectionHandlerFactory.createStreamingBrowserConnectionHandler(_runner, c, isSecure());
    else
      bch = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, c, isSecure());
	  
    // The worker is not stored here; only the handler is returned.
    if (isSecure())
      new WebProxyServerWorkerSSL(
          _runner, _context, bch, _server_connection_message_relay, _web_proxy_message_relay, _interceptList);
    else
      new WebProxyServerWorker(
          _runner, _context, bch, _server_connection_message_relay, _web_proxy_message_relay, _interceptList);
    
    return bch;
  }
  
  public void addServerConnectionListener(ConnectionListener l) {_server_connection_listener_manger.addTarget(l);}

  public void removeServerConnectionListener(ConnectionListener l) {_server_connection_listener_manger.removeTarget(l);}

  public void addWebProxyListener(WebProxyListener l) {_web_proxy_listener_manager.addTarget(l);}
	
  public void removeWebProxyListener(WebProxyListener l) {_web_proxy_listener_manager.removeTarget(l);}
	  
  private MethodDispatcher _server_connection_listener_manger = new MethodDispatcher(ConnectionListener.class);
  /**
   * This dispatcher-backed implementation is what each worker receives as its connection listener;
   * listeners are registered with the dispatcher it came from.
   */
  protected ConnectionListener _server_connection_message_relay = 
    (ConnectionListener)MethodDispatcher.getImplementation(_server_connection_listener_manger);

  private MethodDispatcher _web_proxy_listener_manager = new MethodDispatcher(WebProxyListener.class);
  private WebProxyListener _web_proxy_message_relay = 
    (WebProxyListener)MethodDispatcher.getImplementation(_web_proxy_listener_manager);
  
  //controller for deciding what to do with requests as they're coming in
  private InterceptList _interceptList;

}
