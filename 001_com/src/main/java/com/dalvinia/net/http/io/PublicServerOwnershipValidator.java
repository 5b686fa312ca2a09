/*
 * Decides whether connections may go to a host by sorting every endpoint the host resolves to, or
 * is reached through, into public and non-public addresses. A public endpoint is refused unless
 * the host, or a parent domain, carries a domain ownership key; for keyed hosts it starts a
 * periodic HTTP check that fetches the key's verify address and judges the reply. Per-host
 * ServerPermissionState objects live in _server_states, are created lazily by getState, and record
 * a verdict in _valid that checkValid turns into ServerAccessDeniedException. The IoScheduler runs
 * every pending validation on a background runner, and holdRequests/releaseHeldRequests calls must
 * be paired around batches of state creation.
 */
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
    public PublicServerOwnershipValidator(final ThreadGroupController controller, DomainOwnershipConfiguration config, NetworkContext context)
    {
        // Kept for its proxy calculator, hostname resolver and SSL preferences, which later
        // lookups and handler contexts reuse.
        _network_context = context;
        _scheduler = new IoScheduler(controller);
        // Refresh requests raised while the keys are registered are held here, so one scheduler
        // pass covers every key after the loop.
        _scheduler.holdRequests();
        for (DomainOwnershipKey key : config.getDomainOwnershipKeys())
        {
            // Lowercased so the map key matches the lowercased hosts that getState looks up.
            String name = key.getDomainName().toLowerCase();
            try
            {
                // Keyed states override addPublicAddress without throwing, so no denial is
                // expected here; a denial is logged below and the loop goes on to the next key.
                addWithEstimatedEndpoints(new ValidatedPublicServerState(name, key), HttpConstants.getDefaultPort(key.isSSLRequired()), null);
            }
            catch (ServerAccessDeniedException sad)
            {
                Debug.log.out("PublicServerOwnershipValidator.<init> - should not have received access denied while initializing access rules", sad);
            }
        }
        _scheduler.releaseHeldRequests();
    }
    
    /**
     * Resolves the host's direct endpoints on the given port and, when a proxy is in use, adds one
     * proxied endpoint per endpoint of the proxy's own state.
     */
    private void addWithEstimatedEndpoints(ServerPermissionState state, int port, String proxy_hostport) throws ServerAccessDeniedException
    {
        // Nested holds are counted, so this works inside the constructor's hold as well as on its
        // own.
        _scheduler.holdRequests();
        try
        {
            state.initDirectEndPoints(port);
            if (proxy_hostport != null)
                state.addProxyEndPoints(getState(null, proxy_hostport, false));
        }
        finally
        {
            // Done in finally so a state that was just invalidated is still stored; later getState
            // calls then find it and checkValid refuses it at once. If another thread stored a
            // state first, that stored state is kept.
            _server_states.putIfAbsent(state._hostname, state);
            _scheduler.releaseHeldRequests();
        }
    }
    
    /**
     * Returns the stored state for the host after checking it, or creates one: a keyed state when
     * the nearest listed ancestor domain is keyed, otherwise a plain state that refuses public
     * addresses.
     */
    ServerPermissionState getState(String proxy_hostport, String hostport, boolean secure) throws ServerAccessDeniedException
    {
        String host = HostHeaderParser.getHost(hostport).toLowerCase();
        // The port only matters for a new state, as the port of its direct endpoints; it defaults
        // from the secure flag when hostport has none.
        int port = HostHeaderParser.getPort(hostport, secure);
        ServerPermissionState state = _server_states.get(host);
        if (state != null)
        {
            // Throws if this host, or any proxy it depends on, has been judged invalid; an
            // undecided verdict passes.
            state.checkValid();
            return state;
        }
        
        int dot = -1;
        while ((dot = host.indexOf('.', dot + 1)) >= 0)
        {
            ServerPermissionState parent = _server_states.get(host.substring(dot + 1));
            // A plain state for a parent is skipped, so only a keyed ancestor lends its key to the
            // new subdomain.
            if (parent instanceof ValidatedPublicServerState)
            {
                DomainOwnershipKey parentkey = ((ValidatedPublicServerState) parent).getValidationKey();
                state = new ValidatedPublicServerState(host, parentkey.createSubDomainKey(host));
                addWithEstimatedEndpoints(state, port, proxy_hostport);
                return state;
            }
        }
        
        state = new ServerPermissionState(host);
        addWithEstimatedEndpoints(state, port, proxy_hostport);
        return state;
    }
    
    /**
     * Gives "host:port" only for a direct endpoint with an InetSocketAddress; any other endpoint
     * yields the bare hostname, leaving the port to getState's default.
     */
    private static String estimateHostPort(final ConnectionEndPoint endpoint)
    {
        String host = endpoint.getHostname();
        if (endpoint instanceof DirectConnectionEndPoint)
        {
            SocketAddress addy = ((DirectConnectionEndPoint) endpoint).getSocketAddress();
            if (addy instanceof InetSocketAddress)
                return host + ":" + ((InetSocketAddress) addy).getPort();
        }
        return host;
    }
    
    /**
     * Looks up the state of an endpoint's host, and of its proxy's host when the endpoint is
     * proxied.
     */
    ServerPermissionState getState(final ConnectionEndPoint endpoint, boolean secure) throws ServerAccessDeniedException
    {
        String proxy_hostport = null;
        if (endpoint instanceof ProxyConnectionEndPoint)
            proxy_hostport = estimateHostPort(((ProxyConnectionEndPoint) endpoint).getProxyEndPoint());
        return getState(proxy_hostport, estimateHostPort(endpoint), secure);
    }
    
    /**
     * Checks the handler's host, then registers the endpoint it actually connects to, so a public
     * address found here is refused or queued for validation.
     */
    public void checkServerConnectionPrivilege(ServerConnectionHandler handler) throws ServerAccessDeniedException
    {
        ServerPermissionState state = getState(handler.getProxyHostPort(), handler.getHostPort(), (handler instanceof ServerConnectionHandlerSSL));
        ConnectionEndPoint endpoint = handler.getEndPoint();
        if (endpoint != null)
            state.addEndPoint(endpoint);
    }
    
    /**
     * Called for its exception only; the state is created or checked and then discarded.
     */
    public void checkServerConnectionPrivilege(String hostport, boolean secure, String url) throws ServerAccessDeniedException
    {
        String proxy_hostport;
        try
        {
            proxy_hostport = _network_context.getProxyCalculator().getProxyAddressAndPort(hostport, url);
        }
        catch (Exception ex)
        {
            // A proxy lookup failure is logged and the host is then checked as if reached
            // directly.
            Debug.log.out("PublicServerOwnershipValidator - unable to resolve proxy for url " + url, ex);
            proxy_hostport = null;
        }
        
        getState(proxy_hostport, hostport, secure);
    }
    
    /**
     * Builds a validation handler whose context has its own resolver, created by the endpoint,
     * plus a one-minute socket timeout and the recording save delegate.
     */
    ServerConnectionHandler createHandler(ConnectionEndPoint endpoint, boolean ssl) throws Exception
    {
        HostnameResolver resolver = endpoint.createDirectResolver();
        NetworkContext context = new NetworkContext(_network_context.getProxyCalculator(), null, resolver);
        context.setSocketTimeout(SOCKET_TIMEOUT);
        context.setContentSaveDelegate(NetworkContext.RECORDING_SAVE_DELEGATE);
        String proxy_hostport = getProxyHostPort(endpoint);
        String hostport = getHostPortString(endpoint, ssl);

        if (ssl)
            return new ServerConnectionHandlerSSL(_scheduler.getRunner(), context, hostport, getSSLContext(), proxy_hostport);
        else
            return new ServerConnectionHandler(_scheduler.getRunner(), context, hostport, proxy_hostport);
    }
    
    /**
     * Proxy host:port is always built with ssl false, so a proxy without an InetSocketAddress gets
     * the plain scheme's explicit port.
     */
    private static String getProxyHostPort(final ConnectionEndPoint endpoint)
    {
        if (!(endpoint instanceof ProxyConnectionEndPoint))
            return null;
        return getHostPortString(((ProxyConnectionEndPoint) endpoint).getProxyEndPoint(), false);
    }
    
    /**
     * Uses the endpoint's real port when it has an InetSocketAddress; otherwise HttpConstants
     * makes the port explicit from the ssl flag.
     */
    private static String getHostPortString(final ConnectionEndPoint endpoint, boolean ssl)
    {
        if (endpoint instanceof DirectConnectionEndPoint)
        {
            SocketAddress addy = ((DirectConnectionEndPoint) endpoint).getSocketAddress();
            if (addy instanceof InetSocketAddress)
                return getHostPortString(endpoint, ((InetSocketAddress) addy).getPort());
        }
        return HttpConstants.makeHostPortExplicit(endpoint.getHostname(), ssl);
    }

    /**
     * Built once on first SSL handler and shared by all later SSL handlers; synchronized so
     * concurrent creators don't build two.
     */
    private synchronized SSLContext getSSLContext() throws IOException, GeneralSecurityException, OutOfDataError
    {
        if (_ssl_context == null)
            _ssl_context = SSLContextFactory.createServerSSLContext(_network_context.getSslConnectionPreferences(),
                                                                        ClientCertificateManager.getInstance().getNextClientCertificate(null));
        return _ssl_context;
    }
    
    private static String getHostPortString(final ConnectionEndPoint endpoint, final int port)
    {
        return endpoint.getHostname() + ":" + port;
    }
    
    /**
     * Only loopback, site-local and link-local addresses count as private; anything else,
     * including wildcard and multicast, counts as public.
     */
    static boolean isPublicAddress(InetAddress addy)
    {
        return !(addy.isLoopbackAddress() || addy.isSiteLocalAddress() || addy.isLinkLocalAddress());
    }
    
    /**
     * Hostname (lowercased) to state; ConcurrentHashMap because lookups come from callers while
     * the scheduler iterates the values.
     */
    final ConcurrentMap<String, ServerPermissionState> _server_states = new ConcurrentHashMap<String, PublicServerOwnershipValidator.ServerPermissionState>();
    final NetworkContext _network_context;
    /**
     * Guarded by getSSLContext's lock.
     */
    private SSLContext _ssl_context;
    final IoScheduler _scheduler;
    
    private static final Duration SOCKET_TIMEOUT = new Duration(1, Duration.Unit.MINUTES);

    /**
     * When set, endpoint registration and each validation request, response and failure are
     * logged.
     */
    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("PublicServerOwnershipValidator.progress");

    /**
     * Drives validation passes on a SchedulableIORunner and merges refresh requests so at most one
     * immediate wakeup is pending.
     */
    class IoScheduler implements ScheduledWakeupTarget
    {
        public IoScheduler(final ThreadGroupController controller)
        {
            _controller = controller;
        }
        
        /**
         * Runs one pass over every keyed state and schedules the next wakeup at the smallest delay
         * they return, never more than POLLING_PERIOD_MS.
         */
        public void wakeup()
        {
            synchronized(this)
            {
                // Cleared before the pass so a refreshNow during the pass can set it again and be
                // noticed in scheduleNextWakeup.
                _waiting_for_wakeup = false;
            }

            while (true)
            {
                long delay_ms = POLLING_PERIOD_MS;
                for (ServerPermissionState state : _server_states.values())
                {
                    // Plain states have nothing to validate.
                    if (!(state instanceof ValidatedPublicServerState))
                        continue;
                    ValidatedPublicServerState validator = (ValidatedPublicServerState) state;
                    long svr_delay = validator.runScheduledValidationAndGetTimeToNextAttempt();
                    if (svr_delay < delay_ms)
                        delay_ms = svr_delay;
                }
                
                // A false return means a refresh arrived during the pass, so the loop runs another
                // pass at once instead of sleeping.
                if (scheduleNextWakeup(delay_ms))
                    return;
            }
        }

        /**
         * Consumes a pending refresh flag instead of scheduling; otherwise books a wakeup delay_ms
         * from now on the runner, which exists because wakeup runs on it.
         */
        private synchronized boolean scheduleNextWakeup(long delay_ms)
        {
            if (_waiting_for_wakeup)
            {
                _waiting_for_wakeup = false;
                return false;
            }
            _runner.scheduleWakeup(System.currentTimeMillis() + delay_ms, this);
            return true;
        }
        
        /**
         * Creates and starts the runner on first use; with a null controller no runner is ever
         * created and refreshes do nothing.
         */
        public synchronized SchedulableIORunner getRunner()
        {
            if ((_runner == null) && (_controller != null))
            {
                _runner = new SchedulableIORunner(_controller._threads)
                {
                    @Override
                    protected boolean shutdownReady()
                    {
                        // The runner also stops once the owning controller is stopped.
                        return _controller.isStopped() || super.shutdownReady();
                    }
                };
                _runner.start();
            }
            return _runner;
        }
        
        /**
         * Asks for an immediate pass; while requests are held it only records that one was asked
         * for.
         */
        public synchronized void refreshNow()
        {
            if (_hold_request_calls > 0)
            {
                _requests_held = true;
                return;
            }
            
            SchedulableIORunner runner = getRunner();
            if (runner == null)
                return;

            // Skips scheduling when an immediate wakeup is already pending, so bursts of new
            // endpoints cost one pass.
            if (!_waiting_for_wakeup)
            {
                _waiting_for_wakeup = true;
                runner.scheduleWakeup(System.currentTimeMillis(), this);
            }
        }
        
        public synchronized void holdRequests()
        {
            _hold_request_calls++;
        }
        
        /**
         * Every holdRequests call needs one matching release; the refresh held meanwhile fires
         * only when the count drops back to zero.
         */
        public synchronized void releaseHeldRequests()
        {
            if (--_hold_request_calls == 0 && _requests_held)
            {
                refreshNow();
                _requests_held = false;
            }
        }
        
        /**
         * Depth of nested holdRequests calls.
         */
        private int _hold_request_calls = 0;
        /**
         * Set when refreshNow was called while held.
         */
        private boolean _requests_held = false;
        /**
         * True from an immediate wakeup's scheduling until that wakeup starts its pass.
         */
        private boolean _waiting_for_wakeup = false;
        private SchedulableIORunner _runner;
        final ThreadGroupController _controller;
    }
    
    /**
     * Longest gap between passes and between validation attempts on one endpoint: 600000 ms.
     */
    static final long POLLING_PERIOD_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
    /**
     * Retry delay after a validation handler could not be created: 60000 ms.
     */
    static final long FAILED_HANDLER_RETRY_DELAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    /**
     * Permission record for one host: its known endpoints, its verdict and the proxy states it
     * depends on; this base class refuses any public endpoint.
     */
    class ServerPermissionState
    {
        ServerPermissionState(String name)
        {
            _hostname = name;
        }
        
        /**
         * Resolves the hostname and adds one direct endpoint per address on the given port; the
         * first public address invalidates a plain state by throwing.
         */
        protected void initDirectEndPoints(int port) throws ServerAccessDeniedException
        {
            try
            {
                final InetAddress[] addys = _network_context.getHostnameResolver().getAddresses(_hostname);
                List<DirectConnectionEndPoint> initial_endpoints = new ArrayList<DirectConnectionEndPoint>(addys.length);
                try
                {
                    for (InetAddress addy : addys)
                    {
                        DirectConnectionEndPoint endpoint = new DirectConnectionEndPoint(_hostname, new InetSocketAddress(addy, port));
                        // A resolved public address marks the name as not link-local, which makes
                        // later proxied endpoints count as public.
                        if (isPublicAddress(addy))
                        {
                            _link_local_name = false;
                            addPublicAddress(endpoint);
                        }
                        initial_endpoints.add(endpoint);
                    }
                }
                finally
                {
                    // Runs even when a public address threw, so endpoints gathered before it are
                    // kept; the public endpoint that threw is not among them.
                    _endpoints.addAll(initial_endpoints);
                }
            }
            catch (UnknownHostException uhe)
            {
                // An unresolvable name with no dot, such as a bare intranet name, stays
                // link-local; a dotted one does not, so its proxied endpoints count as public.
                _link_local_name = (_hostname.indexOf('.') < 0);
            }
        }
        
        /**
         * Only an explicit FALSE refuses; undecided (null) and TRUE both pass, then every proxy
         * prerequisite is checked the same way.
         */
        public void checkValid() throws ServerAccessDeniedException
        {
            if (Boolean.FALSE.equals(_valid.get()))
                throw new ServerAccessDeniedException(_hostname);

            for (ServerPermissionState prereq : _prerequisite_checks)
                prereq.checkValid();
        }
        
        /**
         * Records the invalid verdict before throwing, naming the endpoint when there is one and
         * the host otherwise.
         */
        protected final void invalidate(ConnectionEndPoint endpoint) throws ServerAccessDeniedException
        {
            _valid.set(false);
            if (endpoint != null)
                throw new ServerAccessDeniedException(endpoint);
            throw new ServerAccessDeniedException(_hostname);
        }

        protected void addPublicAddress(ConnectionEndPoint endpoint) throws ServerAccessDeniedException
        {
            invalidate(endpoint);
        }

        /**
         * Each endpoint of the proxy yields a proxied endpoint for this host, public unless the
         * name is link-local; the proxy becomes a prerequisite so its refusal also refuses this
         * host.
         */
        public void addProxyEndPoints(ServerPermissionState proxy) throws ServerAccessDeniedException
        {
            for (ConnectionEndPoint proxypoint : proxy.getValidEndpoints())
            {
                ProxyConnectionEndPoint endpoint = new ProxyConnectionEndPoint(_hostname, proxypoint);
                registerEndPoint(endpoint, !_link_local_name);
            }
            addPreRequisite(proxy);
        }
        
        /**
         * Returns false for an endpoint already known; a public endpoint goes through
         * addPublicAddress before being stored, so in a plain state it throws and is never stored.
         */
        private boolean registerEndPoint(ConnectionEndPoint endpoint, boolean ispublic) throws ServerAccessDeniedException
        {
            if (DEBUG_PROGRESS)
                Debug.log.out("PublicServerOwnershipValidator - registering endpoint: " + endpoint);
            if (_endpoints.contains(endpoint))
                return false;
            if (ispublic)
                addPublicAddress(endpoint);
            return _endpoints.add(endpoint);
        }

        public void addEndPoint(ConnectionEndPoint endpoint) throws ServerAccessDeniedException
        {
            if (endpoint instanceof ProxyConnectionEndPoint)
            {
                // An already known proxied endpoint stops here, so its proxy state is visited only
                // once.
                if (!registerEndPoint(endpoint, !_link_local_name))
                    return;
                ConnectionEndPoint proxypoint = ((ProxyConnectionEndPoint) endpoint).getProxyEndPoint();
                // The proxy's own endpoint is checked as a host in its own right, with the plain
                // scheme.
                ServerPermissionState proxystate = getState(proxypoint, false);
                proxystate.addEndPoint(proxypoint);
                addPreRequisite(proxystate);
                return;
            }
            if (endpoint instanceof DirectConnectionEndPoint)
            {
                SocketAddress socketaddy = ((DirectConnectionEndPoint) endpoint).getSocketAddress();
                if (socketaddy instanceof InetSocketAddress)
                {
                    InetAddress ip = ((InetSocketAddress) socketaddy).getAddress();
                    // An unresolved InetSocketAddress has no IP and falls through to the
                    // unexpected-endpoint log.
                    if (ip != null)
                    {
                        registerEndPoint(endpoint, isPublicAddress(ip));
                        return;
                    }
                }
            }
            if (DEBUG_PROGRESS)
                Debug.log.out("PublicServerOwnershipValidator - unexpected endpoint: " + endpoint);
        }
        
        public Set<ConnectionEndPoint> getValidEndpoints()
        {
            // The live set, not a copy; CopyOnWriteArraySet lets callers iterate while endpoints
            // are added.
            return _endpoints;
        }

        public final void addPreRequisite(ServerPermissionState prereq)
        {
            _prerequisite_checks.add(prereq);
        }
        
        /**
         * Copy-on-write sets so iteration in addProxyEndPoints and checkValid tolerates concurrent
         * additions.
         */
        private final Set<ConnectionEndPoint> _endpoints = new CopyOnWriteArraySet<ConnectionEndPoint>();
        private final Set<ServerPermissionState> _prerequisite_checks = new CopyOnWriteArraySet<ServerPermissionState>();
        /**
         * null while undecided, FALSE once refused, TRUE once a keyed validation has succeeded.
         */
        protected final AtomicReference<Boolean> _valid = new AtomicReference<Boolean>();
        protected final String _hostname;
        /**
         * Starts true; cleared when a public address resolves, so an unresolved dotless name keeps
         * it.
         */
        private volatile boolean _link_local_name = true;
    }
    
    /**
     * State for a host covered by an ownership key: public endpoints are accepted for now and each
     * gets an HTTP ownership check whose results set the verdict.
     */
    class ValidatedPublicServerState extends ServerPermissionState
    {
        ValidatedPublicServerState(String name, DomainOwnershipKey key)
        {
            super(name);
            _validation_key = key;
        }
        
        public DomainOwnershipKey getValidationKey()
        {
            return _validation_key;
        }
        
        /**
         * Moves a direct endpoint on a non-default port to the same IP on the key's default port,
         * so every port on one IP shares a single check; other endpoints are tested as they are.
         */
        private ConnectionEndPoint toTestPoint(ConnectionEndPoint endpoint)
        {
            if (endpoint instanceof DirectConnectionEndPoint)
            {
                DirectConnectionEndPoint directpoint = (DirectConnectionEndPoint) endpoint;
                SocketAddress addy = directpoint.getSocketAddress();
                if (addy instanceof InetSocketAddress)
                {
                    InetSocketAddress socketaddress = (InetSocketAddress) addy;
                    int expectport = HttpConstants.getDefaultPort(_validation_key.isSSLRequired());
                    if (socketaddress.getPort() != expectport)
                        return new DirectConnectionEndPoint(directpoint.getHostname(), new InetSocketAddress(socketaddress.getAddress(), expectport));
                }
            }
            return endpoint;
        }
        
        @Override
        protected void addPublicAddress(ConnectionEndPoint endpoint)
        {
            // Already mapped endpoints, whether tested or aliased, need nothing more.
            if (_state_map.containsKey(endpoint))
                return;
            ConnectionEndPoint testpoint = toTestPoint(endpoint);
            if (testpoint != endpoint)
            {
                // Reuses the check already running for the same IP on the default port instead of
                // creating a second one.
                PublicServerState state = _state_map.get(testpoint);
                if (state != null)
                {
                    _state_map.putIfAbsent(endpoint, state);
                    return;
                }
            }
            
            PublicServerState state = new PublicServerState(this, testpoint);
            // putIfAbsent keeps one check per test point when two threads add the same address at
            // once.
            PublicServerState active_state = _state_map.putIfAbsent(testpoint, state);
            if (active_state == null)
            {
                active_state = state;
                // Only the thread that stored the new check asks for a pass, so the first attempt
                // goes out soon instead of after a full polling period.
                _scheduler.refreshNow();
            }
            // The original endpoint is aliased to the check so a later call for it returns at the
            // first test.
            if (testpoint != endpoint)
                _state_map.putIfAbsent(endpoint, active_state);
        }
        
        /**
         * After an inconclusive attempt, refuses the host only when every check has been tried and
         * all were inconclusive; an untried check or any valid result leaves the verdict
         * undecided.
         */
        private void reEvaluateInconclusiveValidity()
        {
            if (_valid.get() != null)
                return;
            
            // With no public endpoints there is nothing to judge, so the verdict stays undecided.
            if (_state_map.isEmpty())
                return;
            
            for (PublicServerState state : _state_map.values())
            {
                ValidationAttemptResult attempt = state.getLastAttemptState();
                if (attempt == null)
                    return;
                switch (attempt)
                {
                // INVALID sets FALSE and falls through to VALID's return.
                case INVALID:
                    _valid.set(Boolean.FALSE);
                case VALID:
                    return;
                }
            }
            // Reached only when every check's last attempt was INCONCLUSIVE.
            _valid.set(Boolean.FALSE);
        }
        
        /**
         * FALSE overrides any earlier verdict while TRUE only fills an undecided one, so a single
         * refusal is never undone by a later success.
         */
        public void attemptCompleted(Boolean result)
        {
            if (result == null)
                reEvaluateInconclusiveValidity();
            else if (Boolean.FALSE.equals(result))
                _valid.set(Boolean.FALSE);
            else
            {
                assert(Boolean.TRUE.equals(result));
                _valid.compareAndSet(null, Boolean.TRUE);
            }
        }
        
        /**
         * Runs every endpoint's check and returns the shortest wait any of them asks for, capped
         * at POLLING_PERIOD_MS.
         */
        public long runScheduledValidationAndGetTimeToNextAttempt()
        {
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
                    // A check whose handler creation failed keeps a null handler, so the creation
                    // is retried on the pass one minute later.
                    delay = FAILED_HANDLER_RETRY_DELAY_MS;
                }
                if (delay < revalidation_delay)
                    revalidation_delay = delay;
            }
            
            return revalidation_delay;
        }
        
        ServerConnectionHandler createConnectionHandler(ConnectionEndPoint endpoint) throws Exception
        {
            return createHandler(endpoint, _validation_key.isSSLRequired());
        }
        
        /**
         * Endpoint to check; aliased endpoints share the value stored under their test point.
         */
        private final ConcurrentMap<ConnectionEndPoint, PublicServerState> _state_map = new ConcurrentHashMap<ConnectionEndPoint, PublicServerState>();
        private final DomainOwnershipKey _validation_key;
    }
    
    /**
     * One ownership check against one endpoint: sends the key's verify request on a dedicated
     * handler, follows redirects, and reports VALID, INVALID or INCONCLUSIVE to its parent.
     */
    static class PublicServerState implements TransactionListener
    {
        PublicServerState(ValidatedPublicServerState state, ConnectionEndPoint endpoint)
        {
            _parent_state = state;
            _end_point = endpoint;
            // Backdated by a full polling period so the first scheduled run sends a request
            // straight away.
            _last_activity = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(POLLING_PERIOD_MS); //fake old activity
        }
        
        public ValidationAttemptResult getLastAttemptState()
        {
            return _last_attempt;
        }
        
        /**
         * Records the outcome and restarts the polling clock before the parent re-judges its
         * verdict.
         */
        private void attemptCompleted(Boolean result)
        {
            _last_attempt = ValidationAttemptResult.classify(result);
            _attempt_in_progress = false;
            _last_activity = System.nanoTime();
            
            _parent_state.attemptCompleted(result);
        }
        
        /**
         * Returns the milliseconds until this check next wants to run: a full period while a
         * request is out, the rest of the period after the last completion, or a full period after
         * sending one now.
         */
        public long runScheduledValidationAndGetTimeToNextAttempt() throws Exception
        {
            // The handler, transaction and listener are set up once, on the first run that
            // succeeds in creating them.
            if (_handler == null)
            {
                DomainOwnershipKey key = _parent_state.getValidationKey(); 
                _handler = _parent_state.createConnectionHandler(_end_point);
                _transaction = buildVerificationTransaction(key.getVerifyAddress(), key.isSSLRequired());
                // The verify address counts as a visited URL for redirect loop and count checks.
                _urls.add(key.getVerifyAddress());
                _handler.addTransactionListener(this);
            }
            
            if (_attempt_in_progress)
                return POLLING_PERIOD_MS;
            
            // Example: last activity four minutes ago gives 240000 ms, so 360000 ms is returned
            // and no request is sent.
            long ms_since_last = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _last_activity);
            if (ms_since_last < POLLING_PERIOD_MS)
                return POLLING_PERIOD_MS - ms_since_last;
            
            if (DEBUG_PROGRESS)
                Debug.log.out("PublicServerState - sending validation request to " + _end_point);
            
            _attempt_in_progress = true;
            _handler.sendRequest(_transaction);
            return POLLING_PERIOD_MS;
        }
        
        /**
         * A no-cache GET so a cache cannot answer for the server; the flag given to createGET is
         * true only for a proxied endpoint on a non-SSL request.
         */
        private HttpTransaction buildVerificationTransaction(String address, boolean _ssl_required)
        {
            Header[] headers = new Header[3];
            headers[0] = new Header("Cache-Control", "no-cache,max-age=0");
            headers[1] = new Header("Pragma", "no-cache");
            headers[2] = new Header("Accept", "text/html,application/xhtml+xml,application/xml");
            HttpRequest request = HttpRequestFactory.createGET(new HttpUrl(address), (_end_point instanceof ProxyConnectionEndPoint & !_ssl_required), headers);
            HttpTransaction transaction = new HttpTransaction();
            transaction.setRequest(request);
            transaction.setSecure(_ssl_required);
            return transaction;
        }
        
        public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
        public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
        public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}
        public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
        
        /**
         * Follows 301, 302 and 307 redirects on the same handler, then requires the final URL's
         * host to equal the key's domain before judging the content.
         */
        public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            HttpResponse response = ((ServerConnectionHandler) handler).peekResponse();
            
            if (DEBUG_PROGRESS)
                Debug.log.out("PublicServerState - got validation response from " + _end_point + ": " + response.getStatusLine());

            if (response.getStatusLine().getStatusCode() == 301
                || response.getStatusLine().getStatusCode() == 307
                || response.getStatusLine().getStatusCode() == 302)
            {
                String new_url = response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
                if (new_url == null)
                {
                    Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - Received redirect without location header. Status is: "
                                    + response.getStatusLine().getReasonPhrase());
                    attemptCompleted(false);
                }
                else if (_urls.contains(new_url))
                {
                    // A URL already requested would repeat, so the attempt fails.
                    Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - Encountered a redirect loop on " + new_url);
                    attemptCompleted(false);
                }
                else if (_urls.size() > 10)
                {
                    // _urls holds the verify address plus each followed redirect, so the tenth
                    // redirect is still followed and the eleventh fails here.
                    Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - too many redirects");
                    attemptCompleted(false);
                }
                else
                {
                    _urls.add(new_url);
                    // _transaction now targets the redirect URL and keeps doing so for later
                    // attempts.
                    _transaction = buildVerificationTransaction(new_url, new HttpUrl(new_url).isSecure());
                    // The handler connects with the key's scheme, so a redirect to the other scheme
                    // is not sent on it and the attempt fails.
                    if (_transaction.isSecure() == _parent_state.getValidationKey().isSSLRequired())
                        _handler.sendRequest(_transaction);
                    else
                        attemptCompleted(false);
                }
                return;
            }
            
            // The host of the last request sent, which after redirects can differ from the verify
            // address's host.
            String final_domain = new HttpUrl(_transaction.getRequest().getFullURL(_transaction.isSecure())).getHost();
            // Plain equals, so the host must match the key's domain name exactly, case included.
            if (!final_domain.equals(_parent_state.getValidationKey().getDomainName()))
            {
                Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - forwarded to a different domain: " + final_domain);
                attemptCompleted(false);
            }
            else
                attemptCompleted(checkVerificationResponse(_parent_state.getValidationKey(), response));
        }
        
        /**
         * 404 means INVALID, 200 is judged by the key on the content, and any other status is
         * inconclusive.
         */
        private Boolean checkVerificationResponse(DomainOwnershipKey key, final HttpResponse response)
        {
            if (response.getStatusLine().getStatusCode() == 404)
                return Boolean.FALSE;
            if (response.getStatusLine().getStatusCode() == 200)
                return key.checkVerificationResponseContent(response.getContent().toString());
            return null;
        }
        
        /**
         * A failed transaction gives no evidence either way and is reported as inconclusive.
         */
        public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            if (DEBUG_PROGRESS)
                Debug.log.out("PublicServerState - unable to validate connection " + _end_point + ": " + error);
            attemptCompleted(null);
        }
        
        /**
         * Set while a request is out; cleared by every completion, including failure.
         */
        private boolean _attempt_in_progress = false;
        private ValidationAttemptResult _last_attempt = null;
        /**
         * System.nanoTime of the last completed attempt, used only for differences.
         */
        private long _last_activity;
        private ServerConnectionHandler _handler;
        private final ConnectionEndPoint _end_point;
        private HttpTransaction _transaction;
        private final ValidatedPublicServerState _parent_state;
        /**
         * Every URL requested by this check, starting with the verify address.
         */
        private Set<String> _urls = new HashSet<String>();
    }

    /**
     * Outcome of one check's most recent attempt.
     */
    enum ValidationAttemptResult
    {
        INVALID,
        INCONCLUSIVE,
        VALID;
        
        /**
         * null maps to INCONCLUSIVE, TRUE to VALID and FALSE to INVALID.
         */
        static ValidationAttemptResult classify(Boolean result)
        {
            if (result == null)
                return INCONCLUSIVE;
            if (result)
                return VALID;
            return INVALID;
        }
    }
}
