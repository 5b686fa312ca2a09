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
 * Enables control over the client-side TCP socket communications
 * used when remoting via RMI to the WPI Engine.
 * 
 * @see BoundSocketFactory
 * @see EngineServerSocketFactory
 */
public class EngineClientSocketFactory implements RMIClientSocketFactory, Serializable
{
  /** 
   * {@inheritDoc} 
   * If a host override is active it replaces the supplied host; if a proxy override
   * is active the connection is made through that proxy.
   * <p>
   * For direct connections the host is resolved by the {@link HostnameResolver} 
   * supplied by {@link LocalHostnameResolverFactory}.
   */
  public Socket createSocket(String host, int port) throws IOException
  {
    if (DEBUG_CONNECT_REQUESTS)
    {
      Debug.log.out(this + ".createSocket - initiating socket to " + host + ":" + port + //NON-NLS-NON-NLS
                    ", using overrides: proxy=" + _proxy_override + ", host=" + _host_override); //NON-NLS-NON-NLS
    }
    
    String actual_host = host;
    // The override replaces the host named by the RMI stub; the port is kept.
    if (_host_override != null)
    {
      actual_host = _host_override;
    }
    
    // NO_PROXY gives a direct connection.
    Proxy proxy = Proxy.NO_PROXY;
    if (_proxy_override != null)
    {
      proxy = _proxy_override;
    }
    
    try
    {
      return establishConnection(proxy, actual_host, port);
    }
    catch(IOException ioe)
    {
      // Logging is optional, but the exception is rethrown either way.
      if (DEBUG_RETHROW_CONNECTION_ERRORS)
      {
        Debug.log.out(this + " - unable to establish socket to " + actual_host + ":" + port, ioe); //NON-NLS
      }
      throw ioe;
    }
  }

  private Socket establishConnection(Proxy proxy, String host, int port) throws IOException
  {
    Socket socket = new Socket(proxy);
    int pp_c;
    int pp_l;
    int pp_b;
    int so_timeout;
    // All four settings are read under one lock, so a concurrent setter cannot yield a mix of old
    // and new values.
    synchronized(this)
    {
      pp_c = _perf_pref_connect;
      pp_l = _perf_pref_latency;
      pp_b = _perf_pref_bandwth;
      so_timeout = _socket_timeout;
    }
    // Performance preferences only take effect if set before connect.
    socket.setPerformancePreferences(pp_c, pp_l, pp_b);
    
    InetSocketAddress address;
    // Through a proxy, the address is left unresolved so the proxy resolves the name, not local
    // DNS.
    if (proxy.type() != Proxy.Type.DIRECT)
    {
      // let the proxy resolve the host
      address = InetSocketAddress.createUnresolved(host, port);
    }
    else
    {
      // Direct connections resolve the name with the local resolver.
      InetAddress ip = getHostnameResolver().getAddress(host);
      address = new InetSocketAddress(ip, port);
    }
    
    // No connect timeout is passed. so_timeout applies only to reads after the connection is up.
    socket.connect(address);
    try
    {
      socket.setKeepAlive(true);
      socket.setTcpNoDelay(true);
      socket.setSoTimeout(so_timeout);
    }
    catch(SocketException se)
    {
      Debug.log.out(this + "- error setting socket connectivity features", se); //NON-NLS
    }
    
    return socket;
  }
  
  /**
   * Specify relative importance for short connection time,
   * low latency and/or high bandwidth.  Larger values result
   * in more importance for this metric when choosing a TCP socket.
   *
   * @param connect set the priority of short connection times
   * @param latency set the priority of low latency
   * @param bandwidth set the priority of high bandwidth
   *
   * @see Socket#setPerformancePreferences(int, int, int)
   */
  public synchronized void setPerformancePreferences(int connect, int latency, int bandwidth)
  {
    _perf_pref_connect = connect;
    _perf_pref_latency = latency;
    _perf_pref_bandwth = bandwidth;
  }
  
  /**
   * @return the configured socket timeout in milliseconds
   * @see #setSocketTimeoutMs(int)
   */
  public synchronized int getSocketTimeout()
  {
    return _socket_timeout;
  }
  
  /**
   * Sets the socket timeout value.  By default the client-side socket timeout is {@code 0}.
   * A timeout of zero is interpreted as an infinite time-out.
   * @param timeout_ms The number of milliseconds a read on the socket will block. 
   * @throws IllegalArgumentException If {@code timeout_ms} is negative.
   * @see Socket#setSoTimeout(int)
   */
  public synchronized void setSocketTimeoutMs(int timeout_ms)
  {
    // Zero is accepted and means reads block indefinitely.
    if (timeout_ms < 0) throw new IllegalArgumentException(Integer.toString(timeout_ms));
    _socket_timeout = timeout_ms;
  }
  
  /**
   * Sets the socket timeout value.  By default the client-side socket timeout is {@code 0}. 
   * @param timeout The duration a read on the socket will block.
   * @throws NullPointerException If {@code timeout} is {@code null} 
   * @see #setSocketTimeoutMs(int)
   */
  public void setSocketTimeout(Duration timeout)
  {
    setSocketTimeoutMs((int)timeout.toMilliSeconds());
  }
  
  /**
   * Sets the associated {@code Proxy} to use when building a {@code Socket}.
   * A {@code null} value means no proxy override.
   * @see Socket#Socket(Proxy)
   */
  public void setProxy(Proxy proxy)
  {
    // _proxy_override is transient, so this value is not serialized. Deserialized copies take
    // CURRENT_PROXY_OVERRIDE instead.
    _proxy_override = proxy;
  }
  
  /** 
   * Overriden to return true if the two objects have the same settings and overrides.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    
    if (!(o instanceof EngineClientSocketFactory))
    {
      return false;
    }
    
    EngineClientSocketFactory that = (EngineClientSocketFactory)o;
    
    // The comparison includes the transient overrides but not _factory_id. Two copies that differ
    // only in thread overrides are therefore unequal.
    if (_socket_timeout != that._socket_timeout)
    {
      return false;
    }

    if (_perf_pref_connect != that._perf_pref_connect)
    {
      return false;
    }
    if (_perf_pref_latency != that._perf_pref_latency)
    {
      return false;
    }
    if (_perf_pref_bandwth != that._perf_pref_bandwth)
    {
      return false;
    }
    
    if (!Utils.equal(_host_override, that._host_override))
    {
      return false;
    }
    
    if (!Utils.equal(_proxy_override, that._proxy_override))
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * Overriden to be consistent with {@link #equals(Object)}.
   */
  @Override
  public int hashCode()
  {
    // Uses exactly the fields compared in equals, which keeps it consistent. The host hash is
    // added; the others are XORed in.
    int hash = getClass().hashCode(); // preload to avoid zero
    
    hash ^= Integer.rotateLeft(_perf_pref_connect, 2);
    hash ^= Integer.rotateRight(_perf_pref_latency, 2);
    hash ^= Integer.rotateLeft(_perf_pref_bandwth, 4);
    hash ^= Integer.rotateLeft(_socket_timeout, 5);
    
    if (_host_override != null)
    {
      hash += _host_override.hashCode();
    }
    
    if (_proxy_override != null)
    {
      hash ^= _proxy_override.hashCode();
    }
    
    return hash;
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Restores timeout and preferences. Overrides come from the deserializing thread's
    // thread-locals and are null when none are set there.
    in.defaultReadObject();
    _proxy_override = CURRENT_PROXY_OVERRIDE.get();
    _host_override = CURRENT_HOST_OVERRIDE.get();
    // Transient field initializers do not run during deserialization, so a fresh ID must be
    // assigned here or it would stay 0.
    _factory_id = FACTORY_ID_COUNTER.incrementAndGet();
    if (DEBUG_DESERIALIZE)
    {
      Debug.log.out(this + ".readObject - loaded with active overrides: proxy=" + _proxy_override + ", host=" + _host_override); //NON-NLS-NON-NLS
    }
  }
  
  @Override
  public String toString() 
  {
    return "EngineClientSocketFactory(#" + _factory_id + ")"; //NON-NLS
  }
  
  private synchronized HostnameResolver getHostnameResolver()
  {
    // Created lazily and is transient, so each deserialized copy builds its own resolver on first
    // use.
    if (_hostname_resolver == null)
    {
      _hostname_resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
    }
    return _hostname_resolver;
  }
  
  /**
   * Requests that future de-serialized EngineClientSocketFactory instances created on this thread
   * (and threads it starts) are configured with the supplied proxy and host identities.<p>
   * 
   * @param proxy If a non-null value then replaces active configured proxy with this value.
   * @param host If a non-null value then replaces active configured target host identity with this value. 
   * @return Active connection details, which can be used to return system to the 
   * previous state by calling {@link OverrideConnectionRequest#restore()}. 
   */
  public static OverrideConnectionRequest setDefaultConnectionForIncomingFactory(Proxy proxy, String host)
  {
    // Only non-null arguments are recorded and changed; a null argument leaves the thread's
    // current value in place.
    List<OptionalSettingChangeRequest<?>> settings = new ArrayList<OptionalSettingChangeRequest<?>>(2);
    
    if (proxy != null)
    {
      // The change request captures the old value, so it must be created before set() is called.
      settings.add(new OptionalSettingChangeRequest<Proxy>(CURRENT_PROXY_OVERRIDE));
      CURRENT_PROXY_OVERRIDE.set(proxy);
    }
    
    if (host != null)
    {
      settings.add(new OptionalSettingChangeRequest<String>(CURRENT_HOST_OVERRIDE));
      CURRENT_HOST_OVERRIDE.set(host);
    }
    
    // Restoring sets the thread-locals of the calling thread, so restore() should run on the
    // thread that made this call.
    return new OverrideConnectionRequest(settings);
  }
  
  /**
   * Provides a mechanism to restore the override settings back to the 
   * values prior to the initialization of this object. 
   * @see EngineClientSocketFactory#setDefaultConnectionForIncomingFactory(Proxy, String)
   */
  public static class OverrideConnectionRequest
  {
    private final List<OptionalSettingChangeRequest<?>> _settings;
    
    OverrideConnectionRequest(List<OptionalSettingChangeRequest<?>> settings)
    {
      _settings = settings;
    }
    
    public void restore()
    {
      for(OptionalSettingChangeRequest<?> setting : _settings)
      {
        // Each setting goes back to the value it had when this request was created.
        setting.restore();
      }
    }
  }
  
  /**
   * Tracks a value which can be used to return a ThreadLocal value to its 
   * original setting.
   */
  private static class OptionalSettingChangeRequest<T>
  {
    private final T _old_value;
    private final ThreadLocal<T> _target;
    
    OptionalSettingChangeRequest(ThreadLocal<T> target)
    {
      _target = target;
      // Captures the value current on the calling thread at construction.
      _old_value = target.get();
    }
    
    public void restore()
    {
      _target.set(_old_value);
    }
  }
  
  // replaces the requested host when set; taken from CURRENT_HOST_OVERRIDE on deserialization
  private transient String _host_override;
  
  // proxy used for connections when set; taken from CURRENT_PROXY_OVERRIDE on deserialization
  private transient Proxy _proxy_override;

  private int _perf_pref_connect = 0;
  private int _perf_pref_latency = 0;
  private int _perf_pref_bandwth = 0;
  private int _socket_timeout = 0; // 0 means no timeout
  /**
   * Runs only for constructed instances; readObject assigns a new ID to deserialized ones.
   */
  private transient int _factory_id = FACTORY_ID_COUNTER.incrementAndGet();
  
  private transient HostnameResolver _hostname_resolver;
  
  /** Source of IDs for socket factory objects. */
  private static final AtomicInteger FACTORY_ID_COUNTER = new AtomicInteger();
  
  /** Conveys the host name to be used as the "target host" when opening a network 
   * connection via future de-serialized factory instances. */
  private static final ThreadLocal<String> CURRENT_HOST_OVERRIDE = new InheritableThreadLocal<String>();
  
  /** Conveys the proxy to be associated when opening a network 
   * connection via future de-serialized factory instances. */
  private static final ThreadLocal<Proxy> CURRENT_PROXY_OVERRIDE = new InheritableThreadLocal<Proxy>();
  
  /** 
   * When enabled, connection errors are logged before being re-thrown.
   */
  public static boolean DEBUG_RETHROW_CONNECTION_ERRORS = DebugProperties.getDebugState("EngineClientSocketFactory.connection_errors"); //NON-NLS-NON-NLS
  /**
   * When enabled, logs every socket request together with the active overrides.
   */
  public static boolean DEBUG_CONNECT_REQUESTS = DebugProperties.getDebugState("EngineClientSocketFactory.connection_init"); //NON-NLS-NON-NLS
  public static boolean DEBUG_DESERIALIZE = DebugProperties.getDebugState("EngineClientSocketFactory.deserialize"); //NON-NLS-NON-NLS
  
  private static final long serialVersionUID = -1208817276786419879L;
}
