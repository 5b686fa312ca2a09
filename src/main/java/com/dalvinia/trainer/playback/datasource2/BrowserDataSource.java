package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.io.ObjectStreamException;

/**
Decorator to allow referencing of RealBrowser DataSources.
 */
public class BrowserDataSource extends AbstractDataSource<RealBrowser> {
	/**
	 * write and toString delegate straight to this source. After deserialization the wrapper is
	 * replaced by this source itself.
	 */
	private final DataSource<RealBrowser> _source;

	private static final long serialVersionUID = -8117046748424763998L;

	/**
	@param init Used to initialize this object's meta data
	@param source This object must decorate <code>source</code>.
	 */
	public BrowserDataSource(DataSourceInitializer init, DataSource<RealBrowser> source) {
		super(init);
		_source = source;
	}
	public DataSource<RealBrowser> getBrowserSource() { return _source; }
	@Override
	public void write(RealBrowser assembler) throws OutOfDataError {
		_source.write(assembler);
	}
	@Override
	public String toString() { return _source.toString(); }
	// Deserializes as the decorated source itself
	private Object readResolve() throws ObjectStreamException { return _source; }
}
