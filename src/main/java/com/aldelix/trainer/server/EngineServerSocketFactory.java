package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Provides control over the server-side TCP sockets used to engage the RMI-enabled WPI Engine.<p>
 * 
 * This class should not be instantiated directly, but rather checked out via 
 * {@link #registerInstance(String)}.  Deserialized instances which are equal to a registered 
 * local instance are resolved to that local instance.
 * 
 * @see EngineClientSocketFactory
 */
public class EngineServerSocketFactory implements RMIServerSocketFactory, Serializable
{
  private EngineServerSocketFactory(InetAddress addy)
  {
    _bind_address = addy;
  }
  
  /**
   * {@inheritDoc}
   */
  public ServerSocket createServerSocket(int port) throws IOException
  {
    // A non-registered instance is only logged with a stack trace; the server socket is still
    // created.
    if (!LOCAL_FACTORIES.contains(this))
    {
      Debug.log.out("EngineServerSocketFactory - operating on non-local factory", new Exception()); //NON-NLS
    }
    
    try
    {
      // A null _bind_address binds to all local addresses.
      ServerSocket ss = new ServerSocket();
      if (_performance_preferences != null)
      {
        // The order is connection time, latency, bandwidth. The setter guarantees exactly three
        // entries.
        ss.setPerformancePreferences(_performance_preferences[0], _performance_preferences[1], _performance_preferences[2]);
      }
      try
      {
        ss.bind(new InetSocketAddress(_bind_address, port), _backlog);
      }
      catch(IOException be)
      {
        ss.close();
        throw be;
      }
      return ss;
    }
    catch(IOException ie)
    {
      Debug.log.out("EngineServerSocketFactory - unable to open server socket on port " + port, ie); //NON-NLS
      throw ie;
    }
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares. A null preferences array hashes to 0.
    int result = Utils.lookupHash(_bind_address);
    
    result ^= getClass().hashCode();
    result ^= Integer.rotateLeft(_backlog, 5);
    result ^= Arrays.hashCode(_performance_preferences);
    
    return result;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    
    if (!(o instanceof EngineServerSocketFactory))
    {
      return false;
    }
    
    EngineServerSocketFactory that = (EngineServerSocketFactory)o;
    
    if (!Utils.equal(this._bind_address, that._bind_address))
    {
      return false;
    }
    
    if (!Arrays.equals(this._performance_preferences, that._performance_preferences))
    {
      return false;
    }
    
    if (this._backlog != that._backlog)
    {
      return false;
    }
    
    return true;
  }

  /** 
   * Sets up the priorities for performance-based decisions with regards to how a {@code ServerSocket} is 
   * opened.
   * @param preferences The array of length three containing all of the preferences.  A value 
   * of {@code null} implies that the default Java implementation should be used.
   * @throws IllegalArgumentException If {@code preferences} is not {@code null} and the length of the
   * array is not precisely three.
   * @see ServerSocket#setPerformancePreferences(int, int, int)
   */
  @SuppressWarnings("hiding")
  public void setPerformancePreferences(int[] preferences)
  {
    if ((preferences != null) && (preferences.length != 3))
    {
      throw new IllegalArgumentException("Three preferences required, was instead supplied " + preferences.length); //NON-NLS
    }
    // The array is stored as given, so the caller must not change it afterwards, because it feeds
    // equals and hashCode.
    _performance_preferences = preferences;
  }
  
  public void setBacklog(int backlog)
  {
    // Negative values clamp to 0, which ServerSocket treats as its default backlog.
    _backlog = Math.max(backlog, 0);
  }
  
  public String getBindingAddressName() throws UnknownHostException
  {
    InetAddress addy = _bind_address;
    if (addy == null)
    {
      // With no bind address, this reports the local host's address, not the wildcard address.
      addy = InetAddress.getLocalHost();
    }
    return addy.getHostAddress();
  }
  
  public InetAddress getBindingAddress()
  {
    return _bind_address;
  }
  
  private Object readResolve() throws ObjectStreamException
  {
    // The first registered factory equal to the deserialized copy replaces it. An unmatched copy
    // is kept and will log a warning when it creates a server socket.
    for(EngineServerSocketFactory local_factory : LOCAL_FACTORIES)
    {
      if (equals(local_factory))
      {
        return local_factory;
      }
    }
    return this;
  }

  /** 
   * Returns an instance of {@link EngineServerSocketFactory} bound to 
   * the supplied address.  The returned instance is tracked and can be returned 
   * after subsequent deserialization of a remote call.
   */
  static public EngineServerSocketFactory registerInstance(String address)
  {
    InetAddress addy = null;
    // A null address, or one that fails to resolve, yields a factory bound to all local addresses.
    // A resolution failure is only logged.
    if (address != null)
    {
      try
      {
        addy = InetAddress.getByName(address);
      }
      catch(UnknownHostException uhe)
      {
        Debug.log.out("EngineServerSocketFactory: unable to resolve address " + address, uhe);  
      }
    }
    EngineServerSocketFactory result = new EngineServerSocketFactory(addy);
    // Every call adds a new entry, even one equal to an earlier entry. readResolve returns the
    // first match.
    LOCAL_FACTORIES.add(result);
    return result;
  }
  
  /**
   * Optional performance preferences.<br>
   * Null means rely on the default Java sockets implementation, 
   * an array of length three indicates the specified preferences are applicable 
   * to the underlying {@link ServerSocket}.
   */
  private int[] _performance_preferences = null;
  
  /**
   * The maximum queue length for incoming connection indications (a request to connect). 
   * If a connection indication arrives when the queue is full, the connection is 
   * refused. The default is 25.
   */
  private int _backlog = 25;
  
  /**
   * The local address server sockets are bound to.
   * Null implies binding to all local addresses.
   */
  private final InetAddress _bind_address;
  
  private static final Collection<EngineServerSocketFactory> LOCAL_FACTORIES = new LinkedList<EngineServerSocketFactory>();
  private static final long serialVersionUID = -5001670154788150021L;
}
