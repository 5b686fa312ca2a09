package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMIClientSocketFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  <p>A factory for creating client sockets which track host and connection settings for
 *  transmitting RMI requests between the client application and a server engine.</p>
 *
 *  <p>If an alternate host is specified, then all connections made using this factory will be
 *  directed to this alternate host.</p>
 *
 *  <p>When a factory instance is deserialized, the proxy and host overrides active on the
 *  current thread (see setDefaultConnectionForIncomingFactory) are applied to it.</p>
 *
 *  <p>The following debug states are checked to expose internal class behavior:</p>
 *  <ul>
 *   <li>EngineClientSocketFactory.connection_errors - enable debug logging of failed
 *       connection attempts before the exception is rethrown.</li>
 *   <li>EngineClientSocketFactory.connection_init - enable debug logging of each new
 *       connection attempt.</li>
 *   <li>EngineClientSocketFactory.deserialize - enable debug logging of factory
 *       deserialization events.</li>
 *  </ul>
 */

public class EngineClientSocketFactory implements RMIClientSocketFactory, Serializable
{
  /**
   *  <p>Establish a new socket connection for the provided host and port.</p>
   *
   *  <p>If a host override is active, it is used in place of the supplied host; if a proxy
   *  override is active, the connection is made through that proxy.</p>
   *
   * @param host The remote host to connect.
   * @param port The remote port to connect. 
   *
   * @return A successfully connected socket.
   *
   * @throws IOException On failure to connect or configure the socket.
   */

  public Socket createSocket(String host, int port) throws IOException
  {
    // The override is logged next to the requested host, because the host actually used may
    // differ.
    if(DEBUG_CONNECT_REQUESTS)
    {
      Debug.log.out(this + ".createSocket - initiating socket to " +
                           host + ":" + port + ", using overrides: proxy=" +
                           _proxy_override + ", host=" + _host_override);
    }
    
    // The override replaces the host named by the remote stub, so every connection from this
    // factory goes to one target. The failure log below reports the substituted host.
    if(_host_override != null)
      host = _host_override;
    
    // With no proxy override the connection is direct, and the host is resolved locally in
    // establishConnection.
    Proxy proxy = Proxy.NO_PROXY;

    if(_proxy_override != null)
      proxy = _proxy_override;
    
    try
    {
      return(establishConnection(proxy, host, port));
    }
    catch(IOException ioe)
    {
      // The exception is always rethrown unchanged; the flag only controls logging.
      if(DEBUG_RETHROW_CONNECTION_ERRORS)
      {
        Debug.log.out(this + " - unable to establish socket to " +
                             host + ":" + port, ioe);
      }

      throw(ioe);
    }
  }

  
  
  
  /**
   *  <p>Create the connection to the server.</p>
   *
   * @param proxy  The proxy to use for a proxied session.
   * @param host   The remote host to connect.
   * @param port   The remote port to connect.
   *
   * @return <tt>java.net.Socket</tt>       - the established connection.
   *
   * @throws <tt>java.io.IOException</tt>   - upon failure to establish the socket.
   */

  private Socket establishConnection(Proxy proxy, String host, int port) throws IOException
  {
    Socket socket          = new Socket(proxy);
    int pp_c, pp_l, pp_b    ;
    int so_timeout          ;
    
    // Copy the settings under the lock so one socket gets a consistent set even while the setters
    // run.
    synchronized(this)
    {
      pp_c          = _perf_pref_connect ;
      pp_l          = _perf_pref_latency ;
      pp_b          = _perf_pref_bandwth ;
      so_timeout    = _socket_timeout    ;
    }

    // Preferences are applied before connect, because a socket ignores them once it is connected.
    socket.setPerformancePreferences(pp_c, pp_l, pp_b);

    InetSocketAddress address;

    // Through a proxy the address stays unresolved so the proxy looks up the name. A direct
    // connection resolves it here with the local resolver.
    if(proxy.type() != Proxy.Type.DIRECT)
    {
      address = InetSocketAddress.createUnresolved(host, port);
    }
    else
    {
      InetAddress ip = getHostnameResolver().getAddress(host);

      address = new InetSocketAddress(ip, port);
    }

    socket.connect(address);

    // These options are set after connect. If one fails, the error is logged and the socket is
    // still returned, with the options after the failing one left unset.
    try
    {
      socket.setKeepAlive(true);
      socket.setTcpNoDelay(true);
      // A timeout of 0 lets reads block with no limit.
      socket.setSoTimeout(so_timeout);
    }
    catch(SocketException se)
    {
      Debug.log.out(this + "- error setting socket connectivity features", se);
    }

    return(socket);
  }  

  
  /**
   *  Sets performance preferences for any sockets created by methods on the socket factory.
   *  For more information on valid preferences and their impacts to socket behavior please
   *  consult the Socket.setPerformancePreferences documentation.
   *
   *  @param connect   An <code>int</code> expressing the importance a short connection time.
   *
   *  @param latency   An <code>int</code> expressing the importance of low latency.
   *
   *  @param bandwidth An <code>int</code> expressing the importance of high bandwidth.
   *
   *  @see java.net.Socket#setPerformancePreferences(int, int, int)
   */

  public synchronized void setPerformancePreferences(int connect, int latency, int bandwidth)
  {
    _perf_pref_connect = connect;
    _perf_pref_latency = latency;
    _perf_pref_bandwth = bandwidth;
  }

  
  /**
   * Returns the socket read timeout, in milliseconds, applied to sockets created by this
   * factory.  This value defaults to 0, which is an infinite timeout.
   *
   * @return The socket timeout in milliseconds.
   */

  public synchronized int getSocketTimeout()
  {
    return(_socket_timeout);
  }
  
  /**
   * Negative values are rejected; 0 disables the read timeout.
   */
  public synchronized void setSocketTimeoutMs(int timeout_ms)
  {
    if(timeout_ms < 0)
      throw(new IllegalArgumentException(Integer.toString(timeout_ms)));

    _socket_timeout = timeout_ms;
  }
  
  /**
   * The long millisecond count is narrowed to int. A duration that wraps to a negative int is
   * rejected by setSocketTimeoutMs.
   */
  public void setSocketTimeout(Duration dur)
  {
    setSocketTimeoutMs((int) dur.toMilliSeconds());
  }

  
  /**
   *  Establish a proxy to be used for socket connections created by this factory.
   *
   *  @param proxy The proxy to use for all connections created by this factory.
   */

  public void setProxy(Proxy proxy)
  {
    // This field is transient. readObject replaces it with the deserializing thread's override, or
    // null if there is none.
    _proxy_override = proxy;
  }
  
  
  @Override
  public boolean equals(Object o)
  {
    if(o == this)
      return(true);
      
    else if(!(o instanceof EngineClientSocketFactory))
      return(false);

    EngineClientSocketFactory that = (EngineClientSocketFactory) o;

    // The same six fields are mixed in hashCode, including the transient overrides.
    return(this._socket_timeout == that._socket_timeout &&

           this._perf_pref_connect == that._perf_pref_connect &&
        
           this._perf_pref_latency == that._perf_pref_latency &&
        
           this._perf_pref_bandwth == that._perf_pref_bandwth &&
        
           Utils.equal(this._host_override, that._host_override) &&
        
           Utils.equal(this._proxy_override, that._proxy_override));
  }


  @Override
  public int hashCode()
  {
    // Different rotations stop equal values in different fields from cancelling out. For example,
    // connect=1 gives 4 and bandwidth=1 gives 16.
    int hash  = getClass().hashCode();
    
    hash     ^= Integer.rotateLeft(_perf_pref_connect, 2);
    hash     ^= Integer.rotateRight(_perf_pref_latency, 2);
    hash     ^= Integer.rotateLeft(_perf_pref_bandwth, 4);
    hash     ^= Integer.rotateLeft(_socket_timeout, 5);
    
    if(_host_override != null)
    {
      hash   += _host_override.hashCode();
    }

    if(_proxy_override != null)
    {
      hash   ^= _proxy_override.hashCode();
    }

    return(hash);
  }

  
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Deserialization skips field initializers, so the overrides, the id and the resolver come
    // back as null or 0 and are set here or lazily.
    in.defaultReadObject();

    // The overrides come from the thread doing the deserializing, as set by
    // setDefaultConnectionForIncomingFactory. If none are set, both become null and connections go
    // directly to the requested host.
    _proxy_override = CURRENT_PROXY_OVERRIDE.get();    // restore connection override configuration.
    _host_override  = CURRENT_HOST_OVERRIDE.get();     //

    // Each deserialized copy gets its own id, so toString tells it apart from other instances.
    _factory_id     = FACTORY_ID_COUNTER.incrementAndGet();
    
    if(DEBUG_DESERIALIZE)
    {
      Debug.log.out(this + ".readObject - loaded with active overrides: " +
                           "proxy=" + _proxy_override +
                           ", host=" + _host_override);
    }
  }


  public String toString()
  {
    return("EngineClientSocketFactory(#" + _factory_id + ")");
  }

  
  /**
   * The resolver is created on first use, including after deserialization, because the field is
   * transient.
   */
  private synchronized HostnameResolver getHostnameResolver()
  {
    if(_hostname_resolver == null)
      _hostname_resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();

    return(_hostname_resolver);
  }

  
  private transient String _host_override;
  private transient Proxy _proxy_override;

   
// Client-side attributes ----------------------------------------------------------------------

  private int _perf_pref_connect = 0,
              _perf_pref_latency = 0,
              _perf_pref_bandwth = 0;
  
  private int _socket_timeout = 0;     // See setSocketTimeoutMs().
  private transient int _factory_id = FACTORY_ID_COUNTER.incrementAndGet();

  private transient HostnameResolver _hostname_resolver;
    
  
  private static final AtomicInteger FACTORY_ID_COUNTER = new AtomicInteger();
  
  
// Static --------------------------------------------------------------------------------------

  private static final ThreadLocal<String> CURRENT_HOST_OVERRIDE = new InheritableThreadLocal<String>();
  /**
   * Inheritable: a thread started after an override is set sees that value, but not later changes
   * made in the parent thread.
   */
  private static final ThreadLocal<Proxy>  CURRENT_PROXY_OVERRIDE = new InheritableThreadLocal<Proxy>();

  
  /**
   *  Boolean to enable logging of connection failures before they are rethrown to the
   *  calling remote method invoker.
   */
   
  public static boolean DEBUG_RETHROW_CONNECTION_ERRORS = DebugProperties.
                                getDebugState("EngineClientSocketFactory.connection_errors");


  /**
   *  This boolean can be used enable logging of connection attempts a socket factory (and
   *  associated connections) tries to make to its destination host and port.
   */

  public static boolean DEBUG_CONNECT_REQUESTS = DebugProperties.
                                getDebugState("EngineClientSocketFactory.connection_init");


  /**
   *  Boolean to enable logging of factory deserialization events.
   */
   
  public static boolean DEBUG_DESERIALIZE = DebugProperties.
                                getDebugState("EngineClientSocketFactory.deserialize");

  
  
  

// Constants ------------------------------------------------------------------------------------

  private static final long serialVersionUID = -1208817276786419879L;


  
  
// RMI connection overrides -------------------------------------------------------------------

  public static OverrideConnectionRequest setDefaultConnectionForIncomingFactory(Proxy proxy,
                                                                                 String host)
  {
    // Sets overrides for factories deserialized on this thread. Only non-null arguments change
    // anything; a null leaves the current, possibly inherited, value. Call restore() on the
    // returned request, on the same thread, to put the previous values back.
    List<OptionalSettingChangeRequest<?>> settings = new ArrayList<OptionalSettingChangeRequest<?>>(2);



    if(proxy != null)
    {
      // The request records the old value, so it must be built before the set below.
      settings.add(new OptionalSettingChangeRequest(CURRENT_PROXY_OVERRIDE));
      
      CURRENT_PROXY_OVERRIDE.set(proxy);
    }

    if(host != null)
    {
      settings.add(new OptionalSettingChangeRequest(CURRENT_HOST_OVERRIDE));

      CURRENT_HOST_OVERRIDE.set(host);
    }

    return(new OverrideConnectionRequest(settings));
  }


  public static class OverrideConnectionRequest
  {
    OverrideConnectionRequest(List<OptionalSettingChangeRequest<?>> settings)
    {
      _settings = settings;
    }

    /**
     * Writes back each recorded value on the calling thread. Overrides this request did not change
     * are left alone.
     */
    public void restore()
    {
      for(OptionalSettingChangeRequest<?> setting : _settings)
        setting.restore();
    }

    private final List<OptionalSettingChangeRequest<?>> _settings;
  }

  
  private static class OptionalSettingChangeRequest<T>
  {
    /**
     * Captures the target's value at construction. restore() writes it back, even when it was
     * null.
     */
    OptionalSettingChangeRequest(ThreadLocal<T> target)
    {
      _target = target;

      _old_value = target.get();
    }

    public void restore()
    {
      _target.set(_old_value);
    }

    private final T _old_value;
    private final ThreadLocal<T> _target;
  }
}
