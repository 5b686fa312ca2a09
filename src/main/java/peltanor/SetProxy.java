/*
 * Declares three methods implemented in native code, so their library must be loaded before any is
 * called or the JVM throws UnsatisfiedLinkError. The two callbacks are empty and do nothing unless
 * a subclass overrides them.
 */
package peltanor;

public class SetProxy {
    public native void setInProcessProxyServer(String server) throws Exception;
    public native void setNextInstanceProxyServer(String exe_name, int num_url_patterns, int timeout_seconds, String proxy) throws Exception; 
    /**
     * Static, so it is called without an instance.
     */
    public native static void browserProcessDestroyed();
    
    public void onTimeout() 
    {
    }

    public void onSetProxy() 
    {
    }

}
