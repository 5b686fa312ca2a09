/*
 * Checks whether a proxy settings object works by fetching an HTTP URL and/or a secure URL through
 * it. start builds a proxy address factory from the settings, asks it whether each URL needs a
 * proxy, creates GET transactions, and hands them to a TransactionRunner with this object as
 * listener. When the runner finishes, each response is judged, the combined result is stored for
 * isSuccess, and ProxyTestListener targets are notified through a MethodDispatcher proxy. Failures
 * before the runner starts also notify the listeners.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.TransactionRunner;
import com.dalvinia.net.http.client.TransactionRunnerListener;
import com.dalvinia.util.MethodDispatcher;

public class ProxyTester implements TransactionRunnerListener
{
    /**
     * Either URL may be null or empty, which skips that part of the test.
     */
    public ProxyTester( final String test_url, final String ssl_url, final BrowserProxySettings settings )
    {
        _http_url = test_url;
        _ssl_url = ssl_url;
        _settings = settings;
    }
    
    public void start()
    {
        // Reset at the start so each run reports its own result.
        _success = false;
        final BrowserProxySettings proxy = _settings;
        if( _debug_proxy_test )
        {
            Debug.log.out( "ProxyTester.start() - testing:" + proxy.getName() + proxy );
        }
        
        // If the factory cannot be built, listeners are told the test finished and the test ends
        // without using this plain context.
        NetworkContext context = new NetworkContext();
        try
        {
            // If the settings cannot produce a factory, listeners are told the test finished while
            // _success is still false.
            final iProxyAddressFactory address_factory = ProxyAddressFactoryFactory.create( proxy );
            context = new NetworkContext( address_factory );
        }
        catch( final Exception e )
        {
            Debug.log.out( "ProxyTester.start() - Unable to create ProxyCalculator", e );
            _listener.proxyTestFinished();
            return;
        }

        HttpRequest req;
        if( _http_url != null && _http_url.length() > 0 )
        {
	        boolean use_proxy = false;
            try {
                // A non-null proxy address means this URL goes through a proxy; the flag tells
                // createGET how to form the request. A failure here ends the test through the
                // normal completion path.
                if( context.getProxyCalculator().getProxyAddress(
                                new HttpUrl(_http_url).getHost(), _http_url ) != null )
                {
                    use_proxy = true;
                }
            } catch( final Exception e ) {
                Debug.log.out( "ProxyTester.start() - unable to determine proxy for " + _http_url, e );
                transactionRunnerFinished();
                return;
            }

            req = HttpRequestFactory.createGET( _http_url, use_proxy );
            _http_txn = new HttpTransaction();
            _http_txn.setRequest( req );
        }
        if( _ssl_url != null && _ssl_url.length() > 0 )
        {
	        boolean use_proxy = false;
            try {
                if( context.getProxyCalculator().getProxyAddress(
                                new HttpUrl(_ssl_url).getHost(), _ssl_url ) != null )
                {
                    use_proxy = true;
                }
            } catch( final Exception e ) {
                Debug.log.out( "ProxyTester.start() - unable to determine proxy for " + _ssl_url, e );
                transactionRunnerFinished();
                return;
            }

	        // Same decision as for the HTTP URL, made separately because the secure URL may
	        // resolve to a different proxy or to none.
	        req = HttpRequestFactory.createGET( _ssl_url, use_proxy );
            _ssl_txn = new HttpTransaction();
	        _ssl_txn.setSecure(true);
            _ssl_txn.setRequest( req );
        }
        
        // Holds only the transactions that were created, HTTP first. evaluateResults relies on
        // this order to index the runner's errors.
        final HttpTransaction[] list;
        if( _http_txn == null )
        {
            list = new HttpTransaction[1];
            list[0] = _ssl_txn;
        }
        else if( _ssl_txn == null )
        {
            list = new HttpTransaction[1];
            list[0] = _http_txn;
        }
        else
        {
            list = new HttpTransaction[2];
            list[0] = _http_txn;
            list[1] = _ssl_txn;
        }
        
        _runner = new TransactionRunner( list, context );
        
        // The listener is registered before start so the completion callback cannot be missed.
        _runner.addTransactionRunnerListener(this);
        _runner.start();
    }
    
    public void stop()
    {
        // Only valid after start has created a runner.
        _runner.stop();
    }
        
    public boolean isSuccess()
    {
        return _success;
    }

    @Override
    public void transactionRunnerFinished() 
    {
       	// Results are evaluated before listeners are notified, so isSuccess is already final
       	// inside proxyTestFinished.
       	evaluateResults();
   	
		if( _debug_proxy_test )
		{
	      	Debug.log.out("ProxyTester.handleCompletion() - finished: success=" + _success );
		}

        _listener.proxyTestFinished();
    }
    
    private void evaluateResults()
    {
        // Mirrors the transaction list order: with both URLs, HTTP is index 0 and SSL is index 1;
        // with only SSL, SSL is index 0.
        int error_index = 0;
    		if( _http_txn != null )
        {
    			_http_success = evaluateResults( _http_txn, error_index++ );  
        }
        if( _ssl_txn != null )
        {
        		_ssl_success = evaluateResults( _ssl_txn, error_index++ );
        }
    		// A missing transaction counts as passed. For example, an HTTP-only test that gets a
    		// 200 response succeeds.
    		_success = (_http_txn == null || _http_success) && (_ssl_txn == null || _ssl_success);
    }
    
    private boolean evaluateResults( final HttpTransaction txn, final int error_index )
    {
        final HttpResponse response = txn.getResponse();
        if( response != null )
        {
			final int status_code = response.getStatusLine().getStatusCode();
			// Any status below 400 passes, redirects included, since reaching the target shows the
			// proxy path works.
			if( status_code < 400 )
			{
			    return true;
			}
			else if( status_code == HttpConstants.CLIENT_UNAUTH )
			{
			    // Unauthorized, check caused by proxy?
			    final HeaderSet headers = response.getHeaders();
			    // Unauthorized passes only when the target asked for credentials
			    // (WWW-Authenticate) and no Proxy-Authenticate header is present. That shows the
			    // proxy forwarded the request.
			    if( headers.findHeaderByID(HeaderID.PROXY_AUTHENTICATE) < 0
			            && headers.findHeaderByID(HeaderID.WWW_AUTHENTICATE) >= 0 )
			    {
			        // proxy didn't require authentication, we accept result
			        return true;
			    }
			}
        }
        else if( _debug_proxy_test )
        {
            // With no response, details are logged only when proxy-test debugging is on; the
            // result is false either way.
            Debug.log.out( "ProxyTester.evaluateResults() - transaction failed for "
                			+ txn.getRequest().getFullURL(txn.isSecure()) );

            // The runner's error array is indexed by transaction position, matching error_index.
            final com.aldelix.util.Error error = _runner != null ? _runner.getErrors()[error_index] : null;
            if( error != null )
            {
            		Debug.log.out( error.getDescription(), error.getException() );
            }
        }
        return false;
    }

    public void addProxyTestListener( final ProxyTestListener listener ) 
    {
        _listener_manger.addTarget( listener );
    }
    
    public void removeProxyTestListener( final ProxyTestListener listener ) 
    {
        _listener_manger.removeTarget( listener );
    }
    
    private MethodDispatcher _listener_manger = new MethodDispatcher( ProxyTestListener.class );
    /**
     * Calls on this proxy are passed to the targets added through addProxyTestListener.
     */
    private ProxyTestListener _listener = (ProxyTestListener)MethodDispatcher.getImplementation( _listener_manger );
    
    // --- Attributes
    
    private BrowserProxySettings _settings;
    private TransactionRunner _runner;
    private boolean _success;
    
    private String _http_url;
    private HttpTransaction _http_txn = null;
    private boolean _http_success = false;
    
    private String _ssl_url;
    private HttpTransaction _ssl_txn = null;
    private boolean _ssl_success = false;
    
    /**
     * Read once when the class loads, from the TestingPage.ProxyTest debug property.
     */
    public static boolean _debug_proxy_test = DebugProperties.getDebugState( "TestingPage.ProxyTest" );
}
