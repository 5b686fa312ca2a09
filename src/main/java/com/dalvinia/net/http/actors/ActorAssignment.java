package com.dalvinia.net.http.actors;

/**
 * An actor together with the list it belongs to, so that it can be removed from and put back
 * into that list (e.g. by undoable commands).
 */
public class ActorAssignment<A extends Actor> {

	public ActorAssignment(ActorList<A> actors, A actor) {
		if (actors == null || actor == null) throw new NullPointerException();
		_actors = actors;
		_actor = actor;
	}

	/** The assignment of the actor at the given index of the list. */
	public ActorAssignment(ActorList<A> actors, int index) {
		this(actors, actors.get(index));
	}

	/** Add the actor to the list unless it is already in it. */
	public void create() {
		if (indexOf() < 0) {
			_actors.addActor(_actor);
		}
	}

	/** Remove the actor from the list when it is in it. */
	public void delete() {
		int index = indexOf();
		if (index >= 0) {
			_actors.removeActor(index);
		}
	}

	private int indexOf() {
		for (int i = 0; i < _actors.size(); i++) {
			if (_actors.get(i) == _actor) return i;
		}
		return -1;
	}

	@Override
	public String toString() {
		return "ActorAssignment[" + _actor + "]";
	}

	public final ActorList<A> _actors;
	public final A _actor;
}
