package com.dalvinia.net.http.proxy;

/**
 * Exception when user enters an invalid HTTP proxy configuration
 *
 */
public class InvalidProxyConfigurationException extends Exception {
    /**
     * Thrown by configuration listeners; in ProxyConfigurationChangeDispatcher it stops the
     * remaining listeners.
     */
    public InvalidProxyConfigurationException() {
    }
    
    public InvalidProxyConfigurationException(String msg) {
        super(msg);
    }
}
