/*
 * Static-file HTTP server: the constructor creates and starts one FileServerWorker for the root.
 * Each accepted connection gets a whole-message browser handler registered with that shared
 * worker, so requests from all connections are answered one at a time.
 */
package com.dalvinia.net.http.server.file;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.server.BaseServer;

import java.io.File;

public class FileBasedWebServer extends BaseServer {

    public FileBasedWebServer(NetworkContext context, String fileroot) {
        this(context, new File(fileroot));
    }    
    
    public FileBasedWebServer(NetworkContext context, File fileroot) {
        super(null, context);
        _worker = new FileServerWorker(fileroot);
        _worker.start();
    }

    protected ChannelConnectionHandler handleConnection(
            ChannelConnection connection) {

        BrowserConnectionHandler handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler( _runner, connection, isSecure());
        // Registration routes every completed request on this connection into the worker's queue.
        handler.addTransactionListener(_worker);

        return handler;
    }

    private FileServerWorker _worker = null;
    
}
