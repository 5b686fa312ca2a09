package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.actors.TagSearchRule;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Deletes actor assignments, either a given collection or those found by tag in a testcase. Undo
 * re-creates them.
 */
public class RemoveActorsCommand<A extends Actor> extends Command {

	private RemoveActorsCommand() {
		super("Remove Actors", RemoveActorsCommand.class);
	}
	
	public RemoveActorsCommand(Collection<ActorAssignment<A>> remove) {
		this();
		_actors = remove;
	}
	
	public RemoveActorsCommand(HTTPTestCase testcase, String tag, ActorListAccessor<A> accessor) {
		this();
		_testcase = testcase;
		_tag = tag;
		_accessor = accessor;
	}
	
	public void execute() {
		// The search runs at execute time. After an undo clears the list, redo searches the
		// testcase again.
		if (_actors == null) {
			// find list of actors
			ArrayList<ActorAssignment<A>> actors = new ArrayList<ActorAssignment<A>>();
			
			ActorListAccessor.findActors(_testcase, _accessor, new TagSearchRule<A>(_tag), actors);
			actors.trimToSize();
			_actors = actors;
		}
		for (ActorAssignment<A> aa : _actors) {
			aa.delete();
		}
	}

	/**
	 * Assumes execute has run; for the tag constructor _actors is null before that.
	 */
	public void doUndo() {
		for (ActorAssignment<A> aa : _actors) {
			aa.create();
		}
		// if we searched the testcase to find the assignments originally, then we need to flush the
		// cache as it was now wrong. (But we cannot simply query for it again, because that would be
		// the non-modified world.)
		if (_accessor != null) {
			_actors = null;
		}
	}

	/**
	 * Matches the testcase, the collection itself, any assignment, or an assignment's _actors or
	 * _actor.
	 */
	public boolean referencesObject(Object o) {
		if (_testcase != null && _testcase == o) {
			return true;
		}
		if (_actors != null) {
			if (_actors == o) {
				return true;
			}
			for (ActorAssignment<A> aa : _actors) {
				if (aa.equals(o)) {
					return true;
				}
				if (aa._actors.equals(o)) {
					return true;
				}
				if (aa._actor.equals(o)) {
					return true;
				}
			}
		}
		return false;
	}

	private Collection<ActorAssignment<A>> _actors = null;
	private HTTPTestCase _testcase = null;
	private String _tag = null;
	private ActorListAccessor<A> _accessor = null;
}
