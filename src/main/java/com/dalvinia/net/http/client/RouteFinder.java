/*
 * Tries each combination of outgoing address and proxy setting for one URL, sending a single GET
 * through a new TransactionRunner per route, one route at a time. startNextTransaction() takes the
 * first route from the untested list. The runner's finished callback then leads to
 * handleCompletion(), which records the outcome on the route, reports it, and either stops or
 * starts the next route. RouteFinderListener targets hear the route count at start, each check's
 * start and end, and the final finish.
 */
package com.dalvinia.net.http.client;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.util.MethodDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class RouteFinder implements TransactionRunnerListener
{

    public RouteFinder(String url,
                       List<InetAddress> addresses,
                       List<BrowserProxySettings> proxies,
                       boolean stop_on_success)
    {
        _stop_on_success = stop_on_success;
        // Addresses form the outer loop, so two addresses and three proxies give six routes
        // ordered a1-p1, a1-p2, a1-p3, a2-p1 and so on.
        for (InetAddress address : addresses) {
            for (BrowserProxySettings proxy : proxies) {
                _untested_routes.add(new HttpRoute(url, address, proxy));
            }
        }
    }

    public void start()
    {
        _listener.started(_untested_routes.size());
        startNextTransaction();
    }

    private void startNextTransaction()
    {
        // With no routes left, or none to begin with, listeners are told the search is finished.
        if (_untested_routes.size() == 0) {
            _listener.finished();
            return;
        }

        _current_route = _untested_routes.remove(0);
        iProxyAddressFactory proxy_calculator = ProxyAddressFactoryFactory.create(_current_route._proxy);
        boolean use_proxy;
        try {
            // A route uses the proxy only when its settings yield a proxy address for the URL's
            // host. Any exception here fails the route and moves straight on to the next one.
            String proxy = proxy_calculator.getProxyAddress(new HttpUrl(_current_route._url).getHost(), _current_route._url);
            if (proxy != null) {
                use_proxy = true;
            } else {
                use_proxy = false;
            }
        } catch (Exception e) {
            Debug.log.out("RouteFinder.startNextTransaction() - Unable to get proxy address", e);
            handleCompletion(e);
            return;
        }

        _current_txn = new HttpTransaction();
        _current_txn.setRequest(HttpRequestFactory.createGET(_current_route._url, use_proxy));
        _current_txn.setSecure(_current_route._url.startsWith("https"));

        // Detaching from the previous runner keeps its later finish callbacks from being taken as
        // this route's completion.
        if (_runner != null) {
            _runner.removeTransactionRunnerListener(this);
        }

        // Each route gets its own runner and a network context built from that route's proxy
        // settings and outgoing address.
        _runner = new TransactionRunner(new HttpTransaction[]{_current_txn}, new NetworkContext(proxy_calculator, _current_route._outgoing_address));
        _runner.addTransactionRunnerListener(this);
        _listener.startingRouteCheck(_current_route);
        _runner.start();
    }

    private void handleCompletion(Exception e)
    {
        if (e == null) {

            _current_route._tested = true;

            HttpResponse response = _current_txn.getResponse();
            if (response != null) {
                _current_route._response = response;

                int status_group = HttpTypeClassifier.getResponseType(_current_txn);
                // Success and redirection status groups both count as a working route; any other
                // response is a failure that still keeps the response.
                if (status_group == HttpConstants.STATUS_GROUP_SUCCESS || status_group == HttpConstants.STATUS_GROUP_REDIRECTION) {
                    _current_route.success(response);
                } else {
                    _current_route.fail(response);
                }
            } else {
                // Without a response, the failure comes from the runner's error array, whose only
                // slot belongs to the single transaction.
                _current_route.fail(_runner.getErrors()[0]);
            }
        } else {
            _current_route.fail(e);
        }

        _tested_routes.add(_current_route);

        _listener.finishedRouteCheck(_current_route);

        // When stopping on success, the current route stays set and the remaining routes are left
        // untested.
        if (_current_route._successful && _stop_on_success) {
            _listener.finished();
        } else {
            _current_route = null;
            startNextTransaction();
        }
    }

    public void transactionRunnerFinished()
    {
        handleCompletion(null);
    }

    public void addRouteFinderListener(RouteFinderListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    public void removeRouteFinderListener(RouteFinderListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    private MethodDispatcher _listener_manger = new MethodDispatcher(RouteFinderListener.class);
    protected RouteFinderListener _listener = (RouteFinderListener) MethodDispatcher.getImplementation(_listener_manger);

    private boolean _stop_on_success;
    private HttpRoute _current_route;
    private List<HttpRoute> _untested_routes = new ArrayList<HttpRoute>();
    private List<HttpRoute> _tested_routes = new ArrayList<HttpRoute>();
    private TransactionRunner _runner;
    private HttpTransaction _current_txn;
}
