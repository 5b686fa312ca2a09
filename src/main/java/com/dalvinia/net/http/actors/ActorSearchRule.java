package com.dalvinia.net.http.actors;

/**
 * Selects actors in {@link ActorListAccessor#findActors}.
 */
public interface ActorSearchRule<A extends Actor> {

	/** @return true when the actor is wanted. */
	boolean accept(A actor);
}
