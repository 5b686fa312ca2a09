/*
 * Cleanup entry for one test case's stored response content; its label is the test case name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;

class ContentCleanupEntry implements CleanupEntry
{

	protected ContentCleanupEntry(HTTPTestCase testcase)
	{		
		_testcase = testcase;
	}

	public void remove()
	{
		// Walks the test case's pages and transactions: each page keeps its current title as a
		// user-defined title, and each transaction's response body is set to null.
		new TestCaseEnumerator(_testcase, new TestCaseEnumerationAdapter()
		{

			@Override
			public void webPage(WebPage wp, int index) throws RuntimeException
			{
				wp.setUserDefinedTitle(_testcase.getTitle(wp));
			}

			@Override
			public void transaction(HttpTransaction trans, int index) throws RuntimeException
			{
				trans.getResponse().setBody(null);
			}

		}).enumerate();
	}

	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	@Override
	public String toString()
	{
		return _testcase.getName();
	}

	private final HTTPTestCase _testcase;
}
