/*
 * Command that sets a test case's configured flag and undoes itself by running again.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;

public class MarkTestcaseConfiguredCommand extends Command
{
	private final HTTPTestCase _testcase;
	private boolean _configured;
	
	public MarkTestcaseConfiguredCommand(HTTPTestCase testcase, boolean configure){
		super("Mark Testcase Configured",HTTPTestCase.class);
		_testcase = testcase;
		_configured=configure;
	}
	
	protected void doUndo()
	{
		execute();
	}

	public void execute()
	{
		boolean conf = _configured;
		// Swaps the stored value with the flag: stored true over a false flag leaves the test case
		// true and stores false, ready to restore it.
		_configured = _testcase.isConfigured();
		_testcase.setConfigured(conf);
	}

	public boolean referencesObject(Object o)
	{
		if(o != null && o == _testcase) return true;
		return false;
	}
}
