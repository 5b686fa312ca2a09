package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a very simple implementation of the ProxyIntercept interface
 * which will loop through all the ProxyIntercepts and return the first
 * non-null response that is returned.
 */
public class InterceptList implements ProxyIntercept {

	public void registerIntercept(ProxyIntercept intercept) {
		synchronized (_intercepts) {
			_intercepts.add(intercept);
		}
	}

	public void registerIntercepts(Collection<? extends ProxyIntercept> intercepts) {
		synchronized (_intercepts) {
			_intercepts.addAll(intercepts);
		}
	}

	public void removeIntercept(ProxyIntercept intercept) {
		synchronized (_intercepts) {
			_intercepts.remove(intercept);
		}
	}

	@Override
	public HttpResponse getResponse(HttpRequest request, boolean secure) {
		// The lock is held for the whole scan and pruning.
		synchronized (_intercepts) {
			// Invalid intercepts are collected and removed after the scan, because removing inside
			// the index loop would skip the next element.
			ArrayList<ProxyIntercept> invalidIntercepts = new ArrayList<ProxyIntercept>();

			// Registration order is priority. The first non-null response wins, and later
			// intercepts are not asked.
			for ( int i = 0; i < _intercepts.size(); i++ ) {
				ProxyIntercept intercept = _intercepts.get(i);

				if ( intercept.isValid() ) {
					HttpResponse response = intercept.getResponse(request, secure);

					if ( response != null ) {
						// Only invalid intercepts seen before the winner are pruned. Those after
						// it are not checked on this call.
						removeIntercepts(invalidIntercepts);
						return response;
					}
				} else {
					invalidIntercepts.add(intercept);
				}
			}

			removeIntercepts(invalidIntercepts);
			return null;
		}
	}

	/**
	 * Asks the valid intercepts in registration order for a replacement request; the first
	 * non-null one wins. Invalid intercepts seen before it are removed.
	 */
	@Override
	public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response) {
		synchronized (_intercepts) {
			ArrayList<ProxyIntercept> invalidIntercepts = new ArrayList<ProxyIntercept>();
			for ( int i = 0; i < _intercepts.size(); i++ ) {
				ProxyIntercept intercept = _intercepts.get(i);
				if ( intercept.isValid() ) {
					HttpRequest request = intercept.getRequest(transaction, response);
					if ( request != null ) {
						removeIntercepts(invalidIntercepts);
						return request;
					}
				} else {
					invalidIntercepts.add(intercept);
				}
			}
			removeIntercepts(invalidIntercepts);
			return null;
		}
	}

	private void removeIntercepts(ArrayList<ProxyIntercept> invalidIntercepts) {
		_intercepts.removeAll(invalidIntercepts);
	}

	@Override
	public boolean isValid() {
		// The InterceptList is always valid, the intercepts it contains
		// are what get validated. Invalid intercepts within the listing are
		// removed whenever getResponse gets called.
		return true;
	}

	public void removeAll() {
		synchronized (_intercepts) {
			_intercepts.clear();
		}
	}

	private final ArrayList<ProxyIntercept> _intercepts = new ArrayList<ProxyIntercept>();
}
