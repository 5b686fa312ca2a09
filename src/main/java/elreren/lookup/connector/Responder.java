package elreren.lookup.connector;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Answers the service's pings on the connector's response socket: each ping
 * is a connection that writes one byte, which is read before the connection is
 * closed. A connection that writes four bytes is a service's response, kept for
 * readConnectResponse. Runs on a daemon thread until the socket is closed.
 */
class Responder implements Runnable {
    private ServerSocket _responseSocket;
    private Thread _thread;
    private Integer _connectResponse;

    Responder(ServerSocket responseSocket) {
        _responseSocket = responseSocket;
        _thread = new Thread(this);
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Drops a response kept from earlier, such as a service's reply to DISCONNECT.
     */
    synchronized void clearConnectResponse() {
        _connectResponse = null;
    }

    /**
     * Waits for the next response that run takes off the response socket.
     */
    synchronized int readConnectResponse() throws InterruptedIOException {
        while( _connectResponse == null ) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        int applicationPort = _connectResponse;
        _connectResponse = null;
        return applicationPort;
    }

    public void run() {
        try {
            while( !_responseSocket.isClosed() ) {
                Socket socket = _responseSocket.accept();
                try {
                    byte[] buf = socket.getInputStream().readNBytes(4);
                    if( buf.length == 4 ) {
                        synchronized( this ) {
                            _connectResponse = ByteBuffer.wrap(buf).getInt();
                            notifyAll();
                        }
                    }
                }finally {
                    socket.close();
                }
            }
        }catch(IOException ex) {
            // The response socket was closed; nothing is left to answer.
        }
    }
}
