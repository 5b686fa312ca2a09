/*
 * Contract for an HTTP server: choosing a port, starting and stopping, a security flag, a network
 * context, and registering server and connection listeners.
 */
package com.dalvinia.net.http.server;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ConnectionListener;

import java.io.IOException;

public interface HttpServer 
{    
    public void setPort(int port);
    public int getPort();
    
    
    public void start() throws IOException;
    
    
    public void stop();
    public boolean isRunning();
    
    
    public void setContext(NetworkContext context);
    
    public boolean isSecure();
    
    public void setSecure(boolean secure);
    
    
    void addHttpServerListener(HttpServerListener listener);
    void removeHttpServerListener(HttpServerListener listener);
    
    void addConnectionListener(ConnectionListener listener);
    void removeConnectionListener(ConnectionListener listener);
    
}
