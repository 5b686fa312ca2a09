/*
 * Keeps a pool of server connection handlers in two lists, available and in use, keyed by host and
 * port (or by the network context's host redirect). getHandlerDirect resolves the redirect and
 * proxy and, for SSL, advances the client certificate. It then reuses an available handler,
 * preferring a connected one, or creates a new one within the per-host limit, and moves the
 * handler into the in-use list. returnHandler moves it back. New handlers receive the shared body
 * parser pool, the listeners, and either a filter assembler or a data-source assembler with proxy
 * and server authentication interceptors. closeAll closes every handler, drops the cached
 * SSLContext and flags that the next SSL request must fetch a new client certificate, so the next
 * context is built from a new KeyManagerFactory.
 */
package com.dalvinia.net.http.io;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateRegistry;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.parsing.BodyParserPool;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Pools server connection handlers, matched by host and port.
 */
public final class ServerConnectionHandlerPool
{
	/**
	 * Delegates to the full constructor with no user state, so new handlers never get a
	 * FilterAssembler and the client certificate provider is null.
	 */
	public
	ServerConnectionHandlerPool(IOChannelRunner runner,
		NetworkContext network_context, ConnectionListener conn_listener)
	{
		this(runner, network_context, conn_listener, (UserState)null);
	}

    /**
     * Creates and owns its own IOChannelRunner, starting it only after the delegated constructor
     * has assigned _runner.
     */
    public
    ServerConnectionHandlerPool(NetworkContext network_context)
    {    	
    	this(new IOChannelRunner(), network_context, (ConnectionListener)null,
    		(UserState)null);
    	
    	_runner.start();
    }

    public
    ServerConnectionHandlerPool(IOChannelRunner runner,
    	NetworkContext network_context, ConnectionListener conn_listener,
    	UserState state)
    {
        _runner = runner;
        _network_context = network_context;
        // One body parser pool is shared by the handlers of every host and is sized one above the
        // per-host connection limit; for example, a limit of 4 gives a pool of 5.
        _body_parser_pool = new BodyParserPool(_network_context.getMaxConnectionsPerHost() + 1);
        _conn_listener = conn_listener;
        _state = state;
        // May be null; getProxyAuthRegistry and resetAuthenticationState both check for that.
        _proxy_authenticator = network_context.getProxyAuthenticationStateFactory();
    }
    
    /*
     * Fetches the next client certificate's KeyManagerFactory, using the
     *  current ParameterProvider when there is a user state.
     */
    protected void
    incrementClientCertificate()
    	throws GeneralSecurityException, IOException, InterruptedException, OutOfDataError
    {
    	// Nothing to do unless a new certificate is required.
    	if(!_increment_required)
    		return;

    	// Stays null when there is no user state, and the certificate manager then receives null.
    	ParameterProvider provider = null;

    	if(_state != null)
    		provider = _state.getParameterProvider();

    	_key_manager_factory = ClientCertificateManager.getInstance().getNextClientCertificate(provider);

    	// Cleared only after the fetch succeeds, so a throwing fetch leaves the flag set and the
    	// next SSL request retries. The cached SSLContext is not dropped here, so a new factory
    	// only takes effect once _ssl_context is null.
    	_increment_required = false;
    }
    
	/**
	 * Wraps getHandlerDirect with no assembler and turns every exception, including access denial,
	 * into a logged null. A null result can therefore mean either an error or that the per-host
	 * limit was reached.
	 */
	public ServerConnectionHandler
    getHandler(String host, String url, boolean is_ssl)
    {
    	try
    	{
    		return getHandlerDirect(host, url, is_ssl, null);
    	}
    	catch(Exception e)
    	{
    		Debug.log.out("ServerConnectionHandlerPool.getHandler(\"" + host +
    			"\", \"" + url + "\", " + is_ssl + ')', e);
    		
    		return null;
    	}
    }
    
    /**
     * Returns null when the redirect or proxy lookup fails, when the per-host limit is reached, or
     * when creation runs out of memory. It throws ServerAccessDeniedException when the restrictor
     * rejects the handler.
     */
    public synchronized ServerConnectionHandler
    getHandlerDirect(String host, String url, boolean is_ssl,
    	DataSourceAssembler assembler)
    	throws OutOfDataError, GeneralSecurityException, IOException,
    		InterruptedException, ServerAccessDeniedException
    {
    	String proxy_address;
    	String host_redirect;
    	
    	try
    	{
    		// A redirect replaces the requested host as the pool key for every request of that
    		// scheme, so all such requests share the redirect target's handlers.
    		host_redirect = _network_context.getHostRedirect(is_ssl);
    		
    		if(host_redirect == null)
    			host_redirect = host;
    		
    		// The proxy is resolved from the host part of the original host header, not from the
    		// redirect.
    		proxy_address = resolveProxy(HostHeaderParser.getHost(host), url);
    	}
    	catch(Exception e)
    	{
    		Debug.log.out("ServerConnectionHandlerPool.getHandler() - unable to get handler for " + host + ", " + url, e);
    		
    		return null;
    	}
    	
    	/*
    	 * For SSL, fetch the next KeyManagerFactory if required before the
    	 *  handler lookup.
    	 */
    	if(is_ssl)
    		incrementClientCertificate();
    	
    	int handler_index = findAvailableHandler(host_redirect);
    	
        if(handler_index < 0)
        {
        	/*
        	 * No available handler for this host; create a new one while the
        	 *  per-host limit allows, otherwise return null so the caller
        	 *  waits for a handler to become available.
        	 */
        	assert countHandlers(host_redirect, _available_handlers) == 0;
        	
			// Only used handlers are counted here because the assert above holds. For example,
			// with a limit of 2 and two used handlers for the host, null is returned.
			if(countHandlers(host_redirect, _used_handlers) <
				_network_context.getMaxConnectionsPerHost())
			{
				try
				{
					return createHandler(host_redirect, is_ssl, proxy_address, assembler);
				}
				catch(OutOfMemoryError e)
				{
					Debug.log.out("Unable to allocate new connection to server " + host_redirect, e);
					
					return null;
				}
			}
        	else
        		return null;
        }
        
        // Get existing handler.
        ServerConnectionHandler conn = _available_handlers.remove(handler_index);
        
        // Reused handlers are checked as well as new ones. A rejected handler is closed and left
        // out of both lists, so it drops out of the pool.
        if(_restrictor != null)
        {
        	try
			{
        		_restrictor.checkServerConnectionPrivilege(conn);
			}
        	catch(ServerAccessDeniedException e)
			{
        		// If we want to discard a connection, obviously it should be closed!
        		conn.close();
        		throw e;
			}
        }
        
        assert !_used_handlers.contains(conn);
        _used_handlers.add(conn);
        
        // Reused SSL handlers get the current context, which is rebuilt after closeAll and may be
        // null if building it failed.
        if(conn instanceof ServerConnectionHandlerSSL)
            ((ServerConnectionHandlerSSL)conn).setSSLContext(getSSLContext());

        if(_debug_show_updates)
        	Debug.log.out("ConnectionHandlerPool.getHandler() - getting existing handler: " + conn.toString());
        
        // Attach the given assembler to the reused handler, or reset its existing one.
        reconfigureHandler(conn, assembler);

        return conn;
    }
    
    /**
     * A null result means no proxy is used. Exceptions from the proxy calculator propagate to
     * getHandlerDirect, which logs them and returns null.
     */
    private String
    resolveProxy(String host, String url) throws Exception
    {
    	String proxy_address = _network_context.getProxyCalculator().getProxyAddressAndPort(host, url);
    	
    	if(proxy_address != null)
    	{
    		if(_debug_proxy)
    			Debug.log.out("ServerConnectionHandlerPool.resolveProxy() - Using proxy " + proxy_address + " for " + url);
    	}
    	
    	return proxy_address;
    }
    
    /*
     * Prefers a connected handler for the host; otherwise returns the last
     *  matching one found, or -1 if none match.
     */
    private int
    findAvailableHandler(String host_port)
    {
    	// The scan runs from the end and overwrites found with each match, so without a connected
    	// match it returns the lowest matching index. With matches at 1 and 3 and neither
    	// connected, it returns 1; if 3 is connected, it returns 3 at once.
    	int found = -1;
    	
    	for(int k = _available_handlers.size() - 1; k >= 0 ; k--)
        {
        	ServerConnectionHandler conn = _available_handlers.get(k);
        	
            if(!conn.isHostPort(host_port))
                continue;
            
            found = k;
            
            if(conn.isConnected())
            	return k;
        }
    	
    	return found;
    }
    
    /**
     * Counts the handlers for the key across both lists.
     */
    public int
    countHandlers(String host_port)
    {
    	return countHandlers(host_port, _available_handlers) + countHandlers(host_port, _used_handlers);
    }
    
    private static int
    countHandlers(String host_port, ArrayList<ServerConnectionHandler> list)
    {
    	int count = 0;
    	
    	for(int k = list.size() - 1; k >= 0; k--)
    	{
    		if(list.get(k).isHostPort(host_port))
    			++count;
    	}
    	
    	return count;
    }

    /**
     * Makes a handler in use available for reuse.
     */
    public void
    returnHandler(ServerConnectionHandler conn)
    {
    	// The lookup uses equals. Returning a handler that is no longer in use, for example one
    	// that was discarded or closed without reuse, does nothing.
    	int index = _used_handlers.indexOf(conn);
    	
    	if(index < 0) // not formerly added, so return
    		return;
    	
    	if(_debug_show_updates)
    		Debug.log.out("ConnectionHandlerPool.returnHandler() - returning handler: " + conn);

        // The handler stays open and becomes eligible for reuse by findAvailableHandler.
        Object obj = _used_handlers.remove(index);
        assert obj == conn;
        assert !_available_handlers.contains(conn);
        _available_handlers.add(conn);
    }
    
    /**
     * Allow the caller to discard an active or inactive handler.
     */
    public boolean
    discardHandler(ServerConnectionHandler conn)
    {

    	// Try both, since the given handler can be in use or available.
    	// Rely on the ServerConnectionHandler.equals() method to identify handler.
    	return _used_handlers.remove(conn) || _available_handlers.remove(conn);
    }
    
    /*
     * Removes the handler only if it is among the available handlers.
     */
    public boolean
    discardIfInactive(ChannelConnectionHandler conn)
    {
    	// The remove uses equals; a handler that is in use is left untouched and false is
    	// returned.
    	boolean removed = _available_handlers.remove(conn);
        
        return removed;
    }
    
    /**
     * When the handler's assembler is not an HttpAssemblerAdapter, a given assembler is bound to
     * the connection but not installed. Without a given assembler, any data-source assembler left
     * in the adapter is reset before reuse.
     */
    private void
    reconfigureHandler(ServerConnectionHandler conn, DataSourceAssembler assembler)
    {
    	HttpAssembler http_assembler = conn.getAssembler();
    	
    	if(assembler != null)
    	{
    		assembler.setConnectionState(conn);
    		
    		if(http_assembler instanceof HttpAssemblerAdapter)
    		{
    			HttpAssemblerAdapter adapter_assembler = (HttpAssemblerAdapter)http_assembler;
    			
    			adapter_assembler.setAssembler(assembler);
    		}
    	}
    	else if(http_assembler instanceof HttpAssemblerAdapter)
    	{
    		HttpAssemblerAdapter adapter_assembler = (HttpAssemblerAdapter)http_assembler;
    		
    		DataSourceAssembler existing_assembler = adapter_assembler.getAssembler();
    		
    		if(existing_assembler != null)
    			existing_assembler.reset();
    	}
    }
    
    /*
     * Run only *once* during creation!
     */
    private void
    configureNewHandler(ServerConnectionHandler conn, String proxy_address,
    	DataSourceAssembler assembler)
    {
    	// With a user state and data sources off, a FilterAssembler is used and the assembler
    	// argument and the authentication interceptors are ignored.
    	if(_state != null && !_use_datasources)
        {
        	FilterAssembler filter_asm = new FilterAssembler();
        	filter_asm.setContext(_state, _network_context);
        	conn.setAssembler(filter_asm);
        	
        	return;
        }
    	
        AuthenticationStateRegistry proxy_auth_registry = getProxyAuthRegistry(proxy_address);
        	
        // The handler keeps its default assembler when no authentication applies and no assembler
        // was given.
        if(_server_authentication_state == null && proxy_auth_registry == null && assembler == null)
            return; // no waste of time for when there is no authentication
        
        /*
    	 * We need a DataSourceAssembler, but if there is none given to us, we
    	 *  will create one here. 
    	 */
    	if(assembler == null)
    	{
    		UserState state = _state;
    		
    		// Without a pool user state, an unextractable state is used for the new
    		// DataSourceAssembler.
    		if(state == null)
    			state = UserState.createUnextractableState();
    			
    		assembler = new DataSourceAssembler(state);
    	}
    	
    	HttpAssemblerAdapter http_adapter = new HttpAssemblerAdapter(assembler);
    	http_adapter.setAssembler(assembler);
    	
    	assembler.setConnectionState(conn);
    	conn.setAssembler(http_adapter);
        
        // The proxy interceptor is added before the server interceptor, and both wrap the same
        // adapter.
        if(proxy_auth_registry != null)
        {
            AuthenticationInterceptor interceptor =
                new AuthenticationInterceptor(http_adapter, HttpAuthenticationType.PROXY,
                	proxy_auth_registry);
                
            conn.addAuthenticator(interceptor);
        }
        
        if(_server_authentication_state != null)
        {
            AuthenticationInterceptor interceptor =
                new AuthenticationInterceptor(http_adapter, HttpAuthenticationType.SERVER,
                	_server_authentication_state);
                
            conn.addAuthenticator(interceptor);
        }
    }

    /**
     * Returns null when there is no proxy address or no proxy authentication factory.
     */
    private AuthenticationStateRegistry
    getProxyAuthRegistry(String proxy_address)
    {
    	if(proxy_address != null)
    	{
    		if(_proxy_authenticator != null)
    			return _proxy_authenticator.getProxyAuthenticationRegistry(proxy_address);
    	}
    	    	
    	return null;
    }
    
    private ServerConnectionHandler
    createHandler(String host, boolean is_ssl, String proxy_address,
    	DataSourceAssembler assembler) throws ServerAccessDeniedException
    {
        ServerConnectionHandler conn = null;
        
        // An SSL handler is built with the cached or newly built context, which comes from the
        // current _key_manager_factory.
        if(is_ssl)
        	conn = new ServerConnectionHandlerSSL(_runner, _network_context, host, getSSLContext(), proxy_address);
        else
            conn = new ServerConnectionHandler(_runner, _network_context, host, proxy_address);
        
        // Share the pool's body parsers with the new handler.
        conn.setBodyParserPool(_body_parser_pool);	
        
    	configureNewHandler(conn, proxy_address, assembler);
       
        // A rejection throws before the handler is added to the used list, so it does not count
        // toward the per-host limit.
        if(_restrictor != null)
        	_restrictor.checkServerConnectionPrivilege(conn);
        
        if(_debug_show_updates)
        	Debug.log.out("ConnectionHandlerPool.addHandler() - created new handler: " + conn.toString());
  
        if(_conn_listener != null)
            conn.addConnectionListener(_conn_listener);
        
        if(_txn_listener != null)
        	conn.addTransactionListener(_txn_listener);
        
        // New handlers go straight into the used list; they join the available list only through
        // returnHandler or closeActiveHandlers.
        _used_handlers.add(conn);
        
        return conn;
    }
    
    public void
    closeAll()
    {
    	closeAll(false);
    }
    
    /**
     * Closes all handlers.
     * 
     * @param be_ready_for_reuse keep the closed handlers in the pool for reuse
     */
    public void
    closeAll(boolean be_ready_for_reuse)
    {
    	// The loop runs backward so that remove(k) does not shift entries still to be visited.
    	for(int k = _available_handlers.size() - 1; k >= 0 ; k--)
        {
        	ServerConnectionHandler conn = _available_handlers.get(k);
        	
            if(conn != null)
            {
            	if(_debug_show_updates)
            		Debug.log.out("ServerConnectionHandlerPool.closeAll() - closing unused handler: " + conn);
            	
                conn.close();
            }

            // If we are not retaining the connection, remove it.
            if(conn == null || !be_ready_for_reuse)
            	_available_handlers.remove(k);
        }
    	
    	closeActiveHandlers(be_ready_for_reuse);
    	
    	// Dropping the context means the next SSL handler or reuse builds a new one.
    	_ssl_context = null;
    	
    	/*
    	 * After closing, the next SSL handler request must fetch the next
    	 *  client certificate.
    	 */
    	_increment_required = true;
    }
    
    public void
    closeActiveHandlers(boolean be_ready_for_reuse)
    {
    	/*
    	 * Close all handlers in use.
    	 */
    	for(int k = _used_handlers.size(); k > 0;)
        {
    		ServerConnectionHandler conn = _used_handlers.remove(--k);
            
            if(conn == null)
            	continue;
            
        	if(_debug_show_updates)
        		Debug.log.out("ServerConnectionHandlerPool.closeAll() - closing handler in use: " + conn);        	
            
    		conn.close();      	
            assert !_available_handlers.contains(conn);
            
            if(be_ready_for_reuse)
            	_available_handlers.add(conn);
        }
    }
    
    public SSLContext
    getSSLContext()
    {
        // Built lazily and cached until closeAll. On failure nothing is cached, so the next call
        // tries again. The factory is null if no certificate has been fetched yet.
        if(_ssl_context == null)
        {
            SSLContext ssl_ctx = null;
            
            try
            {
                ssl_ctx = SSLContextFactory.createServerSSLContext(_key_manager_factory);
            }
            catch(Exception e)
            {
                Debug.log.out("ServerConnectionHandlerPool.getSSLContext() - unable to create context", e);
                return null;
            }
            
            _ssl_context = ssl_ctx;
        }
        
        return _ssl_context;
    }
    
    public void
    setTransactionListener(TransactionListener listener)
    {
    	_txn_listener = listener;
    }
    
    /**
     * Applies only to handlers created afterwards, since interceptors are attached once in
     * configureNewHandler.
     */
    public void
    setServerAuthenticationRegistry(AuthenticationStateRegistry registry)
    {
    	_server_authentication_state = registry;
    }
    
    public void
    resetAuthenticationState()
    {
    	if(_server_authentication_state != null)
    		_server_authentication_state.reset();
    	
    	if(_proxy_authenticator != null)
    		_proxy_authenticator.reset();
    }
    
    public NetworkContext
    getNetworkContext()
    {
    	return _network_context;
    }
    
    /**
     * The validator is consulted both when a handler is created and when one is reused.
     */
    public void
    setPublicServerOwnershipValidator(PublicServerOwnershipValidator restrictor)
    {
    	_restrictor = restrictor;
    }
    
    public IOChannelRunner getRunner() { return _runner; }

    /**
     * Starts true so the first SSL request fetches a client certificate.
     */
    private boolean _increment_required = true;
    
    private final IOChannelRunner _runner;
    private final NetworkContext _network_context;
    private final UserState _state;
    
    private SSLContext _ssl_context = null;
    
    private PublicServerOwnershipValidator _restrictor = null;
    
    private ConnectionListener _conn_listener;
    private TransactionListener _txn_listener;
    
    /**
     * The asserts in this class keep each handler in at most one of these two lists.
     */
    private final ArrayList<ServerConnectionHandler> _available_handlers = new ArrayList<>(10);
    private final ArrayList<ServerConnectionHandler> _used_handlers = new ArrayList<>(10);
    private final BodyParserPool _body_parser_pool;
    
    private KeyManagerFactory _key_manager_factory = null;
    
    private AuthenticationStateRegistry _server_authentication_state = null;
    
    /**
     * Read once when the pool is constructed.
     */
    private final boolean _use_datasources =
    	SystemProperties.getInstance().getVirtualUserRunWithDatasources();
    
    private final ProxyAuthenticationStateFactory _proxy_authenticator;
    
    /**
     * Static and public, so the setting is shared by every pool and can be changed at run time.
     */
    public static boolean _debug_show_updates =
        DebugProperties.getDebugState("ConnectionHandlerPool.show_updates");
    
    public static boolean _debug_proxy =
    	DebugProperties.getDebugState("ConnectionHandlerPool.proxy");
}
