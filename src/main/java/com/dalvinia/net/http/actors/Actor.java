package com.dalvinia.net.http.actors;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Set;

/**
 * Something that acts on an HTTP transaction during replay: a filter, an extractor,
 * a validator or a transaction processor.
 */
public interface Actor {

	/** @return the tag tying this actor to others, may be null. */
	String getTag();

	/** Set the tag tying this actor to others. */
	void setTag(String tag);

	/** @return a human-readable description of the actor. */
	CharSequence getDescription();

	/** @return the data sources this actor reads. */
	Set<DataSource<Http>> getDependencies();

	/**
	 * Replace the data sources this actor refers to.
	 * @return this actor when nothing was replaced, otherwise a changed copy.
	 */
	Actor replaceReferences(DataSourceReplacementContext<Http> references);
}
