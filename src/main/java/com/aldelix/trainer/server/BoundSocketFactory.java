package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Simple factory to provide control over the binding address for TCP sockets.
 * Instances are serializable, so they can be sent over the wire.
 * 
 * @deprecated
 */
@Deprecated
// Used with remote engines
class BoundSocketFactory extends RMISocketFactory implements Serializable
{
  BoundSocketFactory(InetAddress bindAddress)
  {
    this.bindAddress = bindAddress;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Note that the returned {@code ServerSocket} is weak referenced, 
   * so that it can be closed via {@link #destroy()}.
   */
  @SuppressWarnings("hiding")
  @Override
  public ServerSocket createServerSocket(int port) throws IOException
  {
    // The backlog is fixed at 50. A null bindAddress binds to all local addresses.
    ServerSocket ss = new ServerSocket(port, 50, bindAddress);
    synchronized (_sockets)
    {
    cleanupRefs();
    // A weak reference lets the caller's socket still be collected once unused; collected entries
    // are pruned in cleanupRefs.
    _sockets.add(new WeakReference<Object>(ss));
    }
    return ss;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Note that the returned {@code Socket} is weak referenced, 
   * so that it can be closed via {@link #destroy()}.
   */
  public Socket createSocket(String host, int port) throws IOException
  {
    // Local port 0 lets the system choose an ephemeral port while binding to bindAddress.
    Socket s = new Socket(host, port, bindAddress, 0);
    synchronized (_sockets)
    {
    cleanupRefs();
    _sockets.add(new WeakReference<Object>(s));
    }
    return s;
  }  
  
  /**
   * Runs on every socket creation, so references to collected sockets do not accumulate in
   * _sockets.
   */
  private void cleanupRefs()
  {
    // Clean out any Socket references which have since gone null
    
    for(Iterator<Reference<Object>> it = _sockets.iterator(); it.hasNext();)
    {
      Reference<Object> r = it.next();
      if (r.get() == null)
      {
        it.remove();
      }
    }
  }
  
  /**
   * Closes every tracked socket that is still reachable and not already closed. The references
   * themselves stay in the list.
   */
  public void destroy() throws IOException
  {
    synchronized (_sockets)
    {
    for(Reference<Object> r : _sockets)
    {
      Object o = r.get();
      if (o instanceof Socket)
      {
        close((Socket)o);
      }
      else if (o instanceof ServerSocket)
      {
        close((ServerSocket)o);
      }
    }
    }
  }
  
  private static void close(Socket s) throws IOException
  {
    if (!s.isClosed())
    {
      s.close();
    }
  }
  
  private static void close(ServerSocket ss) throws IOException
  {
    if (!ss.isClosed())
    {
      ss.close();
    }
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Local socket references are not sent; the receiver gets an empty list.
    ObjectOutputStream.PutField fields = out.putFields();
    fields.put("bindAddress", bindAddress);
    fields.put("_sockets", new LinkedList<Reference<Object>>());
    out.writeFields();
  }

  Object readResolve() throws ObjectStreamException
  {
    // Kept for compatibility with legacy remote engines; only logs a warning.
    Debug.log.out("Legacy Remote Engine Warning - recieved instance of " + this.getClass()); //NON-NLS
    // Returns this, so the deserialized instance is used as-is.
    return this; //just a do-nothing surrogate
  }
  
  InetAddress bindAddress;
  
  private final Collection<Reference<Object>> _sockets = new LinkedList<Reference<Object>>();
}
