package elreren.lookup.connector;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Answers the service's pings on the connector's response socket: each ping
 * is a connection that writes one byte, which is read before the connection is
 * closed. Runs on a daemon thread until the socket is closed.
 */
class Responder implements Runnable {
    private ServerSocket _responseSocket;
    private Thread _thread;

    Responder(ServerSocket responseSocket) {
        _responseSocket = responseSocket;
        _thread = new Thread(this);
        _thread.setDaemon(true);
        _thread.start();
    }

    public void run() {
        try {
            while( !_responseSocket.isClosed() ) {
                Socket socket = _responseSocket.accept();
                try {
                    InputStream in = socket.getInputStream();
                    in.read();
                }finally {
                    socket.close();
                }
            }
        }catch(IOException ex) {
            // The response socket was closed; nothing is left to answer.
        }
    }
}
