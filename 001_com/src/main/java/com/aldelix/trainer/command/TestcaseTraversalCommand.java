package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;

/**
 * Base for commands that walk a test case. execute sends the EXECUTE event, then a
 * TestCaseEnumerator drives the callbacks below. Each callback does nothing here, so subclasses
 * override only the ones they need.
 */
public abstract class TestcaseTraversalCommand extends Command implements
		HTTPTestCaseEnumerationListener 
{
	protected HTTPTestCase _testcase;
	protected TestcaseTraversalCommand(String name, HTTPTestCase testcase)
	{
		super(name,HTTPTestCase.class);
		_testcase = testcase;
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.command.Command#execute()
	 */
	public void execute()
	{
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
		TestCaseEnumerator enm = new TestCaseEnumerator(_testcase,this);
		enm.enumerate();
	}

	/**
	 * Handle the testcase Operation
	 * @param testcase
	 * @param tabdepth
	 */
	public void testCase(HTTPTestCase testcase, int tabdepth)
	{
			
	}
	
	/**
	 * Handle the completion of the test case event
	 * @param testcase
	 */
	public void testCaseCompleted(HTTPTestCase testcase)
	{
		
	}
	
	/**
	 * Handle a webpage operation.
	 * @param page The WebPage object to process
	 * @param sequence_number The order in which the callback requested occured
	 * in the enumeration process.
	 */
	public void webPage(WebPage page, int sequence_number)
	{
		
	}
	
	/**
	 * Handle the completion of the web page event.
	 * @param page The web page being iterated over
	 */
	public void webPageCompleted(WebPage page)
	{
		
	}
	
	public boolean referencesObject(Object o) 
    {
     return o == _testcase;
    }
    
}
