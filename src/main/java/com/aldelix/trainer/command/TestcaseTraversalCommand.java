/*
 * Base for commands that visit every transaction of one test case. execute fires an EXECUTE
 * command event, then runs a TestCaseEnumerator that calls back into this listener. Subclasses do
 * their per-transaction work in transaction, and the other callbacks default to doing nothing.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;

/**
 * A command which applies to every transaction in a test case.
 * Iterates through the test case, and executes some logic.
 */

public abstract class TestcaseTraversalCommand
	extends Command
	implements HTTPTestCaseEnumerationListener
{
	protected HTTPTestCase _testcase;

	protected TestcaseTraversalCommand(String name, HTTPTestCase testcase)
	{
		super(name, HTTPTestCase.class);
		_testcase = testcase;
	}

	public void execute()
	{
		// The event fires before any transaction is visited.
		execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
		new TestCaseEnumerator(_testcase, this).enumerate();
	}

	public void testCase(HTTPTestCase newtest, int num_txn) {}
	public void testCaseCompleted(HTTPTestCase newtest) {}
	public void webPage(WebPage newpage, int pages_in) {}
	public void webPageCompleted(WebPage newpage) {}

	/**
	 * Compares by identity with the test case only.
	 */
	public boolean referencesObject(Object o)
	{
		if(o == _testcase)
			return true;
		else
			return false;
	}
}
