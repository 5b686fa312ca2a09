/*
 * Removes a load profile from a repository and sends the execute event afterwards; undo adds the
 * same profile object back.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

public class DeleteProfileCommand extends Command
{
	private Repository _repo;
	private LoadProfile _profile;

	public DeleteProfileCommand(Repository repo, LoadProfile profile) {
		super("Add New Load Profile", LoadProfile.class);
		_repo = repo;
		_profile = profile;
	}

	
	public void execute() throws Exception
	{
		_repo.removeProfile(_profile);
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, this.getTargetClass()));
	}
	
	
	protected void doUndo() {
		_repo.addProfile(_profile);
	}
	
	
	public boolean referencesObject(Object o) {
		// The command references both the repository and the profile, each matched by identity.
		if ( _repo == o )
			return true;
		if ( _profile == o )
			return true;
		return false;
	}
}
