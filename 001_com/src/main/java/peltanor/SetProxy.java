package peltanor;

/**
 * Calling the native methods without their library loaded throws UnsatisfiedLinkError.
 */
public class SetProxy {
    public native void setInProcessProxyServer(String server) throws Exception;
    public native void setNextInstanceProxyServer(String server, int num_url_patterns, int bypass_localhost, String url_patterns_un) throws Exception; 
    public native static void browserProcessDestroyed();
    
    /**
     * Does nothing here.
     */
    public void onTimeout() 
    {
    }

    public void onSetProxy() 
    {
    }

}
