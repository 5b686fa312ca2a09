package com.dalvinia.net.http.actors;

/**
 * An indexed list of actors of one type, as held by an HttpTransaction.
 */
public interface ActorList<A extends Actor> {

	int size();

	A get(int index);

	void addActor(A actor);

	void setActor(int index, A actor);

	void removeActor(int index);

	void removeActor(A actor);
}
