/*
 * Pastes a renamed deep clone of a clipboard load profile into a repository, and undo removes that
 * clone. The clipboard is read in the constructor, so the profile to paste is fixed when the
 * command is built.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;

import java.util.Vector;

public class PasteLoadProfileCommand extends Command{
	private Repository _repo;
	private LoadProfile _profile;
	private String _newname;
	private LoadProfile _added;

	public PasteLoadProfileCommand(Repository repo, String newname) {
		super("Add Load Profile", LoadProfile.class);
		_repo = repo;
		_newname = newname;
		Vector vecObjects = getClipboard();
		// If the first clipboard item is not a LoadProfile, the profile stays null and execute
		// throws.
		if ( vecObjects.get(0) instanceof LoadProfile )
			_profile = (LoadProfile)vecObjects.get(0);
	}

	
	public void execute() throws Exception
	{
		if ( _profile == null )
			throw new Exception("The clipboard does not hold a load profile.");
		try
		{
			// Each execute makes a new clone; the clone is recorded only after the add succeeds,
			// and undo removes that one.
			LoadProfile newprof = (LoadProfile)_profile.deepClone();
			newprof.setName(_newname);
			_repo.addProfile(newprof);
			_added = newprof;
		}
		catch (CloneNotSupportedException ex)
		{
			// A clone failure is only logged; the recorded clone is left unchanged and the event
			// is still sent.
			Debug.log.out("AddLoadProfileCommand.execute()", ex);
		}
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, this.getTargetClass()));
	}
	
	
	protected void doUndo() {
		_repo.removeProfile(_added);
	}
	
	
	public boolean referencesObject(Object o) {
		// Both the clipboard profile and the pasted clone count as referenced, each matched by
		// identity.
		if ( _profile == o )
			return true;
		if ( _added == o )
			return true;
		return false;
	}
}
