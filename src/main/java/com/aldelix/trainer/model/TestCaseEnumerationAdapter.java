package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

/**
 * TestCaseEnumerationAdapter implements all of the methods of
 * {@link HTTPTestCaseEnumerationListener} and
 * {@link BrowserTestCaseEnumerationListener} with default implementations
 * that only track the current test case and web page. This way, a subclass
 * can only override the methods it cares about. 
 */
public abstract class TestCaseEnumerationAdapter 
		implements HTTPTestCaseEnumerationListener, BrowserTestCaseEnumerationListener
{
	/**
	 * These defaults only track the current test case and page. A subclass that overrides them
	 * without calling super loses that tracking.
	 */
	public void testCase(HTTPTestCase testcase, int number) 
		throws RuntimeException
	{
		_current_testcase = testcase;
	}
	public void testCaseCompleted(HTTPTestCase testcase) 
		throws RuntimeException
	{
		_current_testcase = null;
	}
	public void webPage(WebPage page, int number)
		throws RuntimeException
	{
		_current_webpage = page;
	}
	public void webPageCompleted(WebPage page)
		throws RuntimeException
	{
		_current_webpage = null;
	}
	public void browserTestCase(SteppedTestcase testcase)
	{
	}

	public void browserStep(BrowserStepFacade step)
	{
	}

	/**
	 * By default, transactions and browser callbacks do nothing.
	 */
	public void transaction(HttpTransaction txn, int number) 
		throws RuntimeException
	{
	}
	
	protected HTTPTestCase _current_testcase = null;
	protected WebPage _current_webpage = null;
}
