/*
 * Pastes the first clipboard item into a repository as a test case. It deep-clones the item,
 * renames the clone and adds it; undo removes the case that was added. Each execute makes a new
 * clone, and undo removes only the most recent one.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;

import java.util.Vector;

public class PasteTestCaseCommand extends Command{
	private Repository _repo;
	private HTTPTestCase _testcase;
	private String _new_name;

	public PasteTestCaseCommand(Repository new_repo, String new_name) 
	{
		super("Paste Test Case", HTTPTestCase.class);
		_repo = new_repo;
		_new_name = new_name;
	}

	
	public void execute() throws Exception
	{
		Vector vecPaste = getClipboard();
		// Only the first clipboard entry is considered; any later entries are ignored.
		if ( vecPaste.get(0) instanceof HTTPTestCase )
		{
			HTTPTestCase testcase = (HTTPTestCase)vecPaste.get(0);
			try
			{
				_testcase = (HTTPTestCase)testcase.deepClone();
				_testcase.setName(_new_name);
				_repo.addTestcase(_testcase);
			}
			catch (CloneNotSupportedException ex)
			{
				// A clone failure is only logged; execution goes on and the event below is still
				// sent.
				Debug.log.out("PasteTestCaseCommand.processObject()", ex);
			}
			super.execute(new CommandEvent(this, CommandEvent.EXECUTE, this.getTargetClass()));
		}
		else
		{
			throw new IllegalArgumentException("Can't paste a "+vecPaste.get(0).getClass().getSimpleName()+" into the repository as a testcase");
		}
	}
	
	
	protected void doUndo() {
		_repo.removeTestcase(_testcase);
	}
	
	
	public boolean referencesObject(Object o) {
		// Only the pasted clone counts as referenced, and the match is by identity.
		if ( _testcase == o )
			return true;
		return false;
	}
}
