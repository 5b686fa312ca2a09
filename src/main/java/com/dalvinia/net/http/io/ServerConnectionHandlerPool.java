/*
 * Keeps one user's connections to servers, reused by host and port, in two lists: idle handlers
 * and handlers in use. getHandlerDirect first applies any host redirect and works out the proxy.
 * For secure requests it fetches the next client certificate if one is due. It then reuses an idle
 * handler for the target, preferring one already connected, or creates a new one while the
 * per-host limit allows. Before either is handed out, the optional ownership validator must accept
 * it, and the handler then moves into the used list. returnHandler moves it back to the idle list
 * and the discard methods drop it. New handlers get either a filter assembler or a data-source
 * assembler with proxy and server authentication and optional redirect interceptors. closeAll
 * closes everything and clears the SSL context, so the next secure connection is built with a
 * fresh client certificate.
 */
package com.dalvinia.net.http.io;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpRequest;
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

/**
 * Maintain a pool of connections that a VU uses for its connections
 *
 */
public final class ServerConnectionHandlerPool {
	public ServerConnectionHandlerPool(final IOChannelRunner runner, final NetworkContext network_context, final ConnectionListener listener) {
		this(runner, network_context, listener, null);
	}

	/**
	 * This form owns its runner: it creates one and starts it right away, with no listener and no
	 * user state.
	 */
	public ServerConnectionHandlerPool(final NetworkContext network_context) {
		this(new IOChannelRunner(), network_context, null, null);
		_runner.start();
	}

	/**
	 * The body parser pool holds one more parser than the per-host connection limit.
	 */
	public ServerConnectionHandlerPool(final IOChannelRunner runner, final NetworkContext network_context, final ConnectionListener listener, final UserState state) {
		_runner = runner;
		_network_context = network_context;
		// Example: with getMaxConnectionsPerHost() of 6, the pool holds 7 parsers.
		_body_parser_pool = new BodyParserPool(_network_context.getMaxConnectionsPerHost() + 1);
		_conn_listener = listener;
		_state = state;
		_proxy_authenticator = network_context.getProxyAuthenticationStateFactory();
	}

	/**
	 * Fetches a new key manager factory at most once between calls to closeAll, which sets the
	 * flag again. The new certificate takes effect only when the SSL context is next built, and
	 * closeAll also drops the cached context for that reason. With no user state the certificate
	 * manager is given a null parameter provider.
	 */
	protected void incrementClientCertificate() throws GeneralSecurityException, IOException, InterruptedException, OutOfDataError {
		if(!_increment_required) {
			// the next client certificate has already been fetched
			return;
		}
		ParameterProvider pp = null;
		if(_state != null) {
			pp = _state.getParameterProvider();
		}
		_key_manager_factory = ClientCertificateManager.getInstance().getNextClientCertificate(pp);
		_increment_required = false;
	}

	/**
	 * Like getHandlerDirect without an assembler, but any exception is logged and turned into a
	 * null result.
	 */
	public ServerConnectionHandler getHandler(final String host_port, final String url, final boolean secure) {
		try {
			return getHandlerDirect(host_port, url, secure, null);
		} catch(final Exception e) {
			Debug.log.out("ServerConnectionHandlerPool.getHandler(\"" + host_port + "\", \"" + url + "\", " + secure + ')', e);
			return null;
		}
	}

	/**
	 * Returns null when the redirect or proxy lookup fails, or when no idle handler exists and the
	 * host already has the maximum number in use. It also returns null when creating a handler
	 * runs out of memory. A rejected connection throws ServerAccessDeniedException.
	 */
	public synchronized ServerConnectionHandler getHandlerDirect(final String host_port, final String url, final boolean secure, final DataSourceAssembler assembler) throws OutOfDataError, GeneralSecurityException, IOException, InterruptedException, ServerAccessDeniedException {
		String target_host_port;
		final String proxy_host_port;
		try {
			// first check for host redirection, otherwise use the requested host
			target_host_port = _network_context.getHostRedirect(secure);
			if(target_host_port == null) {
				target_host_port = host_port;
			}
			// The proxy is chosen for the host that was asked for, even when a host redirect
			// changes the connection target.
			final String host = HostHeaderParser.getHost(host_port);
			proxy_host_port = resolveProxy(host, url);
		} catch(final Exception e) {
			Debug.log.out("ServerConnectionHandlerPool.getHandler() - unable to get handler for " + host_port + ", " + url, e);
			return null;
		}

		if(secure) {
			incrementClientCertificate();
		}

		final int index = findAvailableHandler(target_host_port);
		if(index < 0) {
			assert countHandlers(target_host_port, _available_handlers) == 0;
			// Example: with a limit of 2 and two handlers to the target already in use, no handler
			// is created and null is returned.
			if(countHandlers(target_host_port, _used_handlers) < _network_context.getMaxConnectionsPerHost()) {
				try {
					return createHandler(target_host_port, secure, proxy_host_port, assembler);
				} catch(final OutOfMemoryError oome) {
					Debug.log.out(new StringBuilder("Unable to allocate new connection to server ").append(target_host_port).toString(), oome);
				}
			}
			return null;
		}

		// existing handler exists
		final ServerConnectionHandler handler = _available_handlers.remove(index);
		if(_restrictor != null) {
			try {
				_restrictor.checkServerConnectionPrivilege(handler);
			} catch(ServerAccessDeniedException e) {
				// A handler that may no longer be used is closed, not returned to the pool.
				handler.close();
				throw e;
			}
		}
		assert !_used_handlers.contains(handler);
		_used_handlers.add(handler);

		// A reused secure handler gets the current context, which is rebuilt after closeAll and
		// can carry a newer client certificate.
		if(handler instanceof ServerConnectionHandlerSSL) {
			((ServerConnectionHandlerSSL)handler).setSSLContext(getSSLContext());
		}

		if(_debug_show_updates) {
			Debug.log.out("ConnectionHandlerPool.getHandler() - getting existing handler: " + handler.toString());
		}
		reconfigureHandler(handler, assembler);
		return handler;
	}

	private String resolveProxy(final String host_port, final String url) throws Exception {
		final String proxy_host_port = _network_context.getProxyCalculator().getProxyAddressAndPort(host_port, url);
		if(proxy_host_port != null) {
			if(_debug_proxy) {
				Debug.log.out("ServerConnectionHandlerPool.resolveProxy() - Using proxy " + proxy_host_port + " for " + url);
			}
			return proxy_host_port;
		}
		return null;
	}

	/** @return the index of an available handler for a host_port */
	private int findAvailableHandler(final String host_port) {
    	int found = -1;
		// iterate over the available handlers looking for a matching host and port
		for(int i = _available_handlers.size() - 1; i >= 0; --i) {
			final ServerConnectionHandler handler = _available_handlers.get(i);
			if(handler.isHostPort(host_port)) {
				found = i;
				if(handler.isConnected()) {
					// prefer a connected handler
					break;
				}
			}
		}
    	return found;
    }

	/**
	 * Counts the host's handlers across both lists, idle and in use.
	 */
	public int countHandlers(final String host_port) {
		return countHandlers(host_port, _available_handlers) + countHandlers(host_port, _used_handlers);
	}

	private static int countHandlers(final String host_port, final ArrayList<ServerConnectionHandler> handlers) {
		int count = 0;
		for(int i = handlers.size() - 1; i >= 0; --i) {
			final ServerConnectionHandler handler = handlers.get(i);
			if(handler.isHostPort(host_port)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A handler not in the used list is ignored, so returning it twice does not put it in the idle
	 * list twice.
	 */
	public void returnHandler(final ServerConnectionHandler handler) {
		final int index = _used_handlers.indexOf(handler);
		if(index < 0) {
			return;
		}
		if(_debug_show_updates) {
			Debug.log.out("ConnectionHandlerPool.returnHandler() - returning handler: " + handler);
		}
		final Object removed = _used_handlers.remove(index);
		assert removed == handler;
		assert !_available_handlers.contains(handler);
		_available_handlers.add(handler);
	}

	/**
	 * Removes the handler from whichever list holds it without closing it, and returns false when
	 * the pool does not know it.
	 */
	public boolean discardHandler(final ServerConnectionHandler handler) {
		if(_used_handlers.remove(handler) || _available_handlers.remove(handler)) {
			// it's no longer idle or in use because we removed it
			return true;
		}
		return false;
	}

	/**
	 * Only an idle handler is removed; one in use stays tracked and false is returned.
	 */
	public boolean discardIfInactive(final ChannelConnectionHandler handler) {
		return _available_handlers.remove(handler);
	}

	/**
	 * When a new data-source assembler is given, it is bound to this handler's connection and
	 * swapped into the existing adapter. When none is given, the adapter's previous assembler is
	 * reset so that state from the earlier use does not carry over.
	 */
	private void reconfigureHandler(final ServerConnectionHandler handler, final DataSourceAssembler dsassembler) {
		// reset the handler state of any DataSourceAssembler used by this
		final HttpAssembler<? super HttpRequest> existingassembler = handler.getAssembler();
		if(dsassembler != null) {
			dsassembler.setConnectionState(handler);
			if(existingassembler instanceof HttpAssemblerAdapter) {
				((HttpAssemblerAdapter)existingassembler).setAssembler(dsassembler);
			}
		} else if(existingassembler instanceof HttpAssemblerAdapter) {
			final DataSourceAssembler olddsassembler = ((HttpAssemblerAdapter)existingassembler).getAssembler();
			if(olddsassembler != null) {
				olddsassembler.reset();
			}
		}
	}

	/**
	 * With a user state and data sources turned off, the handler only gets a filter assembler,
	 * with no authentication or redirect interceptors.
	 */
	private void configureNewHandler(final ServerConnectionHandler handler, final String proxy_host_port, final DataSourceAssembler dsassembler) {
		if(_state != null && ! _use_datasources) {
			final FilterAssembler assembler = new FilterAssembler();
			assembler.setContext(_state, _network_context);
			handler.setAssembler(assembler);
			return;
		}
		final AuthenticationStateRegistry proxyauthstate = getProxyAuthRegistry(proxy_host_port);
		// A handler needing no authentication and given no assembler is left without one.
		if(_server_authentication_state == null && proxyauthstate == null && dsassembler == null) {
			return;
		}
		// Without a user state, a state that cannot be extracted into is used.
		final DataSourceAssembler assembler2 = dsassembler != null ? dsassembler : new DataSourceAssembler(_state != null ? _state : UserState.createUnextractableState());
		final HttpAssemblerAdapter assembler = new HttpAssemblerAdapter(assembler2);
		assembler.setAssembler(assembler2);
		assembler2.setConnectionState(handler);
		handler.setAssembler(assembler);
		// The proxy authenticator is added before the server authenticator.
		if(proxyauthstate != null) {
			handler.addAuthenticator(new AuthenticationInterceptor(assembler, HttpAuthenticationType.PROXY, proxyauthstate));
		}
		if(_server_authentication_state != null) {
			handler.addAuthenticator(new AuthenticationInterceptor(assembler, HttpAuthenticationType.SERVER, _server_authentication_state));
		}
		if(_automatic_redirects) {
			handler.addInterceptor(new RedirectInterceptor(assembler));
		}
	}

	/**
	 * Returns null when the connection has no proxy or the network context supplies no proxy
	 * authentication factory.
	 */
	private AuthenticationStateRegistry getProxyAuthRegistry(final String proxy_host_port) {
		if(proxy_host_port != null && _proxy_authenticator != null) {
			return _proxy_authenticator.getProxyAuthenticationRegistry(proxy_host_port);
		}
		return null;
	}

	/**
	 * Builds an SSL or plain handler and configures it. Only a handler that passes the privilege
	 * check gets listeners and is placed in the used list.
	 */
	private ServerConnectionHandler createHandler(final String host_port, final boolean secure, final String proxy_host_port, final DataSourceAssembler assembler) throws ServerAccessDeniedException {
		// create a new connection
		final ServerConnectionHandler handler;
		if(secure) {
			handler = new ServerConnectionHandlerSSL(_runner, _network_context, host_port, getSSLContext(), proxy_host_port);
		} else {
			handler = new ServerConnectionHandler(_runner, _network_context, host_port, proxy_host_port);
		}
		handler.setBodyParserPool(_body_parser_pool);
		configureNewHandler(handler, proxy_host_port, assembler);
		// A denied new handler throws before it is counted as used.
		if(_restrictor != null) {
			_restrictor.checkServerConnectionPrivilege(handler);
		}
		if(_debug_show_updates) {
			Debug.log.out("ConnectionHandlerPool.addHandler() - created new handler: " + handler.toString());
		}
		// Listeners are attached only here, so a listener set later reaches only handlers created
		// after that.
		if(_conn_listener != null) {
			handler.addConnectionListener(_conn_listener);
		}
		if(_txn_listener != null) {
			handler.addTransactionListener(_txn_listener);
		}
		_used_handlers.add(handler);
		return handler;
	}

	public void setPublicServerOwnershipValidator(final PublicServerOwnershipValidator restrictor) {
		_restrictor = restrictor;
	}

	public void closeAll() {
		closeAll(false);
	}

	/**
	 * Idle handlers are always closed. With cachehandlers they stay in the idle list for later
	 * reuse, while null entries are always removed. Handlers in use are then closed too.
	 */
	public void closeAll(final boolean cachehandlers) {
		for(int h = _available_handlers.size() - 1; h >= 0; --h) {
			final ServerConnectionHandler handler = _available_handlers.get(h);
			if(handler != null) {
				if(_debug_show_updates) {
					Debug.log.out("ServerConnectionHandlerPool.closeAll() - closing unused handler: " + handler);
				}
				handler.close();
			}
			if(handler == null || !cachehandlers) {
				_available_handlers.remove(h);
			}
		}
		closeActiveHandlers(cachehandlers);
		// Dropping the context and setting the flag make the next secure request fetch the next
		// client certificate and build a new context with it.
		_ssl_context = null;
		// when we close all connections we want to get the next client certificate
		_increment_required = true;
	}

	public void closeActiveHandlers(final boolean cachehandlers) {
		// Empties the used list from the end and closes each handler. With cachehandlers each one
		// moves to the idle list instead of being forgotten.
		for(int h = _used_handlers.size(); h > 0; ) {
			final ServerConnectionHandler handler = _used_handlers.remove(--h);
			if(handler == null) {
				continue;
			}
			if(_debug_show_updates) {
				Debug.log.out("ServerConnectionHandlerPool.closeAll() - closing handler in use: " + handler);
			}
			handler.close();
			assert !_available_handlers.contains(handler);
			if(cachehandlers) {
				_available_handlers.add(handler);
			}
		}
	}

	/**
	 * Closes only the idle handlers for the given host and port, but removes null entries for any
	 * host.
	 */
	public void closeIdleHandlers(final String hostport, final boolean cachehandlers) {
		for(int h = _available_handlers.size() - 1; h >= 0; --h) {
			final ServerConnectionHandler handler = _available_handlers.get(h);
			if(handler == null) {
				_available_handlers.remove(h);
				continue;
			}
			if(handler.isHostPort(hostport)) {
				if(_debug_show_updates) {
					Debug.log.out("ServerConnectionHandlerPool.closeIdleHandlers() - closing idle handler: " + handler);
				}
				handler.close();
				if(!cachehandlers) {
					_available_handlers.remove(h);
				}
			}
		}
	}

	/**
	 * Built lazily from the network's SSL preferences and the current key manager factory, then
	 * cached. On failure it returns null and caches nothing, so the next call tries again.
	 */
	public SSLContext getSSLContext() {
		if(_ssl_context == null) {
			try {
				_ssl_context = SSLContextFactory.createServerSSLContext(_network_context.getSslConnectionPreferences(), _key_manager_factory);
			} catch(final Exception e) {
				Debug.log.out("ServerConnectionHandlerPool.getSSLContext() - unable to create context", e);
				return null;
			}
		}
		return _ssl_context;
	}

	public void setSSLContext(final SSLContext context) {
		_ssl_context = context;
	}

	public void setTransactionListener(final TransactionListener txn_listener) {
		_txn_listener = txn_listener;
	}

	public void setServerAuthenticationRegistry(final AuthenticationStateRegistry serverauth) {
		_server_authentication_state = serverauth;
	}

	/**
	 * Resets both the server registry and the proxy factory, when present, without touching any
	 * handlers.
	 */
	public void resetAuthenticationState() {
		if(_server_authentication_state != null) {
			_server_authentication_state.reset();
		}
		if(_proxy_authenticator != null) {
			_proxy_authenticator.reset();
		}
	}

	/** when true, it handles 302, 303 and 307 redirects */
	public void setDynamicRedirectSupport(final boolean enabled) {
		_automatic_redirects = enabled;
	}

	public NetworkContext getNetworkContext() {
		return _network_context;
	}

	public IOChannelRunner getRunner() {
		return _runner;
	}

	// _increment_required is initialized to true & then
	// set to false only after getting the next client certificate
	// for use by this VUser
	private boolean _increment_required = true;
	/**
	 * Runs the I/O for every handler this pool creates.
	 */
	private final IOChannelRunner _runner;
	private final NetworkContext _network_context;
	private final UserState _state;
	private SSLContext _ssl_context = null;

	/** Checks that the servers connected to may be load tested; null when no check applies. */
	private PublicServerOwnershipValidator _restrictor = null;
	private ConnectionListener _conn_listener;
	private TransactionListener _txn_listener;
	/**
	 * A handler sits in at most one of the two lists, as the asserts in getHandlerDirect,
	 * returnHandler and closeActiveHandlers expect.
	 */
	private final ArrayList<ServerConnectionHandler> _available_handlers = new ArrayList<ServerConnectionHandler>(10);
	private final ArrayList<ServerConnectionHandler> _used_handlers = new ArrayList<ServerConnectionHandler>(10);
	private final BodyParserPool _body_parser_pool;
	private KeyManagerFactory _key_manager_factory = null;
	private AuthenticationStateRegistry _server_authentication_state = null;
	// toggle to switch between old filter assembler and datasources assembler
	private final boolean _use_datasources = SystemProperties.getInstance().getVirtualUserRunWithDatasources();
	private final ProxyAuthenticationStateFactory _proxy_authenticator;
	private boolean _automatic_redirects = false;
	/**
	 * Read once when the class loads; these flags only switch extra logging on.
	 */
	public static boolean _debug_show_updates = DebugProperties.getDebugState("ConnectionHandlerPool.show_updates");
	public static boolean _debug_proxy = DebugProperties.getDebugState("ConnectionHandlerPool.proxy");
}
