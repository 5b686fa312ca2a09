/*
 * Adds a load profile to a repository as an undoable command. Undo removes that same profile
 * again. The command reports a reference to either of its two objects.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

public class AddProfileCommand extends Command 
{
    public AddProfileCommand(
        Repository repo, 
        LoadProfile profile)
    {
        super("Add New Load Profile", LoadProfile.class);

		_repo = repo;
		_profile = profile;
    }

	@Override
	public void execute()
		throws Exception
	{
		_repo.addProfile(_profile);
		// The event names LoadProfile.class, the target class given to the constructor.
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}
	
    @Override
	protected void doUndo()
    {
		_repo.removeProfile(_profile);
	}

    @Override
	public boolean referencesObject(Object obj)
    {
		// Uses identity, not equals, for both the repository and the profile.
		if(_repo == obj)
		{
			return true;
		}
		else if(_profile == obj)
		{
			return true;
		}

		return false;
	}
	
	private Repository _repo;
	private LoadProfile _profile;
}
