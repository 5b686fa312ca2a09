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
 * This class is used to search over all or part of a training session for
 * occurences of some text. When a new search is desired a new SearchResult
 * instance is created which searches over the training session in a background
 * thread. Methods exist to notify listeners of the progress of the search and
 * the completion of the search. Once the search is completed the result is
 * available in a text-based format for display to the user. A helper method
 * creates a new SearchResult and a background thread in one call.
 */
public class SearchResult implements Runnable
{
	/**
	 * Helper method that creates a new SearchResult instance in order to
	 * search all the pages of the test case and then starts searching in a
	 * background thread.
	 */
	public static void search(HTTPTestCase testcase, SearchSettings settings,
			SearchProgressListener listener)
	{
		SearchResult search = new SearchResult(testcase, settings, listener);
		// The listener's progressUpdate and searchComplete calls run on this new thread, not on
		// the caller's thread.
		new Thread(search).start();
	}

	
	/**
	 * Helper method that creates a new SearchResult instance in order to
	 * search over a single page of the test case and then starts searching in a
	 * background thread.
	 */
	public static void search(HTTPTestCase testcase, WebPage page, SearchSettings settings,
			SearchProgressListener listener)
	{
		SearchResult search = new SearchResult(testcase, page, settings, listener);
		new Thread(search).start();
	}

	
	/**
	 * Helper method that creates a new SearchResult instance in order to
	 * search over a single transaction of the test case and then starts searching in
	 * a background thread.
	 */
	public static void search(HTTPTestCase testcase, WebPage page,
			HttpTransaction txn, SearchSettings settings,
			SearchProgressListener listener)
	{
		SearchResult search = new SearchResult(testcase, page, txn, settings, listener);
		new Thread(search).start();
	}
	
	
	/**
	 * This runs the whole search on the current thread. The static search helpers call it on a new
	 * thread.
	 */
	public void run()
	{
		find();
	}

	
	/**
	 * Create a new search worker to search the entire testcase.
	 */
	private SearchResult(HTTPTestCase testcase, SearchSettings settings,
			SearchProgressListener listener)
	{
		_testcase = testcase;
		_settings = settings;
		_listener = listener;
		
		// This is the denominator for progress updates. Each searched transaction adds one to
		// _complete_txns.
		_total_txns = _testcase.getNumHits();
		_complete_txns = 0;
	}

	
	/**
	 * Create a new search worker to search one page of the testcase.
	 */
	private SearchResult(HTTPTestCase testcase, WebPage page,
			SearchSettings settings, SearchProgressListener listener)
	{
		_testcase = testcase;
		_page = page;
		_settings = settings;
		_listener = listener;
		
		// This matches the number of transactions that find(WebPage) visits, so progress ends at
		// the total.
		_total_txns = _page.getCompositeSize();
		_complete_txns = 0;
	}

	
	/**
	 * Create a new search worker to search one transaction within the page of
	 * the testcase. Also pass in the page that is the parent of the
	 * transaction; it is used to label the hits.
	 */
	private SearchResult(HTTPTestCase testcase, WebPage page,
			HttpTransaction transaction, SearchSettings settings,
			SearchProgressListener listener)
	{
		_testcase = testcase;
		_page = page;
		_transaction = transaction;
		_settings = settings;
		_listener = listener;
		
		_total_txns = 1;
		_complete_txns = 0;
	}

	
	/**
	 * Perform the search, updating the progress listener as the search
	 * progresses. These updates typically involve incrementing a progress
	 * indicator such as a progress bar.
	 */
	private void find() 
	{
		// The number of transactions to search was set in the constructor, so
		// this first call lets the listener set up its progress indicator.
		_listener.progressUpdate(_complete_txns, _total_txns);
		
		// Find search hits in a single transaction or over a page or the test
		// case itself, depending upon the data passed in to the constructor.
		if (_transaction != null)
		{
			// The transaction is checked before the page because the single-transaction
			// constructor also sets _page, which is used only to label hits.
			find(_page, _transaction);
		}
		else if (_page != null)
		{
			find(_page);
		}
		else
		{
			for(int i = 0; i < _testcase.getNumberPages(); ++i)
			{
				WebPage page = _testcase.getPage(i);
				find(page);
			}
		}
		
		// Searching is over. Notify the listener.
		_listener.searchComplete(this);
	}

	
	/**
	 * Helper method to search a page by iterating over all of the contained
	 * transactions.
	 */
	private void find(WebPage page)
	{
		for(int i = 0; i < page.getCompositeSize(); ++i)
		{
			HttpTransaction txn = page.getTransaction(i);
			find(page, txn);
		}
		
		// Only this page-level search counts pages, so the count stays 0 for a single-transaction
		// search, and toString then prints the transactions-only description.
		++_searched_pages;
	}

	
	/**
	 * Helper method to search a single transaction.
	 */
	private void find(WebPage page, HttpTransaction txn)
	{
		// This counts the transaction even when no part of it is enabled for searching.
		++_searched_txns;
		
		if (_settings._search_urls)
		{
			String url = txn.getRequest().getFullURL(txn.isSecure());
			int index = 0;
			while(index >= 0)
			{
				// Each search resumes one character past the last match start, so overlapping
				// matches are all found: "aa" in "aaa" gives hits at 0 and 1.
				index = url.indexOf(_settings._search_text, index);
				if (index >= 0)
				{
					_hits.add(new UrlHit(page, txn, url, index));
					++index;
				}
			}
		}

		if (_settings._search_request_body || _settings._search_request_headers)
		{
			find(page, txn, txn.getRequest());
		}
		
		if (_settings._search_response_body || _settings._search_response_headers)
		{
			find(page, txn, txn.getResponse());
		}
		
		// Progress is measured in transactions searched, regardless of how
		// many hits were found in each.
		++_complete_txns;
		_listener.progressUpdate(_complete_txns, _total_txns);
	}

	
	/**
	 * Perform a search on a single request or response message.
	 */
	private void find(WebPage page, HttpTransaction txn, HttpMessage message)
	{
		if ((message instanceof HttpResponse) ? _settings._search_response_headers : _settings._search_request_headers)
		{
			for(Header header : message.getHeaders().getHeaders())
			{
				// A match in the header name makes the header a hit even when
				// the value does not match.
				int name_index = header.getName().indexOf(_settings._search_text);

				// Add a hit for each match in the value.
				int value_index = 0;
				String value = header.getValue();
				while(value_index >= 0)
				{
					value_index = value.indexOf(_settings._search_text, value_index);
					// A header whose name matches adds a hit even when its value does not. The
					// pass that ends the loop finds value_index -1 and still adds a hit for a name
					// match. So a name match plus one value match at offset 3 gives two hits, at 3
					// and at -1.
					if (name_index >= 0 || value_index >= 0)
					{
						_hits.add(new HeaderHit(page, txn,
								(message instanceof HttpResponse), header,
								value_index));
						if (value_index >= 0)
						{
							++value_index;
						}
					}
				}
			}
		}
		
		// Empty bodies and content types that do not look like text are never searched.
		if (((message instanceof HttpResponse) ? _settings._search_response_body : _settings._search_request_body)
				&& message.getBodyLength() > 0 && isPossibleTextContent(message))
		{
			// Get the body as text.
			String content = ((BaseMessage) message).getTextContent();
			if (content == null)
			{
				return;
			}
			
			// Search line by line so that we can report snippets of content
			// with their line numbers.
			LineNumberReader reader = new LineNumberReader(
					new StringReader(content));
			try
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					int index = 0;
					while(index >= 0)
					{
						index = line.indexOf(_settings._search_text, index);
						if (index >= 0)
						{
							_hits.add(new BodyHit(page, txn, 
									(message instanceof HttpResponse),
									reader.getLineNumber(), index, line));
							++index;
						}
					}
				}
				
				// Close is skipped if an exception is thrown, but a StringReader holds no outside
				// resource.
				reader.close();
			}
			catch(IOException ex)
			{
				// We should never get a read exception from a StringReader.
				throw new RuntimeException(ex);
			}
		}
	}

	
	/**
	 * Content types, taken from the system properties, for which the body
	 * will be searched.
	 */
	private final Pattern TEXT_CONTENT_TYPES = Pattern.compile(
		SystemProperties.getInstance().getSearchViewContentTypes());

	/**
	 * Determine whether it seems likely that the content presented is text and may be
	 * searched over as such.
	 */
	private boolean isPossibleTextContent(HttpMessage message)
	{
		// No type is assumed to be text.
		String content_type = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		// A missing Content-Type is treated as text, so the body is searched.
		if (content_type == null)
		{
			return true;
		}
		
		// Search if the content-type matches one of the configured text types.
		if (TEXT_CONTENT_TYPES.matcher(content_type).find())
		{
			return true;
		}
		
		// Search in form data.
		else if (content_type.startsWith("application/x-www-form-urlencoded"))
		{
			return true;
		}

		// Give up
		return false;
	}

	
	/**
	 * Return the search hits, which will not change once searching is complete.
	 */
	public ArrayList<SearchHit> getHits()
	{
		// This is the live list, which keeps growing until searchComplete has been called.
		return _hits;
	}
	
	
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}
	
	
	/**
	 * Create text-based view of the search results.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		// Describe what was searched: a single transaction, a single page or
		// the entire test case.
		if (_transaction != null)
		{
			buffer.append(TextFactory.getText("SearchView.search_description", new Object[] {
					TextFactory.getText("Transaction"), _testcase.getTitle(_transaction),
					_settings._search_text }));
		}
		else if (_page != null)
		{
			buffer.append(TextFactory.getText("SearchView.search_description", new Object[] {
					TextFactory.getText("Page"), _testcase.getTitle(_page),
					_settings._search_text }));
		}
		else 
		{
			buffer.append(TextFactory.getText("SearchView.search_description", new Object[] {
					TextFactory.getText("Testcase"), _testcase.getName(),
					_settings._search_text }));
		}
		buffer.append("\n");
		
		// Number of pages and/or transactions searched over.
		if (_searched_pages > 0)
		{
			buffer.append(TextFactory.getText("SearchView.search_description.pages", new Object[] {
					_searched_pages, _searched_txns }));
		}
		else
		{
			buffer.append(TextFactory.getText("SearchView.search_description.txns", new Object[] {
					_searched_txns }));
		}
		buffer.append("\n");
		
		// Number of hits found.
		buffer.append(TextFactory.getText("SearchView.num_found", new Object[] { _hits.size() }));
		buffer.append("\n");
		
		if (_hits.size() == 0)
		{
			// And we're done.
			return buffer.toString();
		}
		
		// List the hits, grouped under page and transaction headings.
		WebPage last_page = null; 
		HttpTransaction last_txn = null;
		for(SearchHit hit : _hits)
		{
			// Add a page heading once for each page with hits.
			if (hit._page != last_page)
			{
				// Page and transaction indexes are zero-based, so one is added for display.
				int page_number = _testcase.indexOf(hit._page);
				
				// Separate the heading from the preceding text.
				if (buffer.length() > 1)
				{
					buffer.append("\n");
				}
				
				buffer.append("********************************************************************************\n");
				buffer.append(TextFactory.getText("SearchResult.page_heading", new Object[] { 
						page_number + 1, getTestcase().getTitle(hit._page),
						SearchHit.trimForDisplay(hit._page.getURL(), 0, MAX_LINE_LENGTH) }));
				buffer.append("\n");

				last_page = hit._page;
			}
			
			// Add a transaction heading once for each transaction with hits.
			if (hit._transaction != last_txn)
			{
				int txn_number = hit._page.findTransaction(hit._transaction);
				
				buffer.append("--------------------------------------------------------------------------------\n");
				buffer.append(TextFactory.getText("SearchResult.txn_heading", new Object[] { 
						txn_number + 1, getTestcase().getTitle(hit._transaction),
						SearchHit.trimForDisplay(hit._transaction.getRequest().getFullURL(hit._transaction.isSecure()),
						0, MAX_LINE_LENGTH) }));
				buffer.append("\n\n");
				
				last_txn = hit._transaction;
			}
			
			// Add the snippet for the hit itself.
			hit.getDisplaySnippet(MAX_LINE_LENGTH, buffer);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}
	
	
	/**
	 * The test case that is searched.
	 */
	private HTTPTestCase _testcase;
	
	/**
	 * The page to search, if the user has requested a search of one
	 * particular page within the test case.
	 */
	private WebPage _page;
	
	/**
	 * Pointer a single transaction within the page is used if the user has
	 * requested a search be done on one particular transaction within a page.
	 */
	private HttpTransaction _transaction;

	/**
	 * The text to search for and the parts of the transactions to search.
	 */
	private SearchSettings _settings;
	
	private SearchProgressListener _listener;
	
	/**
	 * The hits, in the order they were found.
	 */
	private ArrayList<SearchHit> _hits = new ArrayList<SearchHit>();
	
	private int _total_txns;
	
	private int _complete_txns;
	
	/**
	 * Informative stats for user. Used during the searching and reported at the
	 * end. Note that page count is only used if the entire testcase was to be
	 * searched otherwise count and displaying of pages is not done.
	 */
	private int _searched_pages = 0;
	
	private int _searched_txns = 0;

	
	/**
	 * Maximum length of a line when displaying the results as plain text.
	 */
	public static int MAX_LINE_LENGTH = 100;
}
