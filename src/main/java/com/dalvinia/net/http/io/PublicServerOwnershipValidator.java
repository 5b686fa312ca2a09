package com.dalvinia.net.http.io;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.DomainOwnershipKey;
import com.dalvinia.net.ProxyConnectionEndPoint;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.trainer.playback.SchedulableIORunner;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.ThreadGroupController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

@Deprecated
public class PublicServerOwnershipValidator
{
	static enum ValidationAttemptResult
	{
		INVALID,
		INCONCLUSIVE,
		VALID;

		/** classify boolean test result into enum as follows:
		 * null => INCONCLUSIVE, true => VALID, false => INVALID
		 */
		static ValidationAttemptResult classify(Boolean result)
		{
			// Null is tested before unboxing, which would otherwise throw.
			if (null == result)
				return INCONCLUSIVE;
			if (result)
				return VALID;
			return INVALID;
		}
	};

	/**
	 * @param controller - provides threads (can be null in unit test app)
	 * @param config - specifies rules governing access validation
	 */
	public PublicServerOwnershipValidator(ThreadGroupController controller, DomainOwnershipConfiguration config, NetworkContext context)
	{
		_network_context = context;
		_scheduler = new IoScheduler(controller);
		// All keys are added under one hold, so their refresh requests collapse into a single
		// wakeup at the release below.
		_scheduler.holdRequests();
		for (DomainOwnershipKey key : config.getDomainOwnershipKeys())
		{
			String name = key.getDomainName().toLowerCase();
			try
			{
				ValidatedPublicServerState state = new ValidatedPublicServerState(name, key);
				addWithEstimatedEndpoints(state, HttpConstants.getDefaultPort(key.isSSLRequired()), null);
			}
			catch (ServerAccessDeniedException sad)
			{
				Debug.log.out("PublicServerOwnershipValidator.<init> - should not have received access denied while initializing access rules", sad);
			}
		}
		_scheduler.releaseHeldRequests();
	}

	/**
	 * add the given state to the _server_states map and look up the addresses for it.
	 * (this implicitly adds associations for the states of the local address and the proxy).
	 */
	private void addWithEstimatedEndpoints(ServerPermissionState state, int port, String proxy_hostport) throws ServerAccessDeniedException
	{
		// Holding makes any refreshNow raised by addPublicAddress wait until the endpoints are in
		// place. Holds nest, so this also works inside the constructor's hold.
		_scheduler.holdRequests();
		try
		{
			state.initDirectEndPoints(port);
			if (null != proxy_hostport)
				state.addProxyEndPoints(getState(null, proxy_hostport, false));
		}
		finally
		{
			// The state is recorded even when endpoint setup threw, so later lookups of an
			// invalidated host find it and fail in checkValid. An entry already present for the
			// name is kept, but the caller still gets this state back.
			_server_states.putIfAbsent(state._hostname, state);
			_scheduler.releaseHeldRequests();
		}
	}
	
	ServerPermissionState getState(String proxy_hostport, String hostport, boolean secure) throws ServerAccessDeniedException
	{
		// States are keyed by lower-case host without the port, so one host on several ports
		// shares a state. The port only seeds the initial endpoints.
		String host = HostHeaderParser.getHost(hostport).toLowerCase();
		int port = HostHeaderParser.getPort(hostport, secure);
		ServerPermissionState state = _server_states.get(host);
		if (null != state)
		{
			state.checkValid();
			return state;
		}
		int dot = -1;
		ServerPermissionState parent;
		while (true)
		{
			// Walk the dot-separated suffixes of the host to inherit validation from a configured
			// parent. For "a.b.example.com" this looks up "b.example.com", then "example.com",
			// then "com". The first suffix that maps to a ValidatedPublicServerState yields a
			// sub-domain key. If no suffix does, the host gets a plain ServerPermissionState.
			if (0 > (dot = host.indexOf('.', dot+1)))
			{
				state = new ServerPermissionState(host);
				break;
			}
			parent = _server_states.get(host.substring(dot+1));
			if (parent instanceof ValidatedPublicServerState)
			{
				DomainOwnershipKey parentkey = ((ValidatedPublicServerState)parent).getValidationKey();
				state = new ValidatedPublicServerState(host, parentkey.createSubDomainKey(host));
				break;
			}
		}
		addWithEstimatedEndpoints(state, port, proxy_hostport);
		return state;
	}

	private static String estimateHostPort(ConnectionEndPoint endpoint)
	{
		String host = endpoint.getHostname();
		if (endpoint instanceof DirectConnectionEndPoint)
		{
			DirectConnectionEndPoint direct = (DirectConnectionEndPoint)endpoint;
			SocketAddress addy = direct.getSocketAddress();
			if (addy instanceof InetSocketAddress)
			{
				InetSocketAddress socketaddy = (InetSocketAddress)addy;
				return host + ":" + socketaddy.getPort();
			}
		}
		// Without a socket address only the bare host name is returned, so getState falls back to
		// the default port for the secure flag.
		return host;
	}

	ServerPermissionState getState(ConnectionEndPoint endpoint, boolean secure) throws ServerAccessDeniedException
	{
		String proxy_hostport = null;
		if (endpoint instanceof ProxyConnectionEndPoint)
			proxy_hostport = estimateHostPort(((ProxyConnectionEndPoint) endpoint).getProxyEndPoint());
		return getState(proxy_hostport, estimateHostPort(endpoint), secure);
	}

	public void checkServerConnectionPrivilege(ServerConnectionHandler handler) throws ServerAccessDeniedException
	{
		// The secure flag comes from the handler's type.
		ServerPermissionState state = getState(handler.getProxyHostPort(), handler.getHostPort(), handler instanceof ServerConnectionHandlerSSL);
		ConnectionEndPoint endpoint = handler.getEndPoint();
		if (null != endpoint)
			state.addEndPoint(endpoint);
	}

	public void checkServerConnectionPrivilege(String hostport, boolean secure, String url)
	throws ServerAccessDeniedException
	{
		String proxy_hostport;
		try
		{
			proxy_hostport = _network_context.getProxyCalculator().getProxyAddressAndPort(hostport, url);
		}
		catch(Exception ex)
		{
			Debug.log.out("PublicServerOwnershipValidator - unable to resolve proxy for url " + url, ex);
			// If the proxy cannot be determined, the check proceeds as a direct connection.
			proxy_hostport = null;
		}
		getState(proxy_hostport, hostport, secure);
	}

	ServerConnectionHandler createHandler(ConnectionEndPoint endpoint, boolean ssl) throws Exception
	{
		HostnameResolver resolver = endpoint.createDirectResolver();
		NetworkContext context = new NetworkContext(_network_context.getProxyCalculator(), null, resolver);
		// Validation connections use a one-minute socket timeout and their own resolver built from
		// the endpoint.
		context.setSocketTimeout(SOCKET_TIMEOUT);
		context.setContentSaveDelegate(NetworkContext.RECORDING_SAVE_DELEGATE);
		String proxy_hostport = getProxyHostPort(endpoint);
		String hostport = getHostPortString(endpoint, ssl);
		if (ssl)
			return new ServerConnectionHandlerSSL(_scheduler.getRunner(),
					context, hostport, getSSLContext(), proxy_hostport);
		return new ServerConnectionHandler(_scheduler.getRunner(),
				context, hostport, proxy_hostport);
	}

	private static String getProxyHostPort(ConnectionEndPoint endpoint)
	{
		if (!(endpoint instanceof ProxyConnectionEndPoint))
			return null;
		return getHostPortString(((ProxyConnectionEndPoint)endpoint).getProxyEndPoint(), false);
	}

	private static String getHostPortString(ConnectionEndPoint endpoint, boolean ssl)
	{
		if (endpoint instanceof DirectConnectionEndPoint)
		{
			DirectConnectionEndPoint direct = (DirectConnectionEndPoint)endpoint;
			SocketAddress addy = direct.getSocketAddress();
			if (addy instanceof InetSocketAddress)
			{
				InetSocketAddress socketaddy = (InetSocketAddress)addy;
				return getHostPortString(endpoint, socketaddy.getPort());
			}
		}
		// Without a socket address the default port for the ssl flag is made explicit.
		return HttpConstants.makeHostPortExplicit(endpoint.getHostname(), ssl);
	}

	private synchronized SSLContext getSSLContext() throws IOException, GeneralSecurityException, OutOfDataError
	{
		// One SSL context is built lazily and shared by all SSL validation handlers. The client
		// certificate is taken only on that first call.
		if (null == _ssl_context)
			_ssl_context = SSLContextFactory.createServerSSLContext(_network_context.getSslConnectionPreferences(),
					ClientCertificateManager.getInstance().getNextClientCertificate(null));
		return _ssl_context;
	}

	private static String getHostPortString(ConnectionEndPoint endpoint, int port)
	{
		return endpoint.getHostname() + ":" + port;
	}

	/**
	 * Anything that is not loopback, site-local or link-local counts as public.
	 */
	static boolean isPublicAddress(InetAddress addy)
	{
		/*
		 * isLoopbackAddress() => 127.........
		 * isSiteLocalAddress() => 10........., (site-local address is a non-routable address)
		 * isLinkLocalAddress() => 169.254........
		 */
		return !(addy.isLoopbackAddress() ||
				addy.isSiteLocalAddress() ||
				addy.isLinkLocalAddress());
	}

	/**
	 * ServerPermissionState tracks the server state and whether there is local evidence that
	 * access permission has been asserted.
	 */
	class ServerPermissionState
	{
		/** 
		 * @param name is lower case name of the host for which we are tracking access ownership.
		 * Note that HTTP 1.1 guarantees that this includes all aliases. However, if individual
		 * web servers misbehave and return document content that represents different local
		 * files, that's their problem because each of those files will be associated with its
		 * own (absolute) content digest.
		 */
		ServerPermissionState(String name)
		{
			_hostname = name;
		}

		/**
		 * initialize the set of end points for the given server.
		 * if successful, but no known public addresses are implied, we base
		 * ownership on a naming heuristic.
		 * <p> if unsuccessful, we base our ownership on a naming heuristic: we call
		 * the name URLs valid if is not a top-level domain (ie: .com, .net, etc).
		 */
		protected void initDirectEndPoints(int port) throws ServerAccessDeniedException
		{
			try
			{
				InetAddress[] addys = _network_context.getHostnameResolver().getAddresses(_hostname);
				List<DirectConnectionEndPoint> initial_endpoints = new ArrayList<DirectConnectionEndPoint>(addys.length);
				try
				{
					for (InetAddress addy : addys)
					{
						DirectConnectionEndPoint endpoint = new DirectConnectionEndPoint(_hostname, new InetSocketAddress(addy, port));
						if (isPublicAddress(addy))
						{
							// One public address is enough to stop treating the name as
							// link-local.
							_link_local_name = false;
							addPublicAddress(endpoint);
						}
						initial_endpoints.add(endpoint);
					}
				}
				finally
				{
					// Endpoints gathered before an addPublicAddress throw are still kept. The
					// endpoint that caused the throw is not in the list, because it is added only
					// after the check passes.
					_endpoints.addAll(initial_endpoints);
				}
			}
			catch (UnknownHostException uhe)
			{
				// An unresolvable name counts as link-local only when it has no dot. For example,
				// "intranet" gives true and "foo.com" gives false.
				_link_local_name = _hostname.indexOf('.') < 0;
			}
		}

		public void checkValid() throws ServerAccessDeniedException
		{
			// Null means undecided and is allowed; only an explicit false denies. Proxy states
			// added as prerequisites are checked recursively.
			if (Boolean.FALSE.equals(_valid.get()))
				throw new ServerAccessDeniedException(_hostname);
			for (ServerPermissionState prereq : _prerequisite_checks)
				prereq.checkValid();
		}

		protected final void invalidate(ConnectionEndPoint endpoint) throws ServerAccessDeniedException
		{
			// _valid is only ever set to true from null, so once it is false it stays false.
			_valid.set(false);
			if (null != endpoint)
				throw new ServerAccessDeniedException(endpoint);
			throw new ServerAccessDeniedException(_hostname);
		}

		protected void addPublicAddress(ConnectionEndPoint endpoint)
		throws ServerAccessDeniedException
		{
			// A host without a validation key may not reach any public endpoint. This always
			// throws and marks the state invalid.
			invalidate(endpoint);
		}
		
		public void addProxyEndPoints(ServerPermissionState proxy)
		throws ServerAccessDeniedException
		{
			for (ConnectionEndPoint proxypoint : proxy.getValidEndpoints())
			{
				ConnectionEndPoint endpoint = new ProxyConnectionEndPoint(_hostname, proxypoint);
				// A proxied endpoint is treated as public unless every address of this host name
				// is local.
				registerEndPoint(endpoint, !_link_local_name);
			}
			addPreRequisite(proxy);
		}
		
		private boolean registerEndPoint(ConnectionEndPoint endpoint, boolean ispublic)
		throws ServerAccessDeniedException
		{
			if (DEBUG_PROGRESS)
				Debug.log.out("PublicServerOwnershipValidator - registering endpoint: " + endpoint);
			// The public check runs only for endpoints not yet known. It runs before the add, so
			// an endpoint that is denied is not registered and will be checked again next time.
			if (!_endpoints.contains(endpoint))
			{
				if (ispublic)
					addPublicAddress(endpoint);
				return _endpoints.add(endpoint);
			}
			return false;
		}
		
		/**
		 * associate the given end point with this domain, and add any additional content
		 * sharing associations based on address.
		 */
		public void addEndPoint(ConnectionEndPoint endpoint) throws ServerAccessDeniedException
		{
			if (endpoint instanceof ProxyConnectionEndPoint)
			{
				// An already-known proxy endpoint returns early, so the proxy's state is not
				// looked up and extended again.
				if (!registerEndPoint(endpoint, !_link_local_name))
					return;
				ConnectionEndPoint proxypoint = ((ProxyConnectionEndPoint)endpoint).getProxyEndPoint();
				// The proxy itself is looked up as non-secure.
				ServerPermissionState proxystate = getState(proxypoint, false);
				proxystate.addEndPoint(proxypoint);
				addPreRequisite(proxystate);
			}
			else if (endpoint instanceof DirectConnectionEndPoint)
			{
				SocketAddress socketaddy = ((DirectConnectionEndPoint)endpoint).getSocketAddress();
				if (socketaddy instanceof InetSocketAddress)
				{
					InetSocketAddress ipaddy = (InetSocketAddress)socketaddy;
					InetAddress ip = ipaddy.getAddress();
					if (null != ip)
					{
						registerEndPoint(endpoint, isPublicAddress(ip));
						return;
					}
				}
				if (DEBUG_PROGRESS)
					Debug.log.out("PublicServerOwnershipValidator - unexpected endpoint: " + endpoint);
			}
			else
			{
				if (DEBUG_PROGRESS)
					Debug.log.out("PublicServerOwnershipValidator - unexpected endpoint: " + endpoint);
			}
		}
		
		public Set<ConnectionEndPoint> getValidEndpoints()
		{
			return _endpoints;
		}

		public final void addPreRequisite(ServerPermissionState prereq)
		{
			_prerequisite_checks.add(prereq);
		}

		private final Set<ConnectionEndPoint> _endpoints = new CopyOnWriteArraySet<ConnectionEndPoint>();
		private final Set<ServerPermissionState> _prerequisite_checks = new CopyOnWriteArraySet<ServerPermissionState>();
		protected final AtomicReference<Boolean> _valid = new AtomicReference<Boolean>();
		protected final String _hostname;
		/**
		 * _link_local_name is true if all of the IP addresses assigned to this
		 * name are local link or site local addresses (or loopback).
		 */
		private volatile boolean _link_local_name = true;
	}
	
	/**
	 * ValidatedPublicServerState is a ServerPermissionState that is validated
	 * by performing network IO via potentially multiple server connection handlers.
	 */
	class ValidatedPublicServerState extends ServerPermissionState
	{
		ValidatedPublicServerState(String name, DomainOwnershipKey key)
		{
			super(name);
			_validation_key = key;
		}

		/**
		 * Entries are keyed by both the original endpoint and its test endpoint, so values() can
		 * hold the same PublicServerState more than once.
		 */
		private final ConcurrentMap<ConnectionEndPoint, PublicServerState> _state_map = new ConcurrentHashMap<ConnectionEndPoint, PublicServerState>();
		private final DomainOwnershipKey _validation_key;

		public DomainOwnershipKey getValidationKey()
		{
			return _validation_key;
		}

		private ConnectionEndPoint toTestPoint(ConnectionEndPoint endpoint)
		{
			if (endpoint instanceof DirectConnectionEndPoint)
			{
				DirectConnectionEndPoint directpoint = (DirectConnectionEndPoint)endpoint;
				SocketAddress addy = directpoint.getSocketAddress();
				if (addy instanceof InetSocketAddress)
				{
					InetSocketAddress socketaddress = (InetSocketAddress)addy;
					int expectport = HttpConstants.getDefaultPort(_validation_key.isSSLRequired());
					// Validation always targets the key's default port. An address seen on another
					// port is mapped to the same address on that port, so both share one
					// PublicServerState.
					if (socketaddress.getPort() != expectport)
					{
						return new DirectConnectionEndPoint(directpoint.getHostname(),
								new InetSocketAddress(socketaddress.getAddress(), expectport));
					}
				}
			}
			return endpoint;
		}
		
		@Override
		protected void addPublicAddress(ConnectionEndPoint endpoint)
		{
			if (_state_map.containsKey(endpoint))
				return;
			ConnectionEndPoint testpoint = toTestPoint(endpoint);
			if (testpoint != endpoint)
			{
				PublicServerState state = _state_map.get(testpoint);
				if (null != state)
				{
					_state_map.putIfAbsent(endpoint, state);
					return;
				}
			}
			PublicServerState state = new PublicServerState(this, testpoint);
			// Only the first thread to insert the test endpoint creates a new entry that triggers
			// a refresh; others reuse the active state.
			PublicServerState active_state = _state_map.putIfAbsent(testpoint, state);
			if (null == active_state)
			{
				active_state = state;
				// since we just put a new end-point into the map, make sure the scheduler knows that
				_scheduler.refreshNow();
			}
			if (testpoint != endpoint)
				_state_map.putIfAbsent(endpoint, active_state);
		}

		/**
		 * This method is called when we do not receive a firm validation result from
		 * an end point. It looks through all of them: if none is pending and none is valid,
		 * or any has an invalid state, we mark the overall state as invalid.
		 */
		private void reEvaluateInconclusiveValidity()
		{
			// nothing to do if the state has already been decided
			if (null != _valid.get())
				return;

			// if we have nothing, then we have nothing
			if (_state_map.isEmpty())
				return;

			// The result depends on iteration order: the first pending, VALID or INVALID entry met
			// ends the scan, and the state becomes false only if every entry is INCONCLUSIVE.
			for (PublicServerState state : _state_map.values())
			{
				ValidationAttemptResult attempt = state.getLastAttemptState();
				// if one of the states is null (pending), bail for later
				if (null == attempt)
					return;
				switch (attempt)
				{
				case INVALID:
					_valid.set(false);
					return;
				case INCONCLUSIVE:
					// skip it and continue checking states
					continue;
				case VALID:
					// a valid result leaves the state undecided here
					return;
				}
			}
			// because we found no pending states, nor any good results,
			// then everything must have timed out
			_valid.set(false);
		}

		public void attemptCompleted(Boolean result)
		{
			if (null == result)
			{
				reEvaluateInconclusiveValidity();
			}
			else if (Boolean.FALSE.equals(result))
			{
				_valid.set(false);
			}
			else
			{
				assert Boolean.TRUE.equals(result);
				// compareAndSet keeps an earlier false from being overwritten by a later success.
				_valid.compareAndSet(null, true);
			}
		}

		/**
		 * @return milliseconds until next revalidation attempt
		 */
		public long runScheduledValidationAndGetTimeToNextAttempt()
		{
			// The smallest delay across all endpoints wins, capped at one polling period.
			long revalidation_delay = POLLING_PERIOD_MS;
			for (PublicServerState state : _state_map.values())
			{
				long delay;
				try
				{
					delay = state.runScheduledValidationAndGetTimeToNextAttempt();
				}
				catch (Exception ex)
				{
					Debug.log.out("PublicServerOwnershipValidator - unable to initialize connection for server: " + _hostname, ex);
					// If the handler could not be created, _handler stays null, so the next run
					// tries to create it again after one minute.
					delay = FAILED_HANDLER_RETRY_DELAY_MS;
				}
				if (delay < revalidation_delay)
					revalidation_delay = delay;
			}
			return revalidation_delay;
		}


		ServerConnectionHandler createConnectionHandler(ConnectionEndPoint endpoint) throws Exception
		{
				return PublicServerOwnershipValidator.this.createHandler(endpoint, _validation_key.isSSLRequired());
		}
	}

	static class PublicServerState
	implements TransactionListener
	{
		private long _last_activity;

		PublicServerState(ValidatedPublicServerState state, ConnectionEndPoint endpoint)
		{
			_parent_state = state;
			_end_point = endpoint;
			// Last activity is backdated by a full polling period so that the first scheduled run
			// sends a request at once instead of waiting ten minutes.
			_last_activity = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(POLLING_PERIOD_MS);
		}

		public ValidationAttemptResult getLastAttemptState()
		{
			return _last_attempt;
		}

		private void attemptCompleted(Boolean result)
		{
			_last_attempt = ValidationAttemptResult.classify(result);
			_attempt_in_progress = false;
			_last_activity = System.nanoTime();
			_parent_state.attemptCompleted(result);
		}

		/**
		 * This method is run by a scheduler to proactively run the next validation check
		 * When there is a next check to request.
		 * @return the number of milliseconds until the next revalidation attempt.
		 */
		public long runScheduledValidationAndGetTimeToNextAttempt()
		throws Exception
		{
			if (null == _handler)
			{
				DomainOwnershipKey key = _parent_state.getValidationKey();
				_handler = _parent_state.createConnectionHandler(_end_point);
				_transaction = buildVerificationTransaction(key.getVerifyAddress(), key.isSSLRequired());
				// The starting address is recorded, so a redirect back to it is treated as a loop.
				_urls.add(key.getVerifyAddress());
				_handler.addTransactionListener(this);
			}
			// At most one validation request per endpoint is outstanding at a time.
			if (_attempt_in_progress)
				return POLLING_PERIOD_MS;
			// For example, if the last activity was 4 minutes ago, this returns 6 minutes, which
			// is 360000 ms.
			long ms_since_last = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _last_activity);
			if (ms_since_last < POLLING_PERIOD_MS)
				return (POLLING_PERIOD_MS - ms_since_last);
			if (DEBUG_PROGRESS)
				Debug.log.out("PublicServerState - sending validation request to " + _end_point);
			_attempt_in_progress = true;
			_handler.sendRequest(_transaction);
			return POLLING_PERIOD_MS;
		}

		/**
		 * This method builds the http transaction for verification of our domain.
		 * 
		 * @return - the http transaction for us to verify our domain.
		 */
		private HttpTransaction buildVerificationTransaction(String address, boolean _ssl_required)
		{
			Header[] headers = new Header[3];
			// The no-cache headers ask intermediate caches not to answer with stored verification
			// content.
			headers[0] = new Header("Cache-Control", "no-cache,max-age=0");
			headers[1] = new Header("Pragma", "no-cache");
			headers[2] = new Header("Accept", "text/html,application/xhtml+xml,application/xml");
			// Only a proxied endpoint without SSL passes true here.
			HttpRequest request =
				HttpRequestFactory.createGET(new HttpUrl(address), (_end_point instanceof ProxyConnectionEndPoint & !_ssl_required), headers);

			HttpTransaction transaction = new HttpTransaction();
			transaction.setRequest(request);
			transaction.setSecure(_ssl_required);

			return transaction;
		}

		// implements TransactionListener
		@Override
		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

		// implements TransactionListener
		@Override
		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}

		// implements TransactionListener
		@Override
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}

		// implements TransactionListener
		@Override
		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

		// implements TransactionListener
		@Override
		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
		{
			ServerConnectionHandler serverhandler = (ServerConnectionHandler)handler;
			HttpResponse response = serverhandler.peekResponse();
			if (DEBUG_PROGRESS)
				Debug.log.out("PublicServerState - got validation response from " + _end_point + ": " + response.getStatusLine());

			// check for redirects and just go with the returned content
			if (response.getStatusLine().getStatusCode() == 301 ||
			        response.getStatusLine().getStatusCode() == 307 ||
			        response.getStatusLine().getStatusCode() == 302)
			{
				String new_url = response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
				if (new_url == null)
				{
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - Received redirect " +
					              "without location header. Status is: " + response.getStatusLine().getReasonPhrase());
					// if we can't get the next url (or don't have one), we won't get a successful validation
					attemptCompleted(Boolean.FALSE);
				}
				else if (_urls.contains(new_url))
				{
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - Encountered a redirect loop on " + new_url);
					// We seem to have a redirect loop going on
					attemptCompleted(Boolean.FALSE);
				}
				else if (_urls.size() > 10)
				{
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - too many redirects");
					// Too many redirects, e.g. a site that keeps redirecting to
					// the same site with a different URL path
					attemptCompleted(Boolean.FALSE);
				}
				else
				{
					// we have another new url to validate
					_urls.add(new_url);
					// The redirect target's scheme decides whether the next request is secure.
					_transaction = buildVerificationTransaction(new_url, new HttpUrl(new_url).isSecure());
					// The handler connects with the key's scheme, so a redirect to the other scheme
					// is not sent on it and the attempt fails.
					if (_transaction.isSecure() == _parent_state.getValidationKey().isSSLRequired())
						_handler.sendRequest(_transaction);
					else
						attemptCompleted(Boolean.FALSE);
				}
			}
			else
			{
				String final_domain = new HttpUrl(_transaction.getRequest().getFullURL(_transaction.isSecure())).getHost();
				if (!final_domain.equals(_parent_state.getValidationKey().getDomainName()))
				{
					// the requested URL was forwarded to a different domain, so we have moved past valid content
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - forwarded to a different domain: " +
					              final_domain);
					attemptCompleted(Boolean.FALSE);
				}
				else
					attemptCompleted(checkVerificationResponse(_parent_state.getValidationKey(), response));
			}
		}

		private Boolean checkVerificationResponse(DomainOwnershipKey key, HttpResponse response)
		{
			// A 404 is a firm denial, and a 200 is decided by the key's content check. Any other
			// status leaves the attempt inconclusive so that it is retried.
			if (response.getStatusLine().getStatusCode() == 404)
				return Boolean.FALSE;
			if (response.getStatusLine().getStatusCode() == 200)
				return key.checkVerificationResponseContent(response.getContent().toString());
			// any other result is inconclusive
			return null;
		}

		// implements TransactionListener
		@Override
		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
		{
			// it'll get retried on the next scheduled polling period
			if (DEBUG_PROGRESS)
				Debug.log.out("PublicServerState - unable to validate connection " + _end_point + ": " + error);
			// A transport failure counts as inconclusive rather than as a denial.
			attemptCompleted(null);
		}

		private boolean _attempt_in_progress = false;
		/**
		 * Null means no attempt on this endpoint has finished yet, and the parent's re-evaluation
		 * treats that as pending.
		 */
		private ValidationAttemptResult _last_attempt = null;
		private ServerConnectionHandler _handler;
		private final ConnectionEndPoint _end_point;
		private HttpTransaction _transaction;
		private final ValidatedPublicServerState _parent_state;
		private Set<String> _urls = new HashSet<String>();
	}

	class IoScheduler
	implements ScheduledWakeupTarget
	{
		/** 
		 * @param controller is the thread controller to use (if any). if null, then this
		 * task will not run at all.
		 */
		public IoScheduler(ThreadGroupController controller)
		{
			_controller = controller;
		}

		/**
		 * implements ScheduledWakeupTarget
		 */
		@Override
		public void wakeup()
		{
			synchronized (this)
			{
				// Clearing the flag first means a refreshNow during this pass schedules its own
				// immediate wakeup and sets the flag again.
				_waiting_for_wakeup = false; // allow new wakeup requests into the scheduler
			}
			long delay_ms;
			do
			{
				delay_ms = POLLING_PERIOD_MS;
				for (ServerPermissionState state : _server_states.values())
				{
					if (!(state instanceof ValidatedPublicServerState))
						continue;
					ValidatedPublicServerState validator = (ValidatedPublicServerState)state;
					long svr_delay = validator.runScheduledValidationAndGetTimeToNextAttempt();
					if (svr_delay < delay_ms)
						delay_ms = svr_delay;
				}
			} while (!scheduleNextWakeup(delay_ms));
		}

		/**
		 * Calls _runner.scheduleWakeup. Returns false if no actual wakeup request was made,
		 * in which case the caller needs to keep iterating.
		 */
		private synchronized boolean scheduleNextWakeup(long delay_ms)
		{
			if (_waiting_for_wakeup)
			{
				_waiting_for_wakeup = false; // allow new wakeup requests into the scheduler
				return false;
			}
			
			// The wakeup time is an absolute wall-clock time in milliseconds.
			_runner.scheduleWakeup((System.currentTimeMillis() + delay_ms), this);
			return true;
		}

		public synchronized SchedulableIORunner getRunner()
		{
			// With a null controller no runner is ever created. refreshNow then does nothing, and
			// handlers receive a null runner.
			if (null == _runner && null != _controller)
			{
				_runner = new SchedulableIORunner(_controller._threads)
				{
					@Override
					protected boolean shutdownReady()
					{
						// The runner shuts down as soon as the controller stops, even if its own
						// shutdown check is not ready.
						if (IoScheduler.this._controller.isStopped() || super.shutdownReady())
							return true;
						return false;
					}
				};
				_runner.start();
			}
			return _runner;
		}

		/** refreshNow reprograms the validator to run soon.
		 * In practice, this generally results in scheduling a wakeup for the near-ish future.
		 * We say "near-ish" because there may be times when the input stream is busy enough
		 * that our wakeup call will have to wait longer for its turn in the channel's input
		 * queue.
		 */
		public synchronized void refreshNow()
		{
			// While any hold is active, the request is only remembered. It is issued once, when
			// the outermost hold is released.
			if (_hold_request_calls > 0)
			{
				_requests_held = true;
				return;
			}
			SchedulableIORunner runner = getRunner();
			if (runner == null)
				return;
			// While a wakeup is already pending, further refreshes do not queue another.
			if (!_waiting_for_wakeup)
			{
				_waiting_for_wakeup = true;
				runner.scheduleWakeup(System.currentTimeMillis(), this);
			}
		}

		/**
		 * if the object was partially initialized, we might program it in a way such that it
		 * runs while we're still initializing, but we don't want to have refreshNow()
		 * hammer on Java synchronization.
		 */
		public synchronized void holdRequests()
		{
			_hold_request_calls++;
		}

		/**
		 * holdRequests() and releaseHeldRequests() are designed to easily support nesting:
		 * held refresh requests are only issued when the outermost hold is released.
		 */
		public synchronized void releaseHeldRequests()
		{
			// refreshNow runs after the count has reached zero, so it issues the request instead
			// of holding it again.
			if (--_hold_request_calls == 0 && _requests_held)
			{
				refreshNow();
				_requests_held = false;
			}
		}

		private int _hold_request_calls = 0;
		private boolean _requests_held = false;
		private boolean _waiting_for_wakeup = false;
		private SchedulableIORunner _runner;
		final ThreadGroupController _controller;
	}

	public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("PublicServerOwnershipValidator.progress");
	final ConcurrentMap<String, ServerPermissionState> _server_states = new ConcurrentHashMap<String, ServerPermissionState>();
	final NetworkContext _network_context;
	private SSLContext _ssl_context;
	final IoScheduler _scheduler;
	/** The number of milliseconds between attempts to retry URL validation. */
	static final long POLLING_PERIOD_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
	/**
	 * One minute, which is 60000 ms.
	 */
	static final long FAILED_HANDLER_RETRY_DELAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
	private static final Duration SOCKET_TIMEOUT = new Duration(1, Duration.Unit.MINUTES);
}
