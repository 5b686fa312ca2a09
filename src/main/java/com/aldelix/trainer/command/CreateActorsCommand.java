/*
 * Undoable command that creates each assigned actor on execute and deletes each one again on undo;
 * a null collection throws NullPointerException at construction.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;

import java.util.Collection;

public class CreateActorsCommand<A extends Actor> extends Command
{
	public CreateActorsCommand(Collection<ActorAssignment<A>> actors)
	{
		super("Create Actors", CreateActorsCommand.class);
		
		if(actors == null) throw new NullPointerException();
		
		_actors = actors;
	}

	@Override
	protected void doUndo()
	{
		for(ActorAssignment aa : _actors)
			aa.delete();
	}

	@Override
	public void execute() throws Exception
	{
		for(ActorAssignment aa : _actors)
			aa.create();
	}

	@Override
	public boolean referencesObject(Object o)
	{
		if(_actors == o) return true;
	
		// Matches by identity on each assignment and on its _actor and _actors fields.
		for(ActorAssignment aa : _actors)
			if (aa == o || aa._actor == o || aa._actors == o)
				return true;

		return false;
	}
	
	private final Collection<ActorAssignment<A>> _actors;
}
