package com.aldelix.trainer.model;

import com.dalvinia.net.http.io.TransactionListener;

/**
 * A TestcaseFactory creates test cases and notifies its factory and
 * transaction listeners.
 */
public interface TestcaseFactory 
{
	/**
	 * If there is a test case currently being created, it is returned from 
	 * this method.
	 */
	public HTTPTestCase getCurrentTestcase();
	
	/**
	 * Listeners are told when a test case is started and when it is completed.
	 */
	public void addFactoryListener(TestcaseFactoryListener l);
	public void removeFactoryListener(TestcaseFactoryListener l);

	/**
	 * Transaction listeners registered here receive the transactions of the test cases this
	 * factory creates.
	 */
	public void addTransactionListener(TransactionListener l);
	public void removeTransactionListener(TransactionListener l);
}
