/*
 * Walks test cases depth-first and reports each test case, its web pages and each page's
 * transactions to a listener in nesting order. Start and completion callbacks bracket every case
 * and every page. The source can be a single test case, a set, a collection or a recording's set;
 * enumerate walks whichever one was supplied.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class TestCaseEnumerator {
	private SetTestCases _testcases;
	private HTTPTestCase _testcase;
	private Collection<HTTPTestCase> _testcase_list;
	private TestCaseEnumerationListener _listener;
	
	public TestCaseEnumerator(TrainerFile recording, TestCaseEnumerationListener listener) {
		this(recording.getTestCases(), listener);
	}
	public TestCaseEnumerator(SetTestCases testcases, TestCaseEnumerationListener listener) {
		this._testcases=testcases;
		_listener=listener;
	}

	public TestCaseEnumerator(HTTPTestCase testcase, TestCaseEnumerationListener listener) {
		this._testcase=testcase;
		_listener=listener;
	}

	public TestCaseEnumerator(Collection<HTTPTestCase> testcase_list, TestCaseEnumerationListener listener) {
		_testcase_list=testcase_list;
		_listener=listener;
	}

	/**
	 * The sources are checked in this order: single test case, then set, then collection.
	 */
	public void enumerate() {
		if (_testcase!=null) enumerateTestCase(_testcase, 0);
		else if (_testcases!=null) enumerateSet(_testcases);
		else enumerateCollection(_testcase_list);
	}
	private void enumerateSet(SetTestCases testcases) {
		//for each test case
		Enumeration test_case_enumeration = testcases.elements();
		int index=0;
		while (test_case_enumeration.hasMoreElements()) {
			HTTPTestCase testcase = (HTTPTestCase) test_case_enumeration.nextElement();			
			enumerateTestCase(testcase, index++);
		}
	}

	private void enumerateCollection(Collection<HTTPTestCase> testcases) {
		//for each test case
		int index=0;
		Iterator<HTTPTestCase> iterator=testcases.iterator();
		while (iterator.hasNext()) {
			HTTPTestCase testcase = (HTTPTestCase)iterator.next();
			enumerateTestCase(testcase, index++);
		}
	}

	/**
	 * Offsets restart at each level: the page offset counts within its test case and the
	 * transaction offset counts within its page, so the second transaction of any page gets 1.
	 */
	private void enumerateTestCase(HTTPTestCase testcase, int offset) {
		//send this test
		_listener.testCase(testcase,offset);

		//for each web page
		Enumeration page_enumeration = testcase.getChildren();
		int page_count=0;
		while (page_enumeration.hasMoreElements()) {
			WebPage page = (WebPage) page_enumeration.nextElement();
			_listener.webPage(page,page_count++);
			
			//for each transaction
			Enumeration transaction_enumeration = page.getChildren();
			int txn_count=0;
			while (transaction_enumeration.hasMoreElements()) {
				// Page children are wrappers, so each one is unwrapped to reach the transaction
				// passed to the listener.
				HttpTransaction transaction = (HttpTransaction) ((CompositeWrapper)transaction_enumeration.nextElement()).getWrappedObject();
				_listener.transaction(transaction, txn_count++);
			}
			
			_listener.webPageCompleted(page);
		}		
		
		_listener.testCaseCompleted(testcase);
	}
}
