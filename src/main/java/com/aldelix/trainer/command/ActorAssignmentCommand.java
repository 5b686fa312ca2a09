/*
 * Undoable command that creates or deletes one actor assignment, flipping between the two each
 * time it runs. assignActor starts in create mode and removeActor starts in delete mode. Undo
 * simply runs execute again, which performs the opposite action.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;

public class ActorAssignmentCommand<A extends Actor>
	extends Command
{
    protected ActorAssignmentCommand(String name, ActorAssignment<A> assignment, boolean mode)
	{
        super(name, ActorAssignmentCommand.class);
        
		_assignment = assignment;
		_mode = mode;
    }
	//------------------------------------------------------------------------
	@Override
	protected void doUndo()
	{
		// Works because execute flips _mode. After assignActor runs, _mode is false, so undo
		// deletes the assignment and sets _mode back to true for a redo.
		execute();
	}
	
	//------------------------------------------------------------------------
	@Override
	public void execute()
	{
		if(_mode)
		{
			_assignment.create();
		}
		else
		{
			_assignment.delete();
		}
		
		// The flip makes each later call reverse the previous one.
		_mode = !_mode;
	}
	
	@Override
	public boolean referencesObject(Object obj)
	{
		// Never reports a reference, so no object is treated as used by this command.
		return false;
	}
	
	public static <A extends Actor>
		ActorAssignmentCommand<A> assignActor(String name, A actor, ActorList<A> actors)
	{
		return new ActorAssignmentCommand<A>(name, new ActorAssignment<A>(actors, actor), true);
	}
		
	public static <A extends Actor>
		ActorAssignmentCommand<A> removeActor(String name, A actor, ActorList<A> actors)
	{
		return new ActorAssignmentCommand<A>(name, new ActorAssignment<A>(actors, actor), false);
	}
	
	private final ActorAssignment<A> _assignment;
	private boolean _mode;
}
