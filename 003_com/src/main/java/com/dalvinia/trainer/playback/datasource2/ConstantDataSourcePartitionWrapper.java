package com.dalvinia.trainer.playback.datasource2;

import java.util.Collection;
import java.util.Collections;

/**
 * A partition wrapping {@link ConstantDataSource} object representing a
 * partition of another {@link ConstantDataSource}.
 * Note that this constructor does <b>not</b> do deep copying that would be
 * necessary to create complete independence from the <code>parent</code>
 * object.
 * @see PartitionedConstantDataSource
 */
@Deprecated
public class ConstantDataSourcePartitionWrapper extends PartitionedConstantDataSource {
	
	private static final long serialVersionUID = 3937722350571360386L;
	
	/**
	 * @param initializer 
	 * @param parentSource
	 * @param offset
	 * @param length
	 */
	ConstantDataSourcePartitionWrapper(DataSourceInitializer initializer, ConstantDataSource parentSource, int offset, int length) {
		super(initializer, parentSource, offset, length);
	}
	
	@Override
	public ConstantDataSource getSourceAt(int offset, int length) {
		validateSubRegion(this, offset, length);
		// Requesting the whole partition returns this.
		if ((offset == 0) && (length == _length))
			return this;
		// A sub-partition is a plain PartitionedConstantDataSource with a fresh automatic context,
		// not another wrapper.
		return new PartitionedConstantDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Automatic), this, offset, length);
	}
	
	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context) {
		validateSubRegion(this, offset, length);
		ConstantRegionReplacerDataSource newSource = new ConstantRegionReplacerDataSource(DataSourceInitializer.createAutomaticContext(), this, new RegionReplacerDataSource.Replacement(replacement, offset, length));
		context.substitueReplacement(this, newSource);
		return newSource;
	}
	
	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext context) {
		DataSource source = _parent_source.replaceReferences(context);
		// An unchanged parent keeps this object. Otherwise a new wrapper covers the same offset
		// and length of the replaced parent, and the cast requires that replacement to be a
		// ConstantDataSource.
		if (source == _parent_source)
			return this;
		return new ConstantDataSourcePartitionWrapper(DataSourceInitializer.createCopyContext(this), (ConstantDataSource) source, _offset, _length);
	}
	
	@Override
	public Collection<DataSource> getReferences() {
		return Collections.emptySet();
	}
	
	public static ConstantDataSource wrap(DataSourceInitializer d, ConstantDataSource source, int offset, int length) {
		// A range covering the whole source returns the source itself instead of a wrapper.
		if (offset == 0 && length == source.getLength())
			return source;
		return new ConstantDataSourcePartitionWrapper(d, source, offset, length);
	}
	
	@Override
	public ConstantDataSource getStartingValue() {
		return this;
	}
	
	/**
	 * Reverts to a stand alone object.
	 * @return an {@link IndependantConstantRegion} if the parent is an
	 * {@link AbstractConstantDataSource}, otherwise this object
	 */
	private Object readResolve() {
		// On deserialization, a wrapper over an AbstractConstantDataSource is replaced by an
		// IndependantConstantRegion over the same range. Any other parent keeps the wrapper.
		if (_parent_source instanceof AbstractConstantDataSource)
			return new IndependantConstantRegion(DataSourceInitializer.createCopyContext(this), (AbstractConstantDataSource) _parent_source, _offset, _length);
		else
			return this;
	}
}
