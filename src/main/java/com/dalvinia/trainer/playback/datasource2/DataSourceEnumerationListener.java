package com.dalvinia.trainer.playback.datasource2;

/**
 * Told of each root data source that a {@link DataSourceEnumerator} meets.
 */
public interface DataSourceEnumerationListener
{
	void dataSourceRoot(DataSource root);
}
