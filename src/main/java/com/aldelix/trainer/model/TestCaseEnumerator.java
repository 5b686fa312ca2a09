/*
 * Walks test cases in a fixed order and reports each part to listener callbacks. Each constructor
 * fills one source field (a SetTestCases, one test case or a collection), and enumerate() uses the
 * first that applies. An HTTP test case yields testCase, then for each page webPage, one
 * transaction call per wrapped HttpTransaction and webPageCompleted, ending with
 * testCaseCompleted. Stepped browser test cases go to the browser listener as browserTestCase
 * followed by one browserStep per child step.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;

import java.util.Collection;
import java.util.Enumeration;

public class TestCaseEnumerator
{	
	/**
	 * To enumerate HTTP test cases, use this constructor.
	 */
	public TestCaseEnumerator(SetTestCases testcases, HTTPTestCaseEnumerationListener listener)
	{
		_testcases = testcases;
		_http_listener = listener;
	}
	
	/**
	 * To enumerate an HTTP test case, use this constructor.
	 */
	public TestCaseEnumerator(ITestcase testcase, HTTPTestCaseEnumerationListener listener)
	{
		_testcase = testcase;
		_http_listener = listener;
	}

	/**
	 * To enumerate any kind of test cases.
	 */
	public <T extends HTTPTestCaseEnumerationListener & BrowserTestCaseEnumerationListener>
		TestCaseEnumerator(Collection<HTTPTestCase> testcases, T listener)
	{
		// The intersection bound lets one listener object act as both the HTTP and the browser
		// listener.
		this(testcases, listener, listener);
	}

	/**
	 * Enumerate the test cases in the given collection. Every ITestcase in
	 * the collection is enumerated, and the appropriate listener is notified.
	 * 
	 * @param testcases the test cases to enumerate
	 * @param http_listener an HTTP listener to see HTTP test cases
	 * @param browser_listener a browser listener to see browser test cases
	 */
	public TestCaseEnumerator(Collection<? extends ITestcase> testcases,
									HTTPTestCaseEnumerationListener http_listener,
									BrowserTestCaseEnumerationListener browser_listener)
	{
		_http_testcase_list = testcases;
		_http_listener = http_listener;
		_browser_listener = browser_listener;
	}
	
	/**
	 * Enumerate an HTTP test cases collection.
	 */
	public static TestCaseEnumerator enumerateHTTPTestcase(Collection<HTTPTestCase> testcases, 
											HTTPTestCaseEnumerationListener listener)
	{
		// TestCaseEnumerationAdapter is abstract, so an empty anonymous subclass is passed as the
		// browser listener; its browser callbacks do nothing, so stepped test cases have no
		// effect.
		return new TestCaseEnumerator(testcases, 
										listener,
										new TestCaseEnumerationAdapter()
										{
										});
	}
	
	public void enumerate()
	{
		// A single test case from the second constructor is reported only if it is an
		// HTTPTestCase, always as number 0; otherwise the other sources are null and nothing is
		// reported.
		if (_testcase != null && _testcase instanceof HTTPTestCase)
			enumerateHTTPTestCase((HTTPTestCase)_testcase, 0);
		else if (_testcases != null)
			enumerateSetTestCasesObject(_testcases);
		else if (_http_testcase_list != null)
			enumerateITestCaseCollection(_http_testcase_list);
	}
	
	private void enumerateSetTestCasesObject(SetTestCases testcases)
	{
		Enumeration e = testcases.elements();
		int testcase_number = 0;
		while (e.hasMoreElements())
		{
			// Every element is cast to HTTPTestCase, so any other element type throws
			// ClassCastException.
			HTTPTestCase testcase = (HTTPTestCase) e.nextElement();
			enumerateHTTPTestCase(testcase, testcase_number++);
		}
	}
	
	private void enumerateITestCaseCollection(Collection<? extends ITestcase> testcases)
	{
		// Only HTTP test cases advance the number, so in [HTTP, stepped, HTTP] the two HTTP ones
		// get 0 and 1; elements of other types are skipped.
		int testcase_number = 0;
		for (ITestcase testcase : testcases)
			if (testcase instanceof HTTPTestCase)
			{
				enumerateHTTPTestCase((HTTPTestCase) testcase, testcase_number++);
			}
			else if (testcase instanceof SteppedTestcase)
			{
				enumerateSteppedTestcase((SteppedTestcase) testcase);
			}
	}
	
	private void enumerateHTTPTestCase(HTTPTestCase testcase, int number)
	{
		_http_listener.testCase(testcase, number);
		
		Enumeration pages = testcase.getChildren();
		int page_number = 0;
		while (pages.hasMoreElements())
		{
			WebPage page = (WebPage) pages.nextElement();
			_http_listener.webPage(page, page_number++);

			Enumeration urls = page.getChildren();
			// Transaction numbers restart at 0 on each page.
			int url_number = 0;
			while (urls.hasMoreElements())
			{
				CompositeWrapper wrapper = (CompositeWrapper) urls.nextElement();
				// Each page child must be a CompositeWrapper around an HttpTransaction, or the
				// casts throw.
				HttpTransaction url = (HttpTransaction) wrapper.getWrappedObject();
				_http_listener.transaction(url, url_number++);
			}

			_http_listener.webPageCompleted(page);
		}
		
		_http_listener.testCaseCompleted(testcase);
	}
	
	private void enumerateSteppedTestcase(SteppedTestcase testcase)
	{
		// Only the collection constructors set _browser_listener, and only the collection path
		// reaches this method.
		_browser_listener.browserTestCase(testcase);

		BrowserTestcaseFacade testcase_facade = new BrowserTestcaseFacade(testcase);
		for (BrowserStepFacade step : testcase_facade.getChildSteps())
		{
			_browser_listener.browserStep(step);
		}
	}
	
	private SetTestCases _testcases;
	private ITestcase _testcase;
	private Collection<? extends ITestcase> _http_testcase_list;
	private HTTPTestCaseEnumerationListener _http_listener;
	private BrowserTestCaseEnumerationListener _browser_listener;
}
