/*
 * Searches an HTTP test case, a single page or a single transaction for a text string on a
 * background thread, collecting the matches as SearchHit objects. Each static search method builds
 * an instance for its scope and starts a new Thread on it. run calls find, which walks pages, then
 * transactions, then the URL, headers and body of the request and response, adding hits to _hits
 * in that order. Progress goes to the listener after each transaction, and searchComplete hands
 * over the finished instance, whose toString renders a grouped text report.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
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

public class SearchResult implements Runnable
{
	/**
	 * Configuration and operational entry for search for any text strings within any text portion of the testcase.
	 * 
	 * @param test
	 * @param settings
	 * @param progress
	 */
	public static void search(HTTPTestCase test, SearchSettings settings, SearchProgressListener progress)
	{
		SearchResult result = new SearchResult(test, settings, progress);
		// Search Testcase 
		new Thread(result).start();
	}
	
	/**
	 * Searches only the given page's transactions, on its own thread; listener callbacks come from
	 * that thread.
	 */
	public static void search(HTTPTestCase test, WebPage page, SearchSettings settings, SearchProgressListener progress)
	{
		// Search WebPage
		SearchResult result = new SearchResult(test, page, settings, progress);
		new Thread(result).start();
	}
	
	public static void search(HTTPTestCase test, WebPage page, HttpTransaction txn, SearchSettings settings, SearchProgressListener progress)
	{
		// Search HttpTransaction
		SearchResult result = new SearchResult(test, page, txn, settings, progress);
		new Thread(result).start();
	}
	
	public void run()
	{
		find();
	}	
	
	private SearchResult(HTTPTestCase test, SearchSettings settings, SearchProgressListener progress)
	{
		_testcase = test;
		_settings = settings;
		_listener = progress;
		// Progress denominator for the whole test case, taken from getNumHits.
		_total_txns = _testcase.getNumHits();
		_complete_txns = 0;
	}
	
	private SearchResult(HTTPTestCase test, WebPage page, SearchSettings settings, SearchProgressListener progress)
	{
		_testcase = test;
		_page = page;	
		_settings = settings;
		_listener = progress;
		_total_txns = _page.getCompositeSize();
		_complete_txns = 0;
	}
	
	private SearchResult(HTTPTestCase test, WebPage page, HttpTransaction txn, SearchSettings settings, SearchProgressListener progress)
	{
		_testcase = test;
		_page = page;	
		_transaction = txn;
		_settings = settings;
		_listener = progress;
		_total_txns = 1;
		_complete_txns = 0;
	}
			
	private void find()
	{
		// Reports 0 of total before any work, then dispatches to the narrowest scope that was
		// given.
		_listener.progressUpdate(_complete_txns, _total_txns);
		if(_transaction != null)
		{
			find(_page, _transaction);
		}
		else if(_page != null)
		{
			find(_page);
		}
		else
		{
			for(int i=0; i<_testcase.getNumberPages(); i++)
			{
				find(_testcase.getPage(i));
			}
		}
		
		_listener.searchComplete(this);
	}
		
	private void find(WebPage page)
	{
		for(int i=0; i<page.getCompositeSize(); i++)
		{
			HttpTransaction txn = page.getTransaction(i);
			find(page, txn);
		}
		_searched_pages++;
	}
	
	private void find(WebPage page, HttpTransaction txn)
	{
		_searched_txns++;
		if(_settings._search_urls)
		{
			String url = txn.getRequest().getFullURL(txn.isSecure());
			int index = 0, cur_index=0;
			while(index >= 0)
			{
				index = url.indexOf(_settings._search_text, cur_index);
				if(index >= 0)
				{
					_hits.add(new UrlHit(page, txn, url, index));
					// Resuming one past each match finds overlapping hits: "aa" in "aaa" gives
					// hits at 0 and 1.
					index++;
				}
				cur_index = index;
			}
		}

		// A message is visited if either of its flags is set; the called method checks which parts
		// to search.
		if(_settings._search_request_body || _settings._search_request_headers)
			find(page, txn, txn.getRequest());

		if(_settings._search_response_body || _settings._search_response_headers)
			find(page, txn, txn.getResponse());

		_complete_txns++;
		_listener.progressUpdate(_complete_txns, _total_txns);
	}
	
	private void find(WebPage page, HttpTransaction txn, HttpMessage msg)
	{
		if(msg instanceof HttpResponse ? _settings._search_response_headers : _settings._search_request_headers)
		{
			for(Header header : msg.getHeaders().getHeaders())
			{
				int header_name_index = header.getName().indexOf(_settings._search_text);
				String value = header.getValue();
				int value_index = 0;
				// A header whose name matches yields one hit with the first value match, or with
				// value_index -1 if the value has none. After a value hit the name match is
				// cleared, so it is not counted again.
				while(value_index >= 0)
				{
					value_index = value.indexOf(_settings._search_text, value_index);
					if(header_name_index >= 0 || value_index >= 0)
					{
						_hits.add(new HeaderHit(page, txn, msg instanceof HttpResponse, header, value_index));
						if(value_index >= 0)
						{
							value_index++;
							header_name_index = -1;
						}
					}
				}
			}
		}

		if((msg instanceof HttpResponse ? _settings._search_response_body : _settings._search_request_body))
		{	
			// Bodies are read only when they are non-empty and the content type suggests text.
			if (msg.getBodyLength() > 0 && isPossibleTextContent(msg))
			{
				String body = ((BaseMessage) msg).getTextContent();
				if(body == null) return;
				LineNumberReader reader = new LineNumberReader(new StringReader(body));
				try 
				{
					String line=null;
					while((line = reader.readLine()) != null)
					{
						int index=0;
						while(index >= 0)
						{
							index = line.indexOf(_settings._search_text, index);
							if(index >= 0)
							{
								// After readLine, getLineNumber is the count of lines read, so the
								// first line is 1, while the column stays zero-based.
								_hits.add(new BodyHit(page, txn, (msg instanceof HttpResponse), reader.getLineNumber(), index, line));
								index++;
							}
						}
					}
					reader.close();
				}
				catch(IOException ignore)
				{
					// The reader wraps an in-memory string, so an IOException is rethrown
					// unchecked rather than declared.
					throw new RuntimeException(ignore);
				}
			}		
		}
	}
	
	private static final String[] TEXT_INDICATORS = new String[] {"text", "javascript", "json"};
	/**
	 * A missing Content-Type counts as text; otherwise a substring match is enough, so
	 * "application/json; charset=utf-8" passes and "image/png" does not.
	 */
	private boolean isPossibleTextContent(HttpMessage message)
	{
		String content_type = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		if(content_type == null)
			return true;
		
		for(String string : TEXT_INDICATORS)
		{
			if(content_type.contains(string))
				return true;
		}
		
		if(content_type.startsWith("application/x-www-form-urlencoded"))
			return true;
		
		return false;
	}
	
	/**
	 * Returns the live list filled by the worker thread; read it after searchComplete.
	 */
	public ArrayList<SearchHit> getHits()
	{
		return _hits;
	}
	
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}
	
	/**
	 * Writes a description, the counts and the hit total, then lists the hits with a page heading
	 * whenever the page changes and a transaction heading whenever the transaction changes. This
	 * grouping relies on _hits being in search order.
	 */
	@Override
	public String toString()
	{	
		StringBuffer buf = new StringBuffer();

		if(_transaction != null)
		{
			buf.append(TextFactory.getText("SearchView.search_description", 
					new Object[] {TextFactory.getText("Transaction"), _testcase.getTitle(_transaction), _settings._search_text} ));
		}
		else if(_page != null)
		{
			buf.append(TextFactory.getText("SearchView.search_description", 
					new Object[] {TextFactory.getText("Page"), _testcase.getTitle(_page), _settings._search_text} ));
		}
		else
		{
			buf.append(TextFactory.getText("SearchView.search_description", 
					new Object[] {TextFactory.getText("Testcase"), _testcase.getName(), _settings._search_text} ));
		}
		buf.append("\n");
		
		// A single-transaction search never visits find(WebPage), so its page count stays zero and
		// only the transaction count is shown.
		if(_searched_pages > 0)
		{
			buf.append(TextFactory.getText("SearchView.search_description.pages", new Object[] {_searched_pages, _searched_txns}));
		}
		else
		{
			buf.append(TextFactory.getText("SearchView.search_description.txns", new Object[] {_searched_txns}));
		}
		buf.append("\n");
		
		buf.append(TextFactory.getText("SearchView.num_found", new Object[] {_hits.size()}));		
		buf.append("\n");
		
		if(_hits.size() == 0) return buf.toString();
		
		WebPage last_page = null;
		HttpTransaction last_txn = null;
		
		for(SearchHit hit : _hits)
		{			
			if(hit._page != last_page)
			{
				// Page and transaction indexes are shown one-based.
				int page_index = this._testcase.indexOf(hit._page);
				if(buf.length() > 1)
					buf.append("\n");
				buf.append("********************************************************************************\n");					
				buf.append(TextFactory.getText("SearchResult.page_heading", 
						new Object[] { page_index + 1, 
							getTestcase().getTitle(hit._page),
							SearchHit.trimForDisplay(hit._page.getURL(), 0, MAX_LINE_LENGTH ) }));
				buf.append("\n");
				last_page = hit._page;
			}
				
			if(hit._transaction != last_txn)
			{
				int txn_index = hit._page.findTransaction(hit._transaction);
				buf.append("--------------------------------------------------------------------------------\n");
				buf.append(TextFactory.getText("SearchResult.txn_heading",  new Object[] { txn_index + 1, 
							getTestcase().getTitle(hit._transaction), 
							SearchHit.trimForDisplay(hit._transaction.getRequest().getFullURL(hit._transaction.isSecure()),
							0, MAX_LINE_LENGTH ) }));
				buf.append("\n\n");			
				last_txn = hit._transaction;
			}						
			hit.getDisplaySnippet(MAX_LINE_LENGTH, buf);
			buf.append("\n");
		}					
		
		return buf.toString();
	}
	
	// Instance variables
	
	private ArrayList<SearchHit> _hits = new ArrayList<SearchHit>();
	private HTTPTestCase _testcase;
	private WebPage _page;
	private HttpTransaction _transaction;
	private SearchSettings _settings;
	private SearchProgressListener _listener;
	/**
	 * Progress denominator: from getNumHits, the page's getCompositeSize or 1, depending on the
	 * scope.
	 */
	private int _total_txns;
	private int _complete_txns;
	private int _searched_pages=0;
	private int _searched_txns=0;
	/**
	 * Width used to trim URLs and snippets in the report. It is public and static, so it applies
	 * to every result.
	 */
	public static int MAX_LINE_LENGTH=100;
}
