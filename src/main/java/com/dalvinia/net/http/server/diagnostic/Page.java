/*
 * Holds one recorded page: transaction 0 is the base page and transactions 1 to n-1 become
 * elements. Each has a usage counter used for rotation.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

class Page
{
	public Page(WebPage source_page)
	{
		_txn = source_page.getTransaction(0);
		int num_elements = source_page.getCompositeSize();
		// A composite size of 4 gives 3 elements.
		_elements = new PageElement[num_elements - 1];
		for (int i = 1; i < num_elements; i ++)
		{
			HttpTransaction txn = source_page.getTransaction(i);
			_elements[i - 1] = new PageElement(txn);
		}
	}
	
	public HttpTransaction	_txn;	
	public int _usage_count = 0;
	
	// leave out 0 - which is the base page
	public PageElement[]	_elements;
}
