package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * TestCaseEnumerator calls testCase, then for each page calls webPage, transaction for each of its
 * transactions, and webPageCompleted, and finally calls testCaseCompleted. Offsets are zero-based,
 * and transaction offsets restart for each page. An exception from any callback stops the walk, so
 * no completion callbacks follow it.
 */
public interface TestCaseEnumerationListener extends HTTPTestCaseEnumerationListener {

	/**
	 * Indicates the start of a test case
	 * @param testcase the test case
	 * @param offset the index of the test case relative to all other test cases
	 * @throws RuntimeException any runtime exceptions are passed through to the caller
	 */
	public void testCase(HTTPTestCase testcase, int offset) throws RuntimeException;

	/**
	 * Indicates the end of processing of a test case. The listener should handle the completion
	 * of any remaining processing. 
	 * @param testcase the test case
	 * @throws RuntimeException any runtime exceptions are passed through to the caller
	 */
	public void testCaseCompleted(HTTPTestCase testcase) throws RuntimeException;;
	
	/**
	 * Indicates another web page has started
	 * @param web_page the web page
	 * @param offset the position of the web page within its test case
	 * @throws RuntimeException any runtime exceptions are passed through to the caller 
	 */
	public void webPage(WebPage web_page, int offset) throws RuntimeException;
	/**
	 * Indicates the end of processing of a page. This is an appropriate point for the listener to 
	 * notify any 3rd parties
	 * @param web_page the web page which has completed
	 * @throws RuntimeException any runtime exceptions are passed through to the caller 
	 */
	public void webPageCompleted(WebPage web_page) throws RuntimeException;;
	/**
	 * Indicates another transaction within a test case
	 * 
	 * @param transaction the transaction
	 * @param offset the position of the transaction within its web page
	 * @throws RuntimeException any runtime exceptions are passed through to the caller 
	 */
	public void transaction(HttpTransaction transaction, int offset) throws RuntimeException;	
}
