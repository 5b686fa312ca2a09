/*
 * Answers diagnostic requests from a recorded test case, where each child becomes a Page.
 * findResponse picks the matching recorded transaction with the lowest usage count, so repeated
 * requests rotate through duplicates. sendResponse pairs that response with the incoming request
 * in a new transaction and hands it to the handler.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpBodyFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

public class TestcaseDrivenResponseSource implements DiagnosticResponseSource
{
	public TestcaseDrivenResponseSource(HTTPTestCase testcase)
	{
		int num_pages = testcase.getCompositeSize();
		_pages = new Page[num_pages];
		for (int i = 0; i < num_pages; i ++)
		{
			// Each child of the test case is cast to WebPage.
			WebPage web_page = (WebPage) testcase.childAt(i);
			Page page = new Page(web_page);
			_pages[i] = page;
		}
	}
	
	public void sendResponse(HttpRequest request, BrowserConnectionHandler handler)
	{
		// If nothing matches, the response is null and is passed on unchanged.
		HttpResponse response = findResponse(request);
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(request);
		txn.setResponse(response);
		handler.sendResponse(txn);
	}

	/**
	 * Synchronized because the usage counters are shared by every connection's worker.
	 */
	public synchronized HttpResponse findResponse(HttpRequest request)
	{
		String url = request.getRequestLine().getUrl().getPathQuery();
		HttpTransaction txn = null;
		// MAX_VALUE makes the first match always win, and the strict < keeps the earliest among
		// ties. With two matches both at 0, the first is served and goes to 1, so the next request
		// gets the second.
		int response_usages = Integer.MAX_VALUE;
		//	rotate through and count usages - so get the next one. 
		Page page = null;
		PageElement page_element = null;
		for (int i = 0; i < _pages.length; i++)
		{
			// Base pages match on path and query only, while elements must also match the method.
			if (_pages[i]._txn.getRequest().getRequestLine().getUrl().getPathQuery().equals(url))
			{
				if (_pages[i]._usage_count < response_usages)
				{
					txn = _pages[i]._txn;
					response_usages = _pages[i]._usage_count;
					page = _pages[i];
				}	
			}
			for (int j = 0; j < _pages[i]._elements.length; j++)
			{
				if (_pages[i]._elements[j]._txn.getRequest().getRequestLine().getUrl().getPathQuery().equals(url)
					&& _pages[i]._elements[j]._txn.getRequest().getRequestLine().getMethod().equals(request.getRequestLine().getMethod()))
				{
					if (_pages[i]._elements[j]._usage_count < response_usages)
					{
						txn = _pages[i]._elements[j]._txn;
						response_usages = _pages[i]._elements[j]._usage_count;
						page_element = _pages[i]._elements[j];
					}
				}
			}
		}
		HttpResponse response = null;
		if (txn != null)
		{
			response = txn.getResponse();
			checkResponseBody(response);
			// page and page_element can both be set, so comparing with txn finds which one won and
			// only that counter rises.
			if (page != null && txn == page._txn)
			{
				page._usage_count ++;
			}
			else if (page_element != null && txn == page_element._txn)
			{
				page_element._usage_count ++;
			}
		}
		return (response);
	}
	
	private void checkResponseBody(HttpResponse response)
	{
		HeaderSet headers = response.getHeaders();
		if (headers.findHeaderByID(HeaderID.CONTENT_LENGTH) > -1
				|| headers.findHeaderByID(HeaderID.CONTENT_TYPE) > -1
				|| headers.findHeaderByID(HeaderID.TRANSFER_ENCODING) > -1)
		{
			// replicate response based on headers.
			MessageBody body = response.getBody();
			// A body is generated when headers imply one and it is missing, or has a nonzero
			// length but no bytes to peek.
			if (body == null || (body.getLength() > 0 && body.peekBytes() == null))
			{
				HttpBodyFactory.fillMessageBody(response);
			}
		}
	}
	
	private Page[]	_pages;
}
