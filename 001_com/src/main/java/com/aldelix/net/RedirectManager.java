package com.aldelix.net;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Tracks HTTP redirects while transactions are grouped into web pages.
 * <p>
 * Redirect responses (3xx other than 304, carrying a Location header) are collected
 * into redirect chains.  When a transaction arrives whose URL is the target of the
 * last redirect in a chain, every redirect of that chain is removed from the page
 * it is currently stored in and inserted into the page of the arriving transaction,
 * directly before it.
 */
class RedirectManager {
	/**
	 * Called when an HTTP transaction completes and its information is available.
	 * @param tti the collected timing info
	 * @param container the web page that currently contains the URL
	 */
	public void transactionAdded(TransactionTimingInfo tti, WebPage container) {
		HttpResponse resp = tti.getTransaction().getResponse();
		// Only 3xx responses other than 304 that carry a Location header start or extend a chain;
		// everything else, a 304 included, is treated as an ordinary request that may end a chain.
		if (HttpTypeClassifier.getResponseType(resp) == 300
		&& resp.getStatusLine().getStatusCode() != 304
		&& resp.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0) {
			redirectAdded(tti, container);
		}
		else {
			urlAdded(tti, container);
		}
	}

	/**
	 * Obtain the "source" URL from a transaction in a safe manner.
	 * Any case where a {@link MalformedURLException} occurs here
	 * will result in a {@link RuntimeException}.
	 * @param txn the transaction to inspect
	 * @return the original request as a {@link URL} instance
	 */
	static URL getRequestURL(HttpTransaction txn) {
		try {
			return new URL(txn.getRequest().getFullURL(txn.isSecure()));
		}
		catch (MalformedURLException mue) {
			throw new RuntimeException(mue);
		}
	}

	/**
	 * Attempts to locate a redirect chain that is waiting for the current
	 * transaction.  A chain matches when the Location of its last redirect equals
	 * the request URL of the transaction and that redirect's response completed no
	 * earlier than the transaction's request start time minus the allowed redirect latency.
	 * @param info the timing information for the transaction
	 * @return the chain that we located, otherwise {@code null} if there is not an
	 *         appropriate chain to follow.
	 */
	private LinkedList<RedirectEntry> locateRedirectChainTo(TransactionTimingInfo info) {
		URL adding = getRequestURL(info._txn);
		// The redirect must have completed within REDIRECT_LATENCY before this request started,
		// e.g. a latency of 5000 and a start of 100000 accept redirects completed at 95000 or
		// later.
		long earliest_time = info.getRequestStartTime() - REDIRECT_LATENCY;
		// Chains are scanned in the order they were created and the first match wins.
		for (LinkedList<RedirectEntry> lst : _redirect_chains) {
			RedirectEntry last = lst.getLast();
			// The time test runs first, so stale chains never resolve their Location; a chain whose
			// Location is malformed is skipped.
			if (last._info.getResponseCompletedTime() >= earliest_time) {
				URL location;
				try {
					location = last.getLocation();
				}
				catch (RuntimeException re) {
					if (!(re.getCause() instanceof MalformedURLException)) {
						throw re;
					}
					continue;
				}
				if (sameUrl(location, adding)) {
					return lst;
				}
			}
		}
		return null;
	}

	/**
	 * As URL.equals, which resolves host names over the network: the host is compared ignoring case
	 * and a missing port stands for the protocol's default one.
	 */
	private static boolean sameUrl(URL a, URL b) {
		return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost())
			&& (a.getPort() == -1 ? a.getDefaultPort() : a.getPort()) == (b.getPort() == -1 ? b.getDefaultPort() : b.getPort())
			&& a.getFile().equals(b.getFile()) && java.util.Objects.equals(a.getRef(), b.getRef());
	}

	/**
	 * Called when a new HTTP redirect is added to the system.  The redirect is appended
	 * to the chain that leads to it, or starts a new chain.  The current container of the
	 * transaction is kept so that the redirect entry can later be moved.
	 * @param info the timing information of the redirect transaction
	 * @param container the current container for the transaction
	 */
	private synchronized void redirectAdded(TransactionTimingInfo info, WebPage container) {
		// A redirect that points at another redirect extends its chain, so a chain keeps multi-hop
		// redirects in hop order.
		LinkedList<RedirectEntry> _located_chain = locateRedirectChainTo(info);
		if (_located_chain == null) {
			_located_chain = new LinkedList<RedirectEntry>();
			_redirect_chains.add(_located_chain);
		}
		_located_chain.add(new RedirectEntry(info, container));
	}

	/**
	 * Called for each transaction that is not a redirect.
	 * <p>
	 * Determines if the URL is the target of a recorded redirect chain.  If so,
	 * every redirect of the chain is moved into the given container in front of the
	 * transaction, the container's start time is adjusted, and the chain is discarded.
	 * @param tti the timing information for the URL
	 * @param container the web page container that the redirects are moved into
	 */
	private synchronized void urlAdded(TransactionTimingInfo tti, WebPage container) {
		LinkedList<RedirectEntry> chain = locateRedirectChainTo(tti);
		if (chain == null) {
			return;
		}
		int addpoint = container.indexOf(tti.getTransaction());
		for (RedirectEntry entry : chain) {
			if (_debug_regroup) {
				Debug.log.out("Removing redirect: " + entry
					+ "\n\tFrom page: " + entry._current_storage
					+ "\n\tTo page: " + container
					+ "\n\tAt position " + addpoint);
			}
			entry.delete();
			// Removing a redirect from this same page shifts the transaction left by one. With
			// [R1, R2, X] and addpoint 2 the loop yields [R2, R1, X] and then [R1, R2, X], leaving
			// addpoint at 2 again.
			if (entry._current_storage == container) {
				addpoint--;
			}
			// Incrementing after each insert keeps the redirects in chain order ahead of the
			// transaction.
			container.add(new CompositeWrapper(entry._info._txn), addpoint++);
			WebPageGrouper.suggestStartTime(container, entry._info);
		}
		// A followed chain is dropped so that a later request to the same URL does not pull it
		// again; chains never followed stay until reset().
		_redirect_chains.remove(chain);
	}

	/**
	 * Resets the object so it may be reused on another grouping run.
	 */
	public synchronized void reset() {
		_redirect_chains.clear();
	}

	/**
	 * Every chain holds at least one entry, because it is created and appended to in the same
	 * call, so getLast() never meets an empty list.
	 */
	private final Collection<LinkedList<RedirectEntry>> _redirect_chains = new ArrayList<LinkedList<RedirectEntry>>(10);
	/**
	 * Read once when the class loads; it is in the same milliseconds as the request timestamps.
	 */
	private static final long REDIRECT_LATENCY = SystemProperties.getInstance().getRecordingRedirectAbandonedLatency();

	private static class RedirectEntry {
		final TransactionTimingInfo _info;
		final WebPage _current_storage;
		RedirectEntry(TransactionTimingInfo tti, WebPage container) {
			_info = tti;
			_current_storage = container;
		}
		/**
		 * Determine the URL this redirect points to.
		 * @return the value of the Location header included in the response for the
		 *         current transaction, resolved against the request URL.
		 */
		public URL getLocation() {
			try {
				return new URL(getRequestURL(_info._txn),
								_info._txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION));
			}
			catch (MalformedURLException mue) {
				throw new RuntimeException(mue);
			}
		}
		/**
		 * Deletes the {@link HttpTransaction} from the {@link WebPage} where it
		 * currently resides.
		 */
		void delete() {
			_current_storage.remove(_info._txn);
		}

		@Override
		public String toString() {
			return _info._txn.getRequest().getRequestLine().getUrlString() + " -> "
						+ _info._txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION);
		}
	}

	/**
	 * Read once at class load; being public and non-final, it can be switched at run time.
	 */
	public static boolean _debug_regroup = DebugProperties.getDebugState("RedirectManager.regroup");
}
