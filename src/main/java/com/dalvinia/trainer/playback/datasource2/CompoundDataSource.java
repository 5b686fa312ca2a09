package com.dalvinia.trainer.playback.datasource2;

import java.util.Collection;

/** A composition {@link DataSource} object.
 * References to component objects must be returned by the {@link #getReferences()} method.
 */
public interface CompoundDataSource<Implementation> extends DataSource<Implementation> {

	/**
	 * Implementations must list every component they hold directly.
	 */
	public Collection<DataSource<Implementation>> getReferences();
}
