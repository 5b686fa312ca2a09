package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.ListDrivenClient;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 *  Blocking URL request that works in synchronous mode.
 * <p>
 * Unless you need to extend this class for some reason, recommend creating this 
 * with an anonymous subclass:
 * <pre>
 *    UrlDownloader d = new UrlDownloader() {
 *      protected void doWork(){
 *          HttpResponse r = getUrl("https://www.example.com");
 *      }
 *    };
 * </pre> 
 * 
 */
public abstract class UrlDownloader extends TimerTask implements ConnectionListener, TransactionListener {
    
    
    /**
     * Called from run(). The client is stopped after it returns or throws.
     */
    protected abstract void doWork();
    

    public UrlDownloader() {
    }
    
    
    /**
     *  Returns the web resource at the url. If the response is a 200, the response is non-null.
     * Redirects are handled internally, and the 200 is from the final redirected URL,
     * if any. The timeout is SystemProperties.getSupportServletTimeout().
     */
    protected synchronized HttpResponse getUrl(String url){
        return getUrl(url, false);
    }
    
    
    
    /**
     *  Returns the web resource at the url. If the response is a 200, the response is non-null.
     * Redirects are handled internally, and the 200 is from the final redirected URL,
     * if any. The timeout is SystemProperties.getSupportServletTimeout(). Internally, this recursively
     * calls itself to follow redirects.
     */
    protected synchronized HttpResponse getUrl(String url, boolean following_forward){
        // Only a top-level call clears the chain, so loop detection spans every hop of one
        // redirect sequence.
        if( ! following_forward) _forward_chain.clear();
        // Creates the client once and reuses it for later calls on this downloader.
        initNetworking();
        _error = null;
        // Cleared so a result left from the previous request cannot end the wait early.
        _response = null;
        
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.createGET(new HttpUrl(url), _proxy.useProxy()));
        
        try {
            _client.addTransaction(txn);
            do {
                // Looped to absorb spurious wakeups. wait() releases the monitor so the
                // synchronized callbacks can set a result. It has no timeout of its own; only the
                // socket timeout bounds it.
                wait();
            } while(_error == null && _response == null);
            
        } catch(InterruptedException ie){
            Debug.log.out("UrlDownloader.getUrl() - unable to complete " + url, ie);
            _client.stop();
            return null;
        }
            
        if(_error != null){
            Debug.log.out("UrlDownloader.getUrl() - " + url + " - " + _error);
            return null;
        }
        
        int status = _response.getStatusLine().getStatusCode();
        // Only 301 and 307 are followed. Other redirects, and a 301 or 307 without a Location
        // header, fall through and return null.
        if(status == 301 || status == 307){
            String new_url = _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
            if(new_url != null){
                
                //Avoid looping forever
                if(_forward_chain.indexOf(new_url) >= 0){
                    // A self-redirect A to A is caught on the second hop: the first hop adds A to
                    // the chain, so the second finds it.
                    Debug.log.out("UrlDownloader.getUrl() - found loop in forward chain: " + new_url);
                    return null;
                }
                
                //Keep chain up to date
                _forward_chain.add(url);
                
                // Each hop adds one level of recursion; the only limit is loop detection.
                return getUrl(new_url, true);
            }
        } else if(status == 200){
            return _response;
        }
        
        Debug.log.out("UrlDownloader.getUrl() - unexpected status on " + url + " - " + _response.getStatusLine());
        return null;
    }
    
    
    private void initNetworking(){
        if(_client != null) return;
        
        // Proxy settings are read once, when the client is created.
        _proxy = ProxyAddressFactoryFactory.createDirectRepresentation(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
        NetworkContext context = new NetworkContext(_proxy, null);
        context.setPreserveRawContent(false);
        // Raw content is not kept, and each host gets at most one connection.
        context.setMaxConnectionsPerHost(1);
        SystemProperties props = SystemProperties.getInstance();
        // This is the only timeout bounding the wait in getUrl.
        context.setSocketTimeout(props.getSupportServletTimeout().toMilliSeconds());
        
        _client = new ListDrivenClient();
        _client.setContext(context);
        _client.start();
        // Registered before any transaction is added, so every connection gets the transaction
        // listener.
        _client.addConnectionListener(this);
    }
    
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void run(){
        try {
            doWork();
        } catch(Exception ex){
            Debug.log.out("UrlDownloader.run() - unexpected exception thrown from doWork()", ex);
        } finally {
            // _client is null if doWork never fetched a URL.
            if(_client != null) {
                _client.stop();
                _client = null;
            }
        }
    }

    public void connectionOpened(ChannelConnectionHandler connection) {
    }

    public void connectionClosed(ChannelConnectionHandler connection, com.aldelix.util.Error error) {
    }

    /**
     *  Implementation of Connection listener interface. Called when a connection is created. 
     * We listen on all resource loading transactions.
     */
    public void connectionInitiated(ChannelConnectionHandler connection) {
        // Required for responseCompleted and transactionFailure to reach this object and wake
        // getUrl.
        connection.addTransactionListener(this);
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection) {
    }

    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection) {
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection) {
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection) {
    }

    public synchronized void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn) {
        // Assumes the connection is a ServerConnectionHandler; the response is copied from it
        // before waking getUrl.
        _response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler)conn).peekResponse());
        this.notify();
    }

    public synchronized void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection, com.aldelix.util.Error error) {
        _error = error;
        this.notify();
    }

    
    private HttpResponse _response;
    private com.aldelix.util.Error _error;
    private iProxyAddressFactory _proxy;
    private ListDrivenClient _client;
    private ArrayList<String> _forward_chain = new ArrayList<String>();
}
