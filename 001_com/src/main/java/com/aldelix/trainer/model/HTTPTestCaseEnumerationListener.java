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
	 * @param lastpg
	 * @param index the index of the page in the test case (0..n-1).
	 * @throws RuntimeException
	 */
	public void webPage(WebPage lastpg, int index) throws RuntimeException;

	/**
	 * issued when a page has been processed completely
	 * 
	 * @param lastpg
	 * @throws RuntimeException
	 */
	public void webPageCompleted(WebPage lastpg) throws RuntimeException;	
	
	/**
	 * issued when a test case is found
	 * 
	 * @param tc
	 * @param index the index of the test case in the profile
	 * @throws RuntimeException
	 */
	public void testCase(HTTPTestCase tc, int index) throws RuntimeException;	

	/**
	 * issued when a test case has been processed completely
	 * 
	 * @param tc
	 * @throws RuntimeException
	 */
	public void testCaseCompleted(HTTPTestCase tc) throws RuntimeException;	

	/**
	 * issued when a transaction is found
	 * 
	 * @param t
	 * @param index index of the transaction on the page.
	 * @throws RuntimeException
	 */
	public void transaction(HttpTransaction t, int index) throws RuntimeException;
	
}
