package com.aldelix.trainer.model;

/**
 * Listener interface to notify that test cases have been started and completed.
 * 
 * @see TestcaseFactory
 */

public interface TestcaseFactoryListener 
{
	/**
	 * Called with the factory that began building the test case.
	 */
	public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase);
	/**
	 * Called when that same factory has finished the test case.
	 */
	public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase);
}
