package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * <p>This class performs a complete <i>search</i> over all testcase pages 
 * or any specified page.  Searches match plain, case-sensitive text.</p>
 * 
 * <p>All searchs must be supervised by a {@link SearchProgressListener}, and
 * should run on a separate thread.  Suports the following where this will
 * return a hit when the text is found in a <i>part</i> of a WebPage or
 * transaction:
 * <ul>
 * <li>Find anywhere within a testcase.</li>
 * <li>Find with a page.</li>
 * <li>Find within a transaction.</li>
 * </ul>
 * </p>
 */
public class SearchResult implements Runnable {
    /**
     * Allocates a <b>background search</b> for the whole testcase.
     *
     * @param testcase  the testcase of interest
     * @param settings  the search settings
     * @param listener  the listener for updates
     */
    public static void search(HTTPTestCase testcase,
                              SearchSettings settings,
                              SearchProgressListener listener) {
        // Each search runs on a new thread, so listener callbacks arrive on that thread, not the
        // caller's.
        SearchResult search = new SearchResult(testcase, settings, listener);
        new Thread(search).start();
    }

    /**
     * Allocates a <b>background search</b> for all transactions within a
     * specified page.
     *
     * @param testcase  the testcase of interest
     * @param page  the page
     * @param settings  the search settings
     * @param listener  the listener for updates
     */
    public static void search(HTTPTestCase testcase,
                              WebPage page,
                              SearchSettings settings,
                              SearchProgressListener listener) {
        SearchResult search = new SearchResult(testcase, page, settings, listener);
        new Thread(search).start();
    }

    /**
     * Allocates a <b>background search</b> for a specified transaction within a
     * page.
     *
     * @param testcase  the testcase of interest
     * @param page  the page
     * @param transaction  the transaction of interrest
     * @param settings  the search settings
     * @param listener  the listener for updates
     */
    public static void search(HTTPTestCase testcase,
                              WebPage page,
                              HttpTransaction transaction,
                              SearchSettings settings,
                              SearchProgressListener listener) {
        SearchResult search =
            new SearchResult(testcase, page, transaction, settings, listener);
        new Thread(search).start();
    }

    /** {@inheritDoc} */
    public void run() {
        find();
    }

    /**
     * Allocates from the whole testcase.
     *
     * @param testcase  the testcase of interest
     * @param settings  the search settings
     * @param listener  the listener for updates
     */
    private SearchResult(HTTPTestCase testcase,
                         SearchSettings settings,
                         SearchProgressListener listener) {
        _testcase = testcase;
        _settings = settings;
        _listener = listener;
        // This total feeds the progress callbacks and must agree with how many transactions find()
        // will visit.
        _total_txns = _testcase.getNumHits();
        _complete_txns = 0;
    }

    /**
     * Allocates from a specified page.
     *
     * @param testcase  the testcase of interest
     * @param page  the page
     * @param settings  the search settings
     * @param listener  the listener for updates
     */
    private SearchResult(HTTPTestCase testcase,
              WebPage page,
              SearchSettings settings,
              SearchProgressListener listener) {
        _testcase = testcase;
        _page = page;
        _settings = settings;
        _listener = listener;
        _total_txns = _page.getCompositeSize();
        _complete_txns = 0;
    }

    /**
     * Allocates for a specified transaction within a page.
     *
     * @param testcase  the testcase of interest
     * @param page  the page
     * @param transaction  the transaction
     * @param settings  the search settings
     * @param listener  the listener for updates
     */
    private SearchResult(HTTPTestCase testcase,
                         WebPage page,
                         HttpTransaction transaction,
                         SearchSettings settings,
                         SearchProgressListener listener) {
        _testcase = testcase;
        _page = page;
        _transaction = transaction;
        _settings = settings;
        _listener = listener;
        // A transaction search visits exactly one transaction.
        _total_txns = 1;
        _complete_txns = 0;
    }

    /**
     * Kicks starts the search for hits.
     */
    private void find() {
        // Reports 0 of total before any scanning, so the listener can show the size up front.
        _listener.progressUpdate(_complete_txns, _total_txns);

        // Need to check each thing that was searched for matches,
        // adding results according to the settings.  If a transaction
        // was directly provided then check it.  Otherwise, if a page was
        // provided then scan it.  The final else condition is that this
        // is a whole-testcase search.
        //
        if (_transaction != null){
            // Tested before _page, because the transaction constructor also sets _page.
            find(_page, _transaction);
        }
        else if (_page == null) {
            for (int i = 0; i < _testcase.getNumberPages(); i++) {
                find(_testcase.getPage(i));
            }
        }
        else {
            find(_page);
        }

        _listener.searchComplete(this);
    }

    /**
     * Scans a single page.  This just iterates over the transactions within
     * the page.
     */
    private void find(WebPage page) {
        for (int i = 0; i < page.getCompositeSize(); i++) {
            find(page, page.getTransaction(i));
        }
        // Counted only for page or testcase scans. A single-transaction search leaves this at 0,
        // which selects the transaction-only summary in toString().
        _searched_pages++;
    }

    /**
     * Checks for a hit within URL, request or response and adds to the list
     * if found.
     */
    private void find(WebPage page, HttpTransaction txn) {
        _searched_txns++;
        
        if (_settings._search_urls) {
            String url = txn.getRequest().getFullURL(txn.isSecure());
            int find_start = 0;
            while (find_start >= 0) {
                // Advancing by one finds overlapping matches, so "aa" in "aaa" gives two hits.
                find_start = url.indexOf(_settings._search_text, find_start);
                if (find_start >= 0) {
                    _hits.add(new UrlHit(page, txn, url, find_start));
                    find_start++;
                }
            }
        }
        if (_settings._search_request_body ||
            _settings._search_request_headers) {
            // The header and body tests below use the flags of the side the message belongs to.
            find(page, txn, txn.getRequest());
        }
        if (_settings._search_response_body ||
            _settings._search_response_headers) {
            find(page, txn, txn.getResponse());
        }

        _complete_txns++;
        _listener.progressUpdate(_complete_txns, _total_txns);
    }

    /**
     * Checks the headers and body of a <i>request</i> or <i>response</i>
     * for hits.
     */
    private void find(WebPage page,
                      HttpTransaction txn,
                      HttpMessage message) {
        // Check all headers for this message.
        //
        if ((message instanceof HttpResponse) ? _settings._search_response_headers
                                              : _settings._search_request_headers) {
            for (Header header : message.getHeaders().getHeaders()) {
                // The name is checked once per header.
                int find_start = header.getName().indexOf(_settings._search_text);
                String value = header.getValue();
                
                // Could be multiple hits in one line here, so it's important
                // track all such matches.
                //
                int find_start2 = 0;
                // A match in the name alone gives one hit with value index -1; once the value
                // matches, the name adds no extra hit.
                while (find_start2 >= 0) {
                    find_start2 = value.indexOf(_settings._search_text, find_start2);
                    if (find_start >= 0 || find_start2 >= 0) {
                        // Whether the hit lies in the response is taken from the message's runtime
                        // type.
                        _hits.add(new HeaderHit(page, txn, (message instanceof HttpResponse), header, find_start2));
                        if (find_start2 >= 0) {
                            find_start2++;
                            find_start = -1;
                        }
                    }
                }
            }
        }

        // Search the body.  We make sure the body isn't <i>obviously</i> binary
        // before we search, since the lines of the body are read as text.
        //
        if (((message instanceof HttpResponse) ? _settings._search_response_body
                                               : _settings._search_request_body) &&
            message.getBodyLength() > 0 &&
            isPossibleTextContent(message)) {
            // The line reader handles any combination of newline and
            // carriage return at the end of a line.
            //
            String content = ((BaseMessage) message).getTextContent();
            // Bodies without text content are skipped, but header hits already added remain.
            if (content == null) {
                return;
            }

            LineNumberReader reader = new LineNumberReader(new StringReader(content));

            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    int find_start = 0;
                    while (find_start >= 0) {
                        find_start = line.indexOf(_settings._search_text, find_start);
                        if (find_start >= 0) {
                            _hits.add(new BodyHit(page,
                                                  txn,
                                                  (message instanceof HttpResponse),
                                                  reader.getLineNumber(),
                                                  find_start, line));
                            find_start++;
                        }
                    }
                }
                reader.close();
            }
            catch (IOException ex) {
                // Reading from a StringReader gives no I/O failure in practice, so an IOException
                // here is surfaced unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

    /** Pattern for determining the content type of a message. */
    private final Pattern TEXT_CONTENT_TYPES =
        Pattern.compile(SystemProperties.getInstance().getSearchViewContentTypes()); 

    /**
     * Returns <code>true</code> if the content type of the specified message
     * seems to consist of <i>text</i> data.  Note that some messages may have
     * no <code>Content-Type</code> header, in which case we just assume the
     * best that it's text.
     *
     * @param message  the message to check
     * @return  true if the message contains <i>text</i> data
     */
    private boolean isPossibleTextContent(HttpMessage message) {
        String content_type =
            message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);

        // A message without a Content-Type header is searched as text.
        if (content_type == null) {
            return true;
        }
        if (TEXT_CONTENT_TYPES.matcher(content_type).find()) {
            return true;
        }
        else if (content_type.startsWith("application/x-www-form-urlencoded")) {
            // Form posts are searched even when the configured pattern does not match them.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @return the matching hits.
     */
    public ArrayList<SearchHit> getHits() {
        // Returns the live list, which the search thread keeps filling until searchComplete() is
        // called.
        return _hits;
    }

    /**
     * @return the testcase.
     */
    public HTTPTestCase getTestcase() {
        return _testcase;
    }

    /**
     * Returns a readable description of this search with its hits, in the
     * order they were found.
     *
     * @return my text
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if (_transaction != null) {
            buffer.append(TextFactory.getText("SearchView.search_description",
                                              new Object[] {
                                                  TextFactory.getText("Transaction"),
                                                  _testcase.getTitle(_transaction),
                                                  _settings._search_text
                                              }));
        }
        else if (_page != null) {
            buffer.append(TextFactory.getText("SearchView.search_description",
                                              new Object[] {
                                                  TextFactory.getText("Page"),
                                                  _testcase.getTitle(_page),
                                                  _settings._search_text
                                              }));
        }
        else {
            buffer.append(TextFactory.getText("SearchView.search_description",
                                              new Object[] {
                                                  TextFactory.getText("Testcase"),
                                                  _testcase.getName(),
                                                  _settings._search_text
                                              }));
        }

        buffer.append("\n");

        // If this is a testcase search then include pages.
        //
        if (_searched_pages > 0) {
            buffer.append(TextFactory.getText("SearchView.search_description.pages",
                                              new Object[] {
                                                  _searched_pages,
                                                  _searched_txns
                                              }));

        }
        else {
            buffer.append(TextFactory.getText("SearchView.search_description.txns",
                                              new Object[] { _searched_txns }));
        }

        buffer.append("\n");

        buffer.append(TextFactory.getText("SearchView.num_found",
                                          new Object[] { _hits.size() }));
        buffer.append("\n");
        if (_hits.size() == 0) {
            return buffer.toString();
        }

        WebPage last_page = null;
        HttpTransaction last_txn = null;

        for (SearchHit hit : _hits) {
            // Headings rely on hits from one page, and from one transaction, being consecutive.
            // Both are compared by identity.
            if (hit._page != last_page) {
                int page_number = _testcase.indexOf(hit._page);

                // Always true here, since the summary lines above already added at least three
                // newlines.
                if (buffer.length() > 1) {
                    buffer.append("\n");
                }
                buffer.append("********************************************************************************\n");
                buffer.append(TextFactory.getText("SearchResult.page_heading",
                                                  new Object[] {
                                                      page_number + 1,
                                                      getTestcase().getTitle(hit._page),
                                                      SearchHit.trimForDisplay(hit._page.getURL(), 0, MAX_LINE_LENGTH)
                                                  }));
                buffer.append("\n");

                last_page = hit._page;
            }

            if (hit._transaction != last_txn) {
                // Transaction number within its page.
                //
                int txn_number = hit._page.findTransaction(hit._transaction);

                buffer.append("--------------------------------------------------------------------------------\n");
                buffer.append(TextFactory.getText("SearchResult.txn_heading",
                                                  new Object[] {
                                                      txn_number + 1,
                                                      getTestcase().getTitle(hit._transaction),
                                                      SearchHit.trimForDisplay(hit._transaction.getRequest().getFullURL(hit._transaction.isSecure()),
                                                                               0, MAX_LINE_LENGTH)
                                                  }));
                buffer.append("\n\n");
                last_txn = hit._transaction;
            }

            // The hit knows how to write itself in any of the possible cases
            // so just simply let it do its thing.
            //
            hit.getDisplaySnippet(MAX_LINE_LENGTH, buffer);

            buffer.append("\n");
        }
        
        return buffer.toString();
    }

    private ArrayList<SearchHit> _hits = new ArrayList<SearchHit>();
    private HTTPTestCase _testcase;
    private WebPage _page;
    private HttpTransaction _transaction;
    private SearchSettings _settings;
    private SearchProgressListener _listener;
    private int _total_txns;
    private int _complete_txns;
    private int _searched_pages = 0;
    private int _searched_txns = 0;

    /** Max length of a line to preview or for ToString. */
    public static int MAX_LINE_LENGTH = 100;
}
