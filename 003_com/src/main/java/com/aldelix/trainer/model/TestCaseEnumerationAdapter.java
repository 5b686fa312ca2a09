/*
 * Listener base that keeps the test case and web page being enumerated in protected fields. Each
 * start callback sets its field and the matching completion callback clears it; subclasses supply
 * transaction handling.
 */
package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;

public abstract class TestCaseEnumerationAdapter implements TestCaseEnumerationListener {
	public TestCaseEnumerationAdapter() {
	}
	
	public void testCase(HTTPTestCase testcase, int offset) throws RuntimeException {
		_current_testcase=testcase;
	}
	public void testCaseCompleted(HTTPTestCase testcase) throws RuntimeException {
		_current_testcase=null;
	}
	public void webPage(WebPage web_page, int offset) throws RuntimeException {
		_current_webpage=web_page;
	}
	public void webPageCompleted(WebPage web_page) throws RuntimeException {
		_current_webpage=null;
	}

	protected HTTPTestCase _current_testcase=null;
	protected WebPage _current_webpage=null;
}
