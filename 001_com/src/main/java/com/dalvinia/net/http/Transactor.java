package com.dalvinia.net.http;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.client.HttpClientListener;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A convenience class to run transactions synchronously, following
 * HTTP redirections.
 *
 */
public class Transactor implements TransactionListener
{
	public Transactor(final NetworkContext network_context)
	{
		this(new ServerConnectionHandlerPool(network_context));
	}

	
	public Transactor(final ServerConnectionHandlerPool handler_pool)
	{
		_handler_pool = handler_pool;
	}
	
	public NetworkContext getNetworkContext()
	{
		return _handler_pool.getNetworkContext();
	}
	
	/**
	 * Runs txn synchronously and keeps following 301, 302 and 307 responses until the last
	 * response is not a redirect or an error is recorded. Each call clears the previous response
	 * and error, so getResponse() and getError() only describe this call.
	 */
	public void execute(final HttpTransaction txn)
	{
		_txn      = txn;
    _response = null;
    _error    = null;
    
    HttpTransaction txn_to_run = txn;
    final Set<String> visited = new HashSet<String>();
    
    // Check for / process HTTP redirections (301, 302 and 307 response codes)
    do 
    {
    	// Run the transaction
      runTransaction(txn_to_run);
      
      // Check to see it was a redirection request
      txn_to_run = null;
      
      // An error leaves _response null, which ends the redirect loop with the error in place.
      if (_response != null)
      {
      	final int status = _response.getStatusLine().getStatusCode();
      	
      	if ((status == 302 || status == 301 || status == 307)
      			&& _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION) != null)
      	{
      		// Get the redirection URL from the actual response
      		final String url_string = _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
      		// A Location already followed means a redirect cycle; its response is kept.
      		if (!visited.add(url_string))
      		{
      			break;
      		}
      		
      		// Use HttpUrl to parse the URL - a little easier to handle 
      		// missing portions
      		final HttpUrl url = new HttpUrl(url_string);
      		
      		// A redirect is always sent as a new plain GET for the Location URL. The original
      		// method and body are not carried over.
      		txn_to_run = new HttpTransaction();
      		txn_to_run.setRequest(HttpRequestFactory.createGET(url.toString()));
      		
      		// Only the scheme of the raw Location string decides whether the follow-up transaction
      		// is secure.
      		if (url_string.startsWith("https://"))
      		{
      			txn_to_run.setSecure(true);
      		}
      		
      		// Pretend this was a new transaction
      		_response = null;
      	}
      }
    } 
    while (txn_to_run != null);
	}
	
	
	/**
	 * Sends one transaction, then blocks until responseCompleted() or transactionFailure() sets
	 * _response or _error.
	 */
	private void runTransaction(final HttpTransaction txn)
	{
		final HttpRequest request = txn.getRequest();
		
		// Get host_port from the request
		String host_port = new HttpUrl(txn.getRequest().getFullURL(txn.isSecure())).getHostPort();
		
		// If there is no port specified on a secure transaction, add port 443 as a default
		if (!host_port.contains(":") && txn.isSecure())
		{
			// The pool is given an explicit port. For example, "example.com" on a secure
			// transaction becomes "example.com:443".
			host_port += ":" + 443;
		}
		
		final ServerConnectionHandler handler = _handler_pool.getHandler(host_port, request.getRequestLine().getUrlString(), txn.isSecure());
		
		if (handler == null)
		{
			 // The pool has wildly failed if this happens.
			_error = new com.aldelix.util.Error(System.currentTimeMillis(), "Transactor.execute(): no handlers available");
			return;
		}
		
    txn.setRequest(request);
		// The listener is registered before sending so that a fast completion still reaches this
		// object.
		handler.addTransactionListener(this);
		handler.sendRequest(txn);
		
    synchronized (this)
    {
      // The timed wait re-checks both fields every 100 ms, so a notify() that fires before this
      // block is entered cannot leave the loop hanging.
      while (_response == null && _error == null)
      {
        try
        {
          wait(100);
        }
        catch (InterruptedException ie)
        {
          _error = new NetworkError(System.currentTimeMillis(), TextFactory.getText("NetworkError.interrupted"), ie);
        }
      }
    }
	}
	
	
	public boolean isSuccessful()
	{
		return _response != null;
	}
	
	
	public HttpResponse getResponse()
	{
		return _response;
	}
	
	
	public com.aldelix.util.Error getError()
	{
		return _error;
	}
	
	
	public void dispose()
	{
		_handler_pool.getRunner().dispose();
		_handler_pool.closeAll();
	}

	
	/**
	 * Called by each connection handler when the request portion
	 * of the transaction has been started. (from TransactionListener)
	 */
	public void requestStarted(final HttpTransaction txn, final ChannelConnectionHandler handler)
	{
		// Not needed.
	}
	
	
	/**
	 * Called by each connection handler when the request portion
	 * of the transaction has been sent (from TransactionListener)
	 */
	public void requestCompleted(final HttpTransaction txn, final ChannelConnectionHandler handler)
	{
		// Not needed.
	}
	
	
	/**
	 * Called by each connection handler when the response portion
	 * of the transaction has been started. (from TransactionListener)
	 */
	public void responseStarted(final HttpTransaction txn, final ChannelConnectionHandler handler)
	{
		// Not needed.
	}


	/**
	 * Called when a request must be restarted (from TransactionListener)
	 */
	public void transactionRestartedForCAN(final HttpTransaction txn, final ChannelConnectionHandler handler)
	{
		// Not needed.
	}
	
	/**
	 * Called by each connection handler when the response portion
	 * of the transaction is fully received. (from TransactionListener)
	 */
	public void responseCompleted(final HttpTransaction txn, final ChannelConnectionHandler handler)
	{
		// The response is cloned before the handler goes back to the pool, because a pooled
		// handler may be reused for another request.
		_response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler) handler).peekResponse());
		_handler_pool.returnHandler((ServerConnectionHandler) handler);

		synchronized (this)
		{
			notify();
		}
	}
	
	
	public void transactionFailure(final HttpTransaction txn, final ChannelConnectionHandler handler, final com.aldelix.util.Error error)
	{
		_error = error;
		_handler_pool.returnHandler((ServerConnectionHandler) handler);

		synchronized (this)
		{
			notify();
		}
	}

	
	protected HttpClientListener _client_listener = null;
	
	private HttpTransaction _txn;
	private HttpResponse _response;
	private com.aldelix.util.Error _error;
	private final ServerConnectionHandlerPool _handler_pool;

	
  /**
   * Returns the body text only when the final response, after redirects, is 200 with a non-empty
   * body. It returns null in every other case.
   */
  public static String get(final String url)
	{
		final Transactor t = new Transactor(new NetworkContext(ProxyAddressFactoryFactory.createDefault()));
		final HttpRequest phone_number_request = HttpRequestFactory.createGET(url);
		final HttpTransaction txn = new HttpTransaction();
		txn.setRequest(phone_number_request);
		
		t.execute(txn);			
		
		final HttpResponse response = t.getResponse();
		t.dispose();
		
		if (response == null)
		{
			return null;
		}
		else if (response.getStatusLine().getStatusCode() != 200)
		{
			return null;
		}
		
		if (response.getBodyLength() <= 0)
		{
			return null;
		}
		else
		{
			return response.getBody().toString();
		}
	}
}
