/*
 * Timer task base that lets a subclass's doWork fetch URLs one at a time over HTTP. getUrl creates
 * a single client on first use, queues a GET and waits on this object until a listener callback
 * stores a response or an error and calls notify. Redirects are followed by recursion while
 * visited URLs are checked for loops. After doWork, the client is stopped and discarded, so the
 * next run builds a new one.
 */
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

public abstract class UrlDownloader extends TimerTask implements ConnectionListener, TransactionListener {

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception ex) {
            Debug.log.out("UrlDownloader.run() - unexpected exception thrown from doWork()", ex);
        } finally {
            // Runs even when doWork throws; clearing the field lets initNetworking create a new
            // client on the next run.
            if (_client != null) {
                _client.stop();
                _client = null;
            }
        }
    }

    protected abstract void doWork();

    protected synchronized HttpResponse getUrl(String url) {
        return getUrl(url, false);
    }

    protected synchronized HttpResponse getUrl(String url, boolean continuing) {
        // A new request starts a new redirect chain, while redirect recursion passes true to keep
        // the URLs already visited.
        if (!continuing) {
            _forward_chain.clear();
        }
        this.initNetworking();
        // Cleared so values left from a previous request do not end the wait loop at once.
        _error = null;
        _response = null;
        HttpTransaction transaction = new HttpTransaction();
        transaction.setRequest(HttpRequestFactory.createGET(new HttpUrl(url), _proxy.useProxy()));
        try {
            _client.addTransaction(transaction);
            do {
                // The loop guards against spurious wakeups; the callbacks set the fields and
                // notify while holding this same lock, which wait releases.
                this.wait();
            } while ((_error == null) && (_response == null));
        } catch (InterruptedException ex) {
            Debug.log.out("UrlDownloader.getUrl() - unable to complete " + url, ex);
            _client.stop();
            return null;
        }
        if (_error != null) {
            Debug.log.out("UrlDownloader.getUrl() - " + url + " - " + _error);
            return null;
        }
        switch (_response.getStatusLine().getStatusCode()) {
            case 200:
                return _response;
            case 301:
            case 307: {
                    String relocated_url = _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
                if (relocated_url != null) {
                    // Example: A redirects to B, so A is added to the chain; if B then redirects
                    // back to A, A is found at index 0 and null is returned.
                    int loop_start = _forward_chain.indexOf(relocated_url);
                    if (loop_start >= 0) {
                        Debug.log.out("UrlDownloader.getUrl() - found loop in forward chain: " + relocated_url);
                        return null;
                    }
                    _forward_chain.add(url);
                    return getUrl(relocated_url, true);
                }
            }   
            // A 301 or 307 without a Location header falls through to here and is logged as an
            // unexpected status.
            default:
                Debug.log.out("UrlDownloader.getUrl() - unexpected status on " + url + " - " + _response.getStatusLine());
                return null;
        }
    }

    private void initNetworking() {
        if (_client != null) {
            return;
        }
        // The client uses the default proxy configuration, one connection per host and the support
        // servlet timeout, and does not keep raw content.
        _proxy = ProxyAddressFactoryFactory.createDirectRepresentation(ProxyConfigurationManager.getInstance().getDefaultConfiguration());
        NetworkContext ncontext = new NetworkContext(_proxy, null);
        ncontext.setPreserveRawContent(false);
        ncontext.setMaxConnectionsPerHost(1);
        ncontext.setSocketTimeout(SystemProperties.getInstance().getSupportServletTimeout().toMilliSeconds());
        _client = new ListDrivenClient();
        _client.setContext(ncontext);
        _client.start();
        // As connection listener, this object is attached by connectionInitiated as transaction
        // listener on each new channel, which is how response and failure callbacks reach it.
        _client.addConnectionListener(this);
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler channel) {
        // do nothing;
    }

    @Override
    public void connectionClosed(ChannelConnectionHandler channel, com.aldelix.util.Error cause) {
        // do nothing;
    }

    @Override
    public void connectionInitiated(ChannelConnectionHandler channel) {
        channel.addTransactionListener(this);
    }

    @Override
    public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler channel) {
        // do nothing;
    }

    @Override
    public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler channel) {
        // do nothing;
    }

    @Override
    public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler channel) {
        // do nothing;
    }


    @Override
    public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler channel) {
        // do nothing;
    }
    

    @Override
    public synchronized void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler channel) {
        // Stores the result of cloneResponse on the channel's response and wakes the thread
        // waiting in getUrl; being synchronized makes notify legal and the write visible to that
        // thread.
        _response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler) channel).peekResponse());
        this.notify();
    }

    @Override
    public synchronized void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler channel, com.aldelix.util.Error cause) {
        // Waking getUrl with an error set makes it log the cause and return null.
        _error = cause;
        this.notify();
    }

    private iProxyAddressFactory _proxy;
    private ListDrivenClient _client;
    private com.aldelix.util.Error _error;
    private HttpResponse _response;
    private ArrayList<String> _forward_chain = new ArrayList<>();

}
