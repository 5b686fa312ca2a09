/*
 * Sets a test case's configured flag and keeps the flag's previous value, so execute and undo
 * perform the same swap. Example: with configure true on an unconfigured case, execute sets it
 * true and stores false; undo then sets false and stores true.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;

public class MarkTestcaseConfiguredCommand extends Command {
	
	private final HTTPTestCase _testcase;
	private boolean _configured;
	
	
	public MarkTestcaseConfiguredCommand(HTTPTestCase testcase, boolean configure)
	{
		super("Mark Testcase Configured", HTTPTestCase.class);
		_testcase = testcase;
		_configured = configure;
	}


	@Override
	protected void doUndo() {
		execute();
	}
	
	@Override
	public void execute() {
		boolean conf = _configured;
		_configured = _testcase.isConfigured();
		_testcase.setConfigured(conf);
	}
	
	@Override
	public boolean referencesObject(Object o) {
		return o != null && o == _testcase;
	}
}
