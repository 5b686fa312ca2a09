/*
 * Deletes a set of actor assignments and recreates them on undo. The set is either passed in or
 * found in execute by searching the test case through an accessor for actors with a given tag. In
 * the search form, undo drops the list so the next execute searches again.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.actors.TagSearchRule;

import java.util.ArrayList;
import java.util.Collection;

public class RemoveActorsCommand<A extends Actor> extends Command
{
	private RemoveActorsCommand()
	{
		super("Remove Actors", RemoveActorsCommand.class);
	}

	public RemoveActorsCommand(Collection<ActorAssignment<A>> remove)
	{
		this();
		_actors = remove;
	}

	public RemoveActorsCommand(HTTPTestCase testcase, String tag, ActorListAccessor<A> accessor)
	{
		this();
		_testcase = testcase;
		_tag = tag;
		_accessor = accessor;
	}

	@Override
	public void execute()
	{
		// A null list means the search form: search now and keep the results until undo.
		if(_actors == null)
		{
			ArrayList<ActorAssignment<A>> actors = new ArrayList<ActorAssignment<A>>();
			ActorListAccessor.findActors(_testcase, _accessor,
				new TagSearchRule<A>(_tag), actors);
			actors.trimToSize();
			_actors = actors;
		}
		// aa.delete() runs on each assignment in turn, and doUndo calls create on the same list.
		for(ActorAssignment<A> aa : _actors)
			aa.delete();
	}

	@Override
	public void doUndo()
	{
		for(ActorAssignment<A> aa : _actors)
			aa.create();

		if(_accessor != null)
			// actors are looked up again through the accessor on the next execute
			_actors = null;
	}

	@Override
	public boolean referencesObject(Object o)
	{
		// Matches the test case by identity, the list itself, and, through equals, each assignment
		// and its _actors and _actor. A null _actors matches only the test case.
		if(_testcase != null && _testcase == o)
			return true;

		if(_actors != null)
		{
			if(_actors == o)
				return true;

			for(ActorAssignment<A> aa : _actors)
				if(aa.equals(o))
					return true;
				else if(aa._actors.equals(o))
					return true;
				else if(aa._actor.equals(o))
					return true;
		}
		return false;
	}

	private Collection<ActorAssignment<A>> _actors = null;
	private HTTPTestCase _testcase = null;
	private String _tag = null;
	private ActorListAccessor<A> _accessor = null;
}
