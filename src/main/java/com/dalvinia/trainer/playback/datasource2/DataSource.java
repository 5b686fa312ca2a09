package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

/**
 * Interface for a source of data that could serve as the value of a playback
 * parameter.
 *
 * @param <Implementation> The assembler the value is written to: an
 * {@link IDataSourceAssembler} such as {@link Http} or {@link RealBrowser}.
 */
public interface DataSource<Implementation> {

	/**
	 * Value serialization method. Implementations must serialize a value here
	 * when asked. It could be static text, static binary data, a value fetched
	 * from other data sources available in this context or dynamically
	 * generated based on math/data/user state (in the case of
	 * {@link com.dalvinia.trainer.playback.datasource.UserStateSource}).
	 * 
	 * @param assembler Serialization context.
	 * 
	 * @throws OutOfDataError If this source needs to read data from somewhere
	 * that is not ready yet (particularly from a connect actor while simulating
	 * data exchanges over a partial connection). In this case, only some data
	 * from this source will be written (in preparation of exchanging the data
	 * we do have) and this method might be called again later when more data
	 * has arrived.
	 */
	abstract void write(Implementation assembler) throws OutOfDataError;

	/**
	 * Replace any references to {@code obsolete} with {@code replacement}. If
	 * this is a reference to {@code obsolete}, you may return {@code
	 * replacement}. Otherwise, return a new {@link DataSource} reference to
	 * {@code replacement} or this in cases where has no reference to {@code
	 * obsolete}.  Beware: do not change any of the structural state of your
	 * parent, especially not the order of the children!  Only
	 * remove or replace the reference
	 * 
	 * @param obsolete existing source that needs replacing
	 * @param replacement new source.  May be null.
	 * @return replaced reference.
	 */
	default DataSource<Implementation> replaceReference( DataSource<Implementation> obsolete, DataSource<Implementation> replacement ) {
		return AbstractDataSource.replaceReference(this, obsolete, replacement);
	}
	
	/**
	 * Return a new implementation with any references replaced according to
	 * {@code replacement_context}.
	 */
	abstract DataSource<Implementation> replaceReferences( DataSourceReplacementContext<Implementation> replacement_context );
	
	/**
	 * @return Meta data describing this source, or {@code null} if none was
	 * supplied during this source's construction/mutation.
	 */
	abstract DataSourceMetaData getMetaData();
}
