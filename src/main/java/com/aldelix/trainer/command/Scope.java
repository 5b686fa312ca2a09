/*
 * Holds a lifespan and sharable and reusable flags, set by the constructor.
 */
package com.aldelix.trainer.command;

class Scope {

	public Scope(int lifespan, boolean sharable, boolean reusable) {
		_lifespan = lifespan;
		_sharable = sharable;
		_reusable = reusable;
	}

	int _lifespan;
	boolean _sharable;
	boolean _reusable;

}
