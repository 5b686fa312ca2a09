package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * An object that loops through mutable object model will call these methods
 * when they iterate through those objects.  This exists to allow callers the
 * ability to access data without directly exposing the model API.
 */
public interface HTTPTestCaseEnumerationListener {
	
	/**
	 * issued when a page is found
	 * 
	 * @param page
	 * @param index the index of the page in the test case (0..n-1).
	 * @throws RuntimeException
	 */
	public void webPage(WebPage page, int index) throws RuntimeException;

	/**
	 * issued when a page has been processed completely
	 * 
	 * @param page
	 * @throws RuntimeException
	 */
	public void webPageCompleted(WebPage page) throws RuntimeException;	
	
	/**
	 * issued when a test case is found
	 * 
	 * @param testcase
	 * @param index the index of the test case in the profile
	 * @throws RuntimeException
	 */
	public void testCase(HTTPTestCase testcase, int index) throws RuntimeException;	

	/**
	 * issued when a test case has been processed completely
	 * 
	 * @param testcase
	 * @throws RuntimeException
	 */
	public void testCaseCompleted(HTTPTestCase testcase) throws RuntimeException;	

	/**
	 * issued when a transaction is found
	 * 
	 * @param transaction
	 * @param index index of the transaction on the page.
	 * @throws RuntimeException
	 */
	public void transaction(HttpTransaction transaction, int index) throws RuntimeException;
	
}
