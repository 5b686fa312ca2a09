/*
 * Pairs one recorded element transaction with how often it was served.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpTransaction;

class PageElement
{
	public PageElement(HttpTransaction txn)
	{
		_txn = txn;
	}
	
	public HttpTransaction	_txn;	
	   public int _usage_count = 0;
}
