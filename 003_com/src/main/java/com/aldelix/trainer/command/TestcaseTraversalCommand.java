package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;

/**
 * This class scans the supplied test case, passing its web pages and
 * their elements to the {@link TestCaseEnumerationListener} handlers.
 *
 */
public abstract class TestcaseTraversalCommand 
    extends Command implements TestCaseEnumerationListener
{
    /**
     * Sets up traversal given a testcase
     * @param cmd_name the command name
     * @param testcase the test case to traverse
     */
    protected TestcaseTraversalCommand(String cmd_name, 
            HTTPTestCase testcase)
    {
        // The target class is HTTPTestCase for every traversal command.
        super(cmd_name, HTTPTestCase.class);
        _testcase = testcase;
    }

    /**
     * Enumerates the test case, calling back into this listener
     */
    public void execute()
    {
        // The execute event is fired before enumeration, so it precedes any change made by the
        // callbacks.
        execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
        // The enumerator calls back into this object's listener methods. Subclasses override only
        // the callbacks they need; the others do nothing.
        new TestCaseEnumerator(_testcase, this).enumerate();
    }
    
    /**
     * Do nothing
     */
    public void testCase(HTTPTestCase btc, int index)
    {
    }
    
    /**
     * Do nothing
     */
    public void testCaseCompleted(HTTPTestCase btc)
    {
    }
    
    /**
     * nothing
     * @param wp a web page
     */
    public void webPage(WebPage wp, int n)
    {
    } 

    /**
     * nothing
     * @param wp a web page
     */
    public void webPageCompleted(WebPage wp)
    {
    }
    
    /* (non-Javadoc)
     * @see com.aldelix.command.Command#referencesObject()
     */
    public boolean referencesObject(Object t)
    {
        // Compares by identity, not equals.
        return t == _testcase;
    }

    protected HTTPTestCase _testcase;
    
}
