/*
 * Creates RMI client and server sockets bound to one local address, so RMI traffic uses a chosen
 * interface. Each socket is tracked through a weak reference in a shared list guarded by its own
 * monitor, and collected entries are pruned before each add. destroy closes every tracked socket
 * that is still reachable. When serialized, only the bind address is sent.
 */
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

@Deprecated
class BoundSocketFactory extends RMISocketFactory implements Serializable
{
  // Binds every created socket to a single local address and keeps weak
  //  references to them so they can be closed together in destroy().

  InetAddress bindAddress;
  private final Collection<Reference<Object>> _sockets = new LinkedList<Reference<Object>>();

  BoundSocketFactory( InetAddress adr )
  {
    bindAddress = adr;
  }

  public ServerSocket createServerSocket( int port) throws IOException
  {
    // 50 is the backlog of pending connections, and the socket listens only on bindAddress.
    ServerSocket socket = new ServerSocket(port, 50, bindAddress);

    synchronized (_sockets) {
      cleanupRefs();
      _sockets.add(new WeakReference<Object>(socket));
    }

    return socket;
  }

  public Socket createSocket( String host, int port) throws IOException
  {
    // Local port 0 lets the OS pick any free port on the bound address.
    Socket socket = new Socket(host, port, bindAddress, 0);

    synchronized (_sockets) {
      cleanupRefs();
      _sockets.add(new WeakReference<Object>(socket));
    }

    return socket;
  }

  /**
   * Callers must hold the _sockets lock, because this removes entries through the iterator.
   */
  private void cleanupRefs()
  {
    for( Iterator<Reference<Object>> i = _sockets.iterator(); i.hasNext(); ) {
      Reference<Object> reference = i.next();

      if (reference.get() == null)
        i.remove();
    }
  }

  public void destroy() throws IOException
  {
    synchronized (_sockets) {
      // Sockets already collected return null, fail both instanceof checks and are skipped, and
      // the references stay in the list.
      for( Reference<Object> reference : _sockets )
      {
        Object o = reference.get();
        if (o instanceof Socket) {
          close( (Socket) o );
        } else if (o instanceof ServerSocket) {
          close( (ServerSocket) o );
        }
      }
    }
  }

  private static void close(Socket socket) throws IOException
  {
    if (!socket.isClosed())
      socket.close();
  }

  private static void close(ServerSocket serverSocket) throws IOException
  {
    if (!serverSocket.isClosed())
      serverSocket.close();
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
    // Reached when a legacy remote engine sends an instance of this class.
    Debug.log.out( "Legacy Remote Engine Warning - recieved instance of " + this.getClass() );
    // The deserialized instance is used as is, and it arrives with an empty socket list.
    return this;
  }
}
