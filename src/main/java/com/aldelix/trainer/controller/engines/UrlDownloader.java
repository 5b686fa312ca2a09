/*
 * Downloads URLs over HTTP as a timer task. Each run calls the subclass's doWork, which fetches
 * pages through getUrl, and afterwards stops and discards the HTTP client. getUrl lazily builds a
 * client limited to one connection per host, queues a GET, and waits on this object's monitor. It
 * resumes once the listener callbacks responseCompleted or transactionFailure store a result and
 * notify. Only the OK status returns the response; temporary or permanent redirects are followed
 * recursively through the Location header, with a chain list guarding against loops, and every
 * other outcome is logged and yields null.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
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

@SuppressWarnings("deprecation")
public abstract class UrlDownloader extends TimerTask implements ConnectionListener, TransactionListener
{
	public void run()
	{
		try
		{
			// Exceptions from doWork are logged rather than thrown so the Timer's thread is not
			// killed; the finally block stops the client so the next run builds a fresh one.
			doWork();
		}
		catch (Exception ex)
		{
			Debug.log.out("UrlDownloader.run() - unexpected exception thrown from doWork()", ex);
		}
		finally
		{
			if (_client != null)
			{
				_client.stop();
				_client = null;
			}
		}
	}


	protected abstract void doWork();
	
	protected synchronized HttpResponse getUrl(String url)
	{
		return getUrl(url,false);
	}
	
	protected synchronized HttpResponse getUrl(String url,boolean following_forward)
	{
		// Only the outermost call clears the chain; recursive redirect calls pass true so earlier
		// URLs stay available for loop detection.
		if(!following_forward)
			_forward_chain.clear();
		
		initNetworking();
		// Both results are cleared before queueing so the wait loop below only ends on a callback
		// made after this point.
		_error = null;
		_response = null;
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET(new HttpUrl(url), _proxy.useProxy()));
		try
		{
			_client.addTransaction(txn);
			
			// wait releases the monitor so the synchronized callbacks can set _response or _error;
			// the loop condition covers spurious wakeups.
			do
			{
				this.wait();
			}
			while (_error == null && _response == null);
		}
		catch (InterruptedException ie)
		{
			Debug.log.out("UrlDownloader.getUrl() - unable to complete " + url, ie);
			// On interrupt the client is stopped and null is returned without inspecting any
			// partial result.
			_client.stop();
			return null;
		}
		if (_error != null)
		{
			Debug.log.out("UrlDownloader.getUrl() - " + url + " - " + _error);
			return null;
		}
		
		//determine what to do using status code
		int status = _response.getStatusLine().getStatusCode();
		switch(status)
		{
		case HttpConstants.SUCCESS_OK: //ok
			//do nothing & return
			break;
		case HttpConstants.REDIR_MOVED_TEMP:
		case HttpConstants.REDIR_MOVED_PERM:
			//check location header
			String new_url = _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
			
			if(new_url!=null)
			{
				//check if caught in a forwarding loop
				if(_forward_chain.indexOf(new_url)>=0)
				{
					Debug.log.out("UrlDownloader.getUrl() - found loop in forward chain: " + new_url);
					return null;
				}
				else
				{
					//add this URL to the forward chain
					_forward_chain.add(url);
					
					//recursive call
					return getUrl(new_url,true);
				}
			}
			//if no location header, fall-through & handle error
		default:
			Debug.log.out("UrlDownloader.getUrl() - unexpected status on " + url + " - " + _response.getStatusLine());
			return null;
		}
		

		return _response;
	}

	
	private void initNetworking()
	{
		// The client is built once and reused for every getUrl within a run; run's finally block
		// nulls it again.
		if (_client != null)
			return;
			
		
		ProxyConfigurationManager pconf = ProxyConfigurationManager.getInstance();
		_proxy = ProxyAddressFactoryFactory.createDirectRepresentation(pconf.getNetworkProxySettings());
		NetworkContext context = new NetworkContext(_proxy, null);
		context.setPreserveRawContent(false);
		context.setMaxConnectionsPerHost(1);

		SystemProperties props = SystemProperties.getInstance();
		context.setSocketTimeout(props.getSupportServletTimeout().toMilliSeconds());

		_client = new ListDrivenClient();
		_client.setContext(context);
		_client.start();
		// connectionInitiated then registers this object as transaction listener on each new
		// connection, which is how responseCompleted and transactionFailure reach it.
		_client.addConnectionListener(this);
	}
	
	
	//==================================================
	// Connection Listener
	//==================================================
	
	
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		handler.addTransactionListener(this);
	}
	
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{}
	
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{}
	
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{}
	
	public void connectionOpened(ChannelConnectionHandler handler)
	{}
	
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error reason)
	{}
	
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{}

	public synchronized void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// The handler is cast to ServerConnectionHandler to peek its response; a clone is stored
		// and the waiting getUrl is woken.
		_response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler)handler).peekResponse());
		notify();
	}
	
	public synchronized void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error reason)
	{
		_error = reason;
		notify();
	}
	
	
	private HttpResponse _response;
	private com.aldelix.util.Error _error;
	private iProxyAddressFactory _proxy;
	private ListDrivenClient _client;
	/**
	 * Holds the URLs that answered with a redirect in the current getUrl chain.
	 */
	private ArrayList<String> _forward_chain = new ArrayList<String>(); 
}
