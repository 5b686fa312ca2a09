/*
 * Checks that a connection's response port still accepts TCP connections, by connecting and
 * writing one byte each interval on a daemon thread. The first IOException from connecting or
 * writing ends the loop and reports the connection to the handler as lost.
 */
package elreren.lookup.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Pings a connector at an interval to determine if the connections are still
 * alive and kicking.
 */
class Pinger implements Runnable {
    private Thread _thread;
    private Connection _connection;
    /**
     * Default in milliseconds, kept when the constructor gets zero or a negative interval.
     */
    private int _interval = 10000;
    private ConnectionHandler _connectionHandler;

    Pinger(Connection connection, int interval, ConnectionHandler connectionHandler) {
        _connection = connection;
        if( interval > 0 ) {
            _interval = interval;
        }
        _connectionHandler = connectionHandler;
        _thread = new Thread(this);
        _thread.setDaemon(true);
        _thread.start();
    }

    public void run() {
        try {
            while( true ) {
                boolean isInterrupted = Thread.interrupted();
                if( isInterrupted ) return;

                // A fresh socket each round; a refused or failed connect throws and counts as a
                // lost connection.
                Socket socket = new Socket(_connection.getAddress(), _connection.getPort());
                OutputStream out = socket.getOutputStream();
                out.write(1);
                out.flush();
                out.close();
                socket.close();
                try {
                    Thread.sleep(_interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Called at most once per pinger, since the loop has already ended.
            _connectionHandler.lost(_connection);
        }
    }
}
