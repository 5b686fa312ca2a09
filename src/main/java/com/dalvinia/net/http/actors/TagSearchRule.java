package com.dalvinia.net.http.actors;

/**
 * Accepts the actors carrying a given tag.
 */
public class TagSearchRule<A extends Actor> implements ActorSearchRule<A> {

	public TagSearchRule(String tag) {
		if (tag == null) throw new NullPointerException("tag");
		_tag = tag;
	}

	public boolean accept(A actor) {
		return _tag.equals(actor.getTag());
	}

	private final String _tag;
}
