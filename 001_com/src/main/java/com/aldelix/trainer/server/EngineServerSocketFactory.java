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
import java.util.LinkedList;

/**
 *  A factory for creating server sockets used to service RMI requests from playback engine
 *  clients, optionally bound to a specific local address.
 *
 *  <p>Instances are created through registerInstance and tracked in a local collection, so
 *  that deserialized copies resolve to the equivalent locally registered factory.</p>
 */

public class EngineServerSocketFactory implements RMIServerSocketFactory, Serializable
{
  /**
   * Constructs the socket factory.
   */

  private EngineServerSocketFactory(InetAddress addy)
  {
    _bind_address = addy;
  }

  
  /**
   *  <p>Create a new local server-side socket for the requested port.</p>
   *
   *  <p>If this factory is not one of the locally registered instances, an exception is
   *  printed to the log file to accompany the socket creation request.</p>
   *
   * @param port		The port number to use for the server socket.
   * @return   		A server socket listening on the specified port.
   *
   * @throws <tt>java.io.IOException</tt> upon failing to open a server socket on the requested port.
   */

  public ServerSocket createServerSocket(int port) throws IOException
  {
    // contains uses equals, so an equal deserialized copy counts as local. A non-local factory is
    // logged with a stack trace but still creates the socket.
    if(!LOCAL_FACTORIES.contains(this))
      Debug.log.out("EngineServerSocketFactory - operating on non-local factory", new Exception());

    try
    {
      // A null bind address listens on all local addresses, port 0 picks a free port, and a
      // backlog of 0 uses the platform default.
      ServerSocket ss = new ServerSocket();

      if(_performance_preferences != null)
        ss.setPerformancePreferences(_performance_preferences[0],
                                     _performance_preferences[1],
                                     _performance_preferences[2]);

      try
      {
        ss.bind(new InetSocketAddress(_bind_address, port), _backlog);
      }
      catch(IOException be)
      {
        ss.close();
        throw(be);
      }

      return(ss);
    }
    catch(IOException ie)
    {
      Debug.log.out("EngineServerSocketFactory - unable to open server socket on port " + port, ie);

      throw(ie);
    }
  }


  /**
   * Mixes the same three fields equals compares. All of them can change after registration, which
   * changes the hash.
   */
  @Override
  public int hashCode()
  {
    return(Utils.lookupHash(_bind_address)            ^
           getClass().hashCode()                      ^
           Integer.rotateLeft(_backlog, 5)            ^
           Arrays.hashCode(_performance_preferences));
  }


  /**
   *  This instance will treat the two objects as being the same if they will bind to the same
   *  address with the same socket settings (performance preferences and backlog).
   *
   * @param o Another server socket factory.
   * @return <code>true</code> if the two objects are equivalent, <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object o)
  {
    if(o == this)
      return(true);

    if(!(o instanceof EngineServerSocketFactory))
      return(false);

    EngineServerSocketFactory that = (EngineServerSocketFactory) o;

    return(Utils.equal(_bind_address, that._bind_address)                          &&
           Arrays.equals(_performance_preferences, that._performance_preferences)  &&
           _backlog == that._backlog);
  }

  
  /**
   *  Sets performance preferences for any sockets created by methods on the socket factory(s).
   *
   *  @see java.net.Socket#setPerformancePreferences(int, int, int)
   *
   *  @param prefs  An int[] containing three preference levels, or null for none.
   */
  public void setPerformancePreferences(int [] prefs)
  {
    // null clears the preferences, and any length other than 3 is rejected. The array is kept as
    // given, so later edits to it change equality and hash.
    if(prefs != null && prefs.length != 3)
      throw(new IllegalArgumentException("Three preferences required, was instead supplied " + prefs.length));

    _performance_preferences = prefs;
  }


  /**
   *  Sets the listen queue backlog of this factory. Negative values are treated as 0.
   *
   * @param backlog The number of incoming connections to hold in the queue for servicing.
   */
  public void setBacklog(int backlog)
  {
    // Clamped at 0, which ServerSocket treats as its default backlog.
    _backlog = Math.max(backlog, 0);
  }

  
  /**
   *  Returns the textual IP address of the binding address, or of the local host if no
   *  binding address has been assigned.
   *
   *  @throws java.net.UnknownHostException upon local host resolution issues.
   * @return The IP address string of the binding address.
   */
  public String getBindingAddressName() throws UnknownHostException
  {
    InetAddress addy = _bind_address;

    if(addy == null)
      addy = InetAddress.getLocalHost();

    return(addy.getHostAddress());
  }


  /**
   *  Method to determine if an explicit binding address has been assigned to the parent
   *  factory. If an address is set, the returned object will be non-null.
   *
   *  @return An InetAddress, or null if the default address shall be used.
   */

  public InetAddress getBindingAddress()
  {
    return(_bind_address);
  }

  
  /**
   * Swaps a deserialized copy for the first registered factory with equal settings. With no match,
   * the copy itself is kept.
   */
  private Object readResolve() throws ObjectStreamException
  {
    for(EngineServerSocketFactory factory : LOCAL_FACTORIES)
    {
      if(equals(factory))
      {
        return(factory);
      }
    }

    return(this);
  }

  
  
  /**
   *  Method to transparently resolve addresses and call the private constructor, tracking the
   *  result in a global collection so it may be referenced by serialized instances of this
   *  class.
   */
   
  public static EngineServerSocketFactory registerInstance(String address)
  {
    // An address that cannot be resolved is logged, and the factory gets a null address, which
    // binds to all local addresses.
    InetAddress addy = null;

    if(address != null)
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

    // Every call adds a new entry, even if an equal factory is already registered; readResolve
    // returns the earliest one.
    LOCAL_FACTORIES.add(result);

    return(result);
  }

  private int[] _performance_preferences = null;

  private int _backlog = 25;

  private final InetAddress _bind_address;

  
  private static final long serialVersionUID = -5001670154788150021L;
  /**
   * Entries are only ever added, never removed.
   */
  private static final Collection<EngineServerSocketFactory> LOCAL_FACTORIES = new LinkedList<EngineServerSocketFactory>();
}
