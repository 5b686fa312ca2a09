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
 * Transactor classes run transactions. Similar to TransactionQueue except 
 * Transactor only runs a single <CODE>HttpTransaction</CODE> and exposes synchronous methods
 *
 */
public class Transactor implements TransactionListener
{
	/**
	 * Builds a private handler pool from the context; dispose() later closes that pool.
	 */
	public Transactor(NetworkContext network_context)
	{
		this(new ServerConnectionHandlerPool(network_context));
	}
	public Transactor(ServerConnectionHandlerPool handler_pool)
	{
		_handler_pool = handler_pool;
	}
	/**
	 * Utility method to get data from an url without a lot of code.
	 * @param url the url to fetch
	 * @return the response body, or null unless the response is a 200 with a non-empty body
	 */
	public static String get(String url)
	{
		Transactor t = new Transactor(new NetworkContext(ProxyAddressFactoryFactory.createDefault()));
		HttpRequest phone_number_request = HttpRequestFactory.createGET(url);
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(phone_number_request);
		t.execute(txn);
		HttpResponse response = t.getResponse();
		t.dispose();
		if(response == null)
			return null;
		// Redirects were already followed by execute(), so this checks the final response only;
		// any other status, including a redirect that was not followed, yields null.
		if(response.getStatusLine().getStatusCode() != HttpConstants.SUCCESS_OK)
			return null;
		if(response.getBodyLength() <= 0)
			return null;
		
		return response.getBody().toString();
	}

	public NetworkContext getNetworkContext()
	{
		return _handler_pool.getNetworkContext();
	}
	/**
	 * Executes a transaction. Will wait until the transaction comes back or fails.
	 *
	 */
	public void execute(HttpTransaction txn)
	{
		// Both fields are cleared first because the wait loop in runTransaction() ends as soon as
		// either is non-null; a result left from an earlier call would end it at once.
		_txn = txn;
		_response = null;
		_error = null;
		HttpTransaction txn_to_run = txn;
		Set<String> visited = new HashSet<String>();
		do
		{
			runTransaction(txn_to_run);
			// Cleared so the loop stops unless a redirect below supplies the next transaction.
			txn_to_run = null;
			if(_response != null)
			{
				int status = _response.getStatusLine().getStatusCode();
				// 302 is followed only while follow-forwards is on (the default); 301 and 307 are
				// always followed; none is followed without a Location header. Every redirect is
				// reissued as a plain GET.
				if(	((_follow_forwards && status == HttpConstants.REDIR_FOUND) ||
					(status == HttpConstants.REDIR_MOVED_PERM) ||
					(status == HttpConstants.REDIR_MOVED_TEMP)) &&
					_response.getHeaders().getHeaderValueByID(HeaderID.LOCATION) != null )
				{
					String url_string = _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
					// A Location already followed means a redirect cycle; its response is kept.
					if(!visited.add(url_string))
						break;
					HttpUrl url = new HttpUrl(url_string);
					txn_to_run = new HttpTransaction();
					txn_to_run.setRequest(HttpRequestFactory.createGET(url.toString()));
					if(url_string.startsWith("https://"))
						txn_to_run.setSecure(true);
					// Cleared so the next round waits for the redirect's own response.
					_response = null;
				}
			}
		}while(txn_to_run != null); 
	}
	/**
	 * Blocks until a listener callback sets _response or _error. The given transaction is sent, so
	 * a redirect goes out on its own transaction.
	 */
	private void runTransaction(HttpTransaction txn)
	{
		HttpRequest request = txn.getRequest();
		HttpUrl url = new HttpUrl(txn.getRequest().getFullURL(txn.isSecure()));
		String host_port = url.getHostPort();
		// Port 443 is added only for a secure request with no explicit port.
		if(!host_port.contains(":") && txn.isSecure())
		{
			host_port += ":" + 443;
		}
		
		ServerConnectionHandler handler = 
			_handler_pool.getHandler(
					host_port, 
					request.getRequestLine().getUrlString(), txn.isSecure());
		// No handler means no callback will come, so this records the error and skips the wait.
		if(handler == null)
		{
			_error = new com.aldelix.util.Error(
					System.currentTimeMillis(), "Transactor.execute(): no handlers available");
			return;
		}

		// Registered before sending, so the callbacks that end the wait below reach this object.
		handler.addTransactionListener(this);
		handler.sendRequest(txn);

		// wait until the handler reports a response or an error
		
		synchronized(this)
		{
			// The callbacks set the fields outside this lock and may notify before wait() starts;
			// the 100 ms timeout bounds how long such a missed notify can delay the loop.
			while(_response == null && _error == null)
			{
				try
				{
					wait(100);
				}
				catch(InterruptedException e)
				{
					// An interrupt becomes the error, which ends the loop.
					_error = new NetworkError(System.currentTimeMillis(),
							TextFactory.getText("NetworkError.interrupted"), e);
				
				}
			}
		}
	}
	/**
	 * Any response counts, whatever its status code.
	 */
	public boolean isSuccessful()
	{
		// need to do a status code check
		if(_response != null)
			return true;
		return false;
	}
	public HttpResponse getResponse()
	{
		return _response;
	}
	public com.aldelix.util.Error getError()
	{
		return _error;
	}
	// implementation of TransactionListener
	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// done handling response. Free the handler
		_response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler)handler).peekResponse());
		_handler_pool.returnHandler((ServerConnectionHandler)handler);
		synchronized(this)
		{
			notify();
		}
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		// Set before notify so the woken waiter sees it.
		_error = error;
		_handler_pool.returnHandler((ServerConnectionHandler)handler);
		synchronized(this)
		{
			notify();
		}
	}

	/**
	 * Also closes a pool passed to the constructor.
	 */
	public void dispose()
	{
		_handler_pool.getRunner().dispose();
		_handler_pool.closeAll();
	}
	public void setFollowForwards(boolean follow_forwards)
	{
		_follow_forwards = follow_forwards;
	}
	protected HttpClientListener _client_listener = null;

	private HttpTransaction _txn;
	private HttpResponse _response;
	private boolean _follow_forwards = true;
	private com.aldelix.util.Error _error;
	private final ServerConnectionHandlerPool _handler_pool;
}
