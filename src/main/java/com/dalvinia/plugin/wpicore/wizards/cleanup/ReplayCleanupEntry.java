/*
 * Cleanup entry for one replay. remove detaches it from its parent's replay list, and its label is
 * formatted from the test case name and the parent's name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;

class ReplayCleanupEntry implements CleanupEntry
{
	
	protected ReplayCleanupEntry(HTTPTestCaseReplay replay)
	{
		_replay = replay;
	}

	public void remove()
	{
		_replay.getParent().getReplays().remove(_replay);
	}
	
	public HTTPTestCaseReplay getReplay()
	{
		return _replay;
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("ReplayCleanupEntry.name",
								new Object[] {
												_replay.getTestcase().getName(),
												_replay.getParent().getName()
											});
	}
	
	private final HTTPTestCaseReplay _replay;
}
