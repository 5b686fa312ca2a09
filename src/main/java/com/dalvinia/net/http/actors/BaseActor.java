package com.dalvinia.net.http.actors;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Base class of the actors: an actor depends on no data source unless a subclass says so.
 */
public abstract class BaseActor implements Actor, Cloneable, Serializable {

	public Set<DataSource<Http>> getDependencies() {
		return Collections.emptySet();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private static final long serialVersionUID = 1L;
}
