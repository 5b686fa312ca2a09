package com.dalvinia.plugin.wpicore.content;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iCompositeListener;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content request intercept which looks for request URLs matching those of transactions in
 * the currently-selected testcase.
 */
public class InstanceContentRequestIntercept implements ContentRequestIntercept
{
    /**
     * {@inheritDoc}
     */
    public ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept lazy_helper)
    {
        // Each volatile field is read once here, so one search uses a consistent selection and
        // hidden-resource setting even if a setter runs at the same time.
        return findResponse(url, _selection, _show_hidden_resources, lazy_helper);
    }

    private static ContentRequestInterceptMatch findResponse(UrlParser url, iTransactionSelection selection, boolean show_hidden_resources, LazyContentIntercept lazy_helper)
    {
        HttpTransaction txn;
        // Returns null when there is no selection or it holds no transaction. The assignment keeps
        // the transaction for the scheme check below.
        if(selection == null || (txn = selection.getTransaction()) == null)
            return null;
        // The selection's own request is tried first, using the scheme of its transaction. This
        // match needs no testcase or page.
        if(matchRequest(url, selection.getRequest(), txn.isSecure()))
            return new SelectionMatch(selection);
        HTTPTestCase testcase = selection.getTestcase();
        if(testcase == null)
            return null;
        WebPage curpg = selection.getWebPage();
        if(curpg == null)
            return null;

        // Searches the selection's testcase, starting from the selected page. The page index is -1
        // when the page is not among the testcase's pages.
        TransactionSearcher primary = new TransactionSearcher(testcase, curpg, url, show_hidden_resources);
        txn = primary.search();
        if(txn != null)
            /* First search succeeded. */
            return new TransactionMatch(txn);
        // The root-testcase search runs only when hidden resources are shown. From it, only a
        // transaction whose getFilteredByHostname is true is accepted.
        if(show_hidden_resources) {
            /* Check if this was a redirected request. */
            TransactionSearcher redir_search = primary.createOriginSearcher(selection);
            if(redir_search != null) {
                txn = redir_search.search();
                if(txn != null && txn.getFilteredByHostname()) {
                    /* The original request was redirected to this. */
                    return new TransactionMatch(txn);
                }
            }
        }

        /* No match. */
        if(lazy_helper != null) {
            /* Register an interceptor, in case the page hasn't completed. */
            registerLazyIntercept(url, testcase, curpg, primary.getPageIndex(), lazy_helper);
        }
        // Reached after every search failed. A lazy intercept may still have been registered
        // above.
        return null;
    }

    /**
     * Searches a testcase's pages for a URL, preferring matches on or before the selected page.
     */
    static class TransactionSearcher
    {
        TransactionSearcher(HTTPTestCase httptc, WebPage curpg, UrlParser url, boolean search_hidden_txns)
        {
            _testcase = httptc;
            _url = url;
            _search_hidden_txns = search_hidden_txns;
            // Pages are loaded here so the selected page can be turned into an index. A page
            // missing from the list gives -1.
            initPages();
            if(_pages != null)
                _selected_page = _pages.indexOf(curpg);
            else
                _selected_page = -1;
        }

        /**
         * Leaves _pages null so search() loads them from the new testcase. The old page index is
         * reused, so the search starts at the same position in the other testcase.
         */
        private TransactionSearcher(TransactionSearcher other, HTTPTestCase httptc)
        {
            _testcase = httptc;
            _url = other._url;
            _search_hidden_txns = other._search_hidden_txns;
            _selected_page = other._selected_page;
        }

        public int getPageIndex()
        {
            return _selected_page;
        }

        /**
         * Create a searcher over the root testcase of the given selection, using the
         * same URL, page index and hidden-transaction setting as this one. Returns null
         * if there is no root testcase or it is this searcher's testcase.
         */
        TransactionSearcher createOriginSearcher(iTransactionSelection selection)
        {
            HTTPTestCase httptc = selection.getRootTestcase();
            if(httptc == null || httptc == _testcase)
                return null;
            return new TransactionSearcher(this, httptc);
        }

        private void initPages()
        {
            if(_pages == null && _testcase != null)
                _pages = _testcase.getWebPages(_search_hidden_txns);
        }

        /**
         * Search for the URL.
         */
        public HttpTransaction search()
        {
            initPages();
            if(_pages == null)
                return null;
            if(!Utils.checkBoundries(0, _selected_page, _pages.size()))
                return null; // not found: either no pages or WebPage not in pages list
            // Starting the iterator at _selected_page + 1 makes the first previous() return the
            // selected page. For index 2 the order is 2, 1, 0.
            HttpTransaction last_match = null;
            /* Search from the selected page back towards the first page, returning
             * the first match with preferred content. */
            for(ListIterator<WebPage> iter = _pages.listIterator(_selected_page + 1); iter.hasPrevious();) {
                try {
                    // A concurrent modification stops the backward pass and returns the best match
                    // found so far, which may be null.
                    HttpTransaction t = findUrlInPage(_url, iter.previous(), _search_hidden_txns);
                    if(t != null) {
                        last_match = t;
                        if(isPreferredContent(t))
                            return t;
                    }
                } catch (ConcurrentModificationException cme) {
                     /* The testcase or page is still changing. */
                    return last_match;
                }
            }
            // Any match on or before the selected page beats one after it. The forward pass for
            // index 2 visits 3, 4, ... and takes the first match, preferred or not.
            if(last_match != null)
                return last_match;

            /* If we get here, we need to check the pages after the selected one. */
            for(ListIterator<WebPage> backiter = _pages.listIterator(_selected_page + 1); backiter.hasNext();) {
                try {
                    HttpTransaction t = findUrlInPage(_url, backiter.next(), _search_hidden_txns);
                    if(t != null)
                        return t;
                } catch (ConcurrentModificationException cme) {
                    // last_match is always null here, so a concurrent modification in this pass
                    // ends with no result.
                    break;
                }
            }
            return last_match;
        }
        /**
         * Not final because it is loaded lazily. It stays null while there is no testcase.
         */
        private List<WebPage> _pages;
        private final HTTPTestCase _testcase;
        private final UrlParser _url;
        private final int _selected_page;
        private final boolean _search_hidden_txns;
    }

    /**
     * Returns true only when a listener was actually attached. The testcase must be the one the
     * running factory is producing right now.
     */
    private static boolean registerLazyIntercept(UrlParser url, HTTPTestCase testcase, WebPage page, int page_idx, LazyContentIntercept lazy_helper)
    {
        Object process = AppStateMonitor.getInstance().getState().getProcess();
        if(!(process instanceof TestcaseFactory))
            /* No testcase being generated. */
            return false;
        TestcaseFactory factory = (TestcaseFactory)process;
        // Identity comparison: an equal but different testcase object does not qualify.
        if(testcase != factory.getCurrentTestcase())
            /* Not processing the same testcase, so the content will not appear. */
            return false;
        if(factory instanceof Replayer) {
            Replayer replayer = (Replayer)factory;
            // With page_idx -1, any last completed page of -1 or higher ends the attempt.
            if(replayer.getLastCompletedPage() >= page_idx)
                /* The desired page has already replayed, so there is no hope
                 * that the desired content is in this testcase. */
                 return false;
        }

        // The constructor asks lazy_helper for a callback before any listener is attached. A null
        // callback means nothing is registered.
        LazyContentInstanceInterceptor interceptor = new LazyContentInstanceInterceptor(url, page, factory, lazy_helper);
        if(interceptor._callback != null) {
            /* The intercept supplied a callback, so start listening. */
            interceptor.activate();
            return true;
        }
        return false;
    }

    /**
     * Waits for a matching transaction to appear on one page. It reports at most once, either
     * found or not found, then detaches itself.
     */
    static class LazyContentInstanceInterceptor implements LazyContentInterceptor, TestcaseFactoryListener, iCompositeListener
    {
        public LazyContentInstanceInterceptor(UrlParser url, WebPage page, TestcaseFactory factory, LazyContentIntercept lazy_helper)
        {
            _url = url;
            _page = page;
            _factory = factory;
            _callback = lazy_helper.createCallback(this);
        }

        /**
         * {@inheritDoc}
         */
        public void cancel()
        {
            // The flag is cleared before the listeners are removed, so events that arrive during
            // removal are ignored.
            _is_listening.set(false);
            _factory.removeFactoryListener(this);
            _page.removeCompositeListener(this);
        }

        /**
         * Put the interceptor into active mode, listening to the factory and the page.
         */
        void activate()
        {
            // The flag is set before the listeners are added, so an event delivered right after
            // registration is not dropped.
            _is_listening.set(true);
            _factory.addFactoryListener(this);
            _page.addCompositeListener(this);
        }

        /**
         * {@inheritDoc} Handled the same as completion of the current testcase.
         */
        public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase)
        {
            // A new testcase starting ends the wait as not found. The null testcase is never used.
            testcaseCompleted(factory, null);
        }

        /**
         * {@inheritDoc}
         */
        public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase)
        {
            // compareAndSet lets only one thread run either this path or fireTransactionFound,
            // never both.
            if(_factory == factory && _is_listening.compareAndSet(true, false)) {
                _callback.contentNotFound();
                _callback.dispose();
                cancel();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void compositeEventOccurred(CompositeEvent event)
        {
            // Events from other composites are ignored.
            if(event.getSource() != _page)
                return;
            switch(event.getEventType()) {
            // These event types carry a CompositeWrapper around the transaction. Any other target
            // would fail the casts.
            case 0:
            case 1: {
                CompositeWrapper wrapper = (CompositeWrapper)event.getTarget();
                HttpTransaction txn = (HttpTransaction)wrapper.getWrappedObject();
                if(matchTransaction(_url, txn))
                    fireTransactionFound(txn);
                break;
            }

            case 4: {
                // Rescans the whole page, hidden transactions included, regardless of the
                // show-hidden setting.
                HttpTransaction txn = findUrlInPage(_url, _page, true);
                if(txn != null)
                    fireTransactionFound(txn);
                break;
            }
            }
        }

        private void fireTransactionFound(HttpTransaction txn)
        {
            // Guarantees contentFound runs at most once and never after contentNotFound.
            if(!_is_listening.compareAndSet(true, false))
                /* Canceled. */
                return;
            _callback.contentFound(txn);
            _callback.dispose();
            cancel();
        }

        private final AtomicBoolean _is_listening = new AtomicBoolean(false);
        private final UrlParser _url;
        private final WebPage _page;
        final LazyContentInterceptCallback _callback;
        private final TestcaseFactory _factory;
    }

    static boolean matchTransaction(UrlParser url, HttpTransaction txn)
    {
        return matchRequest(url, txn.getRequest(), txn.isSecure());
    }

    static boolean matchRequest(UrlParser url, HttpRequest request, boolean is_https)
    {
        // When the request line carries no host, the Host header supplies it.
        HttpUrl requrl = request.getRequestLine().getUrl();
        String hostport = requrl.getHostPort();
        if(hostport == null)
            hostport = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
        // Scheme, host, port and path/query must all match. Any RuntimeException while parsing or
        // comparing is logged and counts as no match.
        try {
            final String scheme = (is_https ? "https" : "http");
            return scheme.equals(url.getProtocol()) &&
                HostHeaderParser.getHost(hostport).equals(url.getHost()) &&
                HostHeaderParser.getPort(hostport, is_https) == url.getPort() &&
                matchUrl(url, requrl);
        } catch (RuntimeException e) {
            Debug.log.out("InstanceContentRequestIntercept.matchRequest() unable to compare " + requrl + " and " + url);
            return false;
        }
    }

    /**
     * Compare a partial URL representation with an actual URL.
     */
    static boolean matchUrl(UrlParser url, HttpUrl requrl)
    {
        // Path segments and query parameters are compared by position, after decoding. "?a=1&b=2"
        // does not match "?b=2&a=1", while differently encoded forms of the same text do match.
        HttpUrl author = url.asHttpUrl();
        int plen = author.getNumberPathSegments();
        if(plen != requrl.getNumberPathSegments())
            return false;
        int qlen = author.getNumberQueryParameters();
        if(qlen != requrl.getNumberQueryParameters())
            return false;
        for(int i = 0; i < plen; ++i)
            if(!compareEncodedRegions(author.getPathSegment(i), requrl.getPathSegment(i)))
                return false;
        for(int i = 0; i < qlen; ++i) {
            // A name/value pair never matches a bare parameter at the same position.
            boolean is_param = author.isQueryParameterNameValuePair(i);
            if(is_param != requrl.isQueryParameterNameValuePair(i))
                return false;
            if(is_param) {
                if(!compareEncodedRegions(author.getQueryParameterName(i), requrl.getQueryParameterName(i)) ||
                   !compareEncodedRegions(author.getQueryParameterValue(i), requrl.getQueryParameterValue(i)))
                    return false;
            } else if(!compareEncodedRegions(author.getQueryParameter(i), requrl.getQueryParameter(i))) {
                   return false;
            }
        }
        return true;
    }

    private static boolean compareEncodedRegions(String r1, String r2)
    {
        try {
            return StringUtils.sequenceEquals(URLDecoder.decodeSequence(r1), URLDecoder.decodeSequence(r2));
        } catch(IllegalArgumentException iae) {
            // If either side cannot be decoded, the raw strings must be identical.
            return r1.equals(r2);
        }
    }

    /**
     * Look for the URL on the given WebPage.
     */
    static HttpTransaction findUrlInPage(UrlParser url, WebPage page, boolean search_hidden_txns)
    {
        // Returns the first preferred match on the page, or else the last match found.
        HttpTransaction last_match = null;
        // The double cast through a raw List relies on every element being an HttpTransaction.
        // Anything else throws in the loop.
        try {
            for(HttpTransaction txn : (List<HttpTransaction>)(List)page.getTransactions(!search_hidden_txns)) {
                if(matchTransaction(url, txn)) {
                    last_match = txn;
                    if(isPreferredContent(txn))
                        break;
                }
            }
        } catch (ConcurrentModificationException cme) {
            // A page still being modified yields whatever matched before the change.
        }
        return last_match;
    }

    /**
     * Preferred content has a peekable body, no Location header, no 401/407 status, and is not
     * classified as type 300.
     */
    static boolean isPreferredContent(HttpTransaction txn)
    {
        HttpResponse response = txn.getResponse();
        MessageBody resp_body = response.getBody();
        if(resp_body == null || resp_body.peekBytes() == null)
            /* Not interested in empty or unpeekable responses. */
            return false;
        if(response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0)
            /* Avoid redirects */
            return false;
        switch(response.getStatusLine().getStatusCode()) {
        case 401:
        case 407:
            /* Authentication failure. */
            return false;
        }
        switch(HttpTypeClassifier.getResponseType(response)) {
        case 300:
            return false;
        }
        return true;
    }

    /**
     * Set the iTransactionSelection which holds either the currently-selected
     * HttpTransaction object, or a request object that indicates the
     * request to match for a particular transaction. The selection's testcase
     * and WebPage are used to search for a matching request.
     * <p>
     * These methods are not synchronized.
     * @param selection the iTransactionSelection used to match HttpTransaction
     * requests
     */
    public void setSelection(iTransactionSelection selection)
    {
        // Not synchronized. The volatile field makes the new value visible to the next
        // findTransaction call.
        _selection = selection;
    }

    public iTransactionSelection getSelection()
    {
        return _selection;
    }

    /**
     * This request intercept starts out looking at a transaction selection and
     * its associated testcase and webpage for an intercept, and if no match
     * is made it tries to find another request in the testcase. This method
     * determines whether hidden resources are searched for.
     * @param show_hidden_resources whether to search for transactions which are
     * normally tagged as hidden for display purposes
     */
    public void setShowHiddenResources(boolean show_hidden_resources)
    {
        _show_hidden_resources = show_hidden_resources;
    }

    /** Holds an HttpTransaction or suitable request object from which the requests to
     * match are generated.
     */
    private volatile iTransactionSelection _selection = null;
    /** Whether to include transactions hidden from the user in processing. */
    private volatile boolean _show_hidden_resources = true;
}
