package com.dalvinia.trainer.playback.datasource2;

import java.util.Collection;
import java.util.Collections;

/**
@deprecated Replaced by IndependantConstantRegion
 */
@Deprecated
public class ConstantDataSourcePartitionWrapper extends PartitionedConstantDataSource {

	private static final long serialVersionUID = 3937722350571360386L;
	
	ConstantDataSourcePartitionWrapper(DataSourceInitializer init, ConstantDataSource parent, int offset, int length) {
		super(init, parent, offset, length);
	}
	
	/**
	Return a ConstantDataSource that contains
	[offset, offset + length) of this value
	@param offset The 0 based offset to include in the returned value
	@param length The length of the region to be returned
	@return <code>this</code> if the region covers the whole value, otherwise
	a ConstantDataSource corresponding to the specified subset of this data
	source.
	 */
	@Override
	public ConstantDataSource getSourceAt(int offset, int length) {
		validateSubRegion(this, offset, length);
		// Compares against the stored _length rather than calling getLength.
		if(offset == 0 && length == _length) {
			return this;
		}
		// New partitions wrap this wrapper rather than its parent, so offsets are relative to this
		// region.
		return new PartitionedConstantDataSource(
			DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Automatic),
			this, offset, length
		);
	}
	/**
	See {@link PartitionableDataSource#replaceRegion(int, int, DataSource, DataSourceReplacementContext)}.
	<p>
	Fully replaces the region <code>{this}[offset, offset + length)</code>.
	@param offset The offset of this source to replace with the contents of
	 <code>replacement</code>
	@param length The length of the region to be replaced
	@param replacement The replacement data source that should be present in
	the specified subset of this data source.
	@param context The context that should be used to perform any
	replacements
	@return The DataSource that should be used in place of <code>this</code>
	 */
	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context) {
		validateSubRegion(this, offset, length);
		ConstantRegionReplacerDataSource selfreplacement =
			new ConstantRegionReplacerDataSource(
				DataSourceInitializer.createAutomaticContext(),
				this, 
				new RegionReplacerDataSource.Replacement(
					replacement, 
					offset, 
					length
				)
			);
		// The context maps this source to its replacer before the replacer is returned.
		context.substitueReplacement(this, selfreplacement);
		return selfreplacement;
	}
	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		// Only the parent is rewritten. Its replacement must still be a ConstantDataSource, or the
		// cast throws ClassCastException.
		DataSource parentreplacement = _parent_source.replaceReferences(replacements);
		if(parentreplacement == _parent_source) {
			return this;
		}
		return new ConstantDataSourcePartitionWrapper(
			DataSourceInitializer.createCopyContext(this),
			(ConstantDataSource)parentreplacement, 
			_offset, 
			_length
		);
	}
	/**
	 * Reports no references, so traversals through getReferences do not reach the parent, though
	 * wrapChildReplacements still rewrites it.
	 */
	@Override
	public Collection<DataSource> getReferences() { return Collections.emptySet(); }
	public static ConstantDataSource wrap(
		DataSourceInitializer dsinit,
		ConstantDataSource parent, 
		int offset, 
		int length
	) {
		// A region covering the whole parent returns the parent itself, with no wrapper.
		if(offset == 0 && length == parent.getLength()) {
			return parent;
		}
		return new ConstantDataSourcePartitionWrapper(dsinit, parent, offset, length);
	}
	@Override
	public ConstantDataSource getStartingValue() {
		return this;
	}
	// Deserialized instances are converted to IndependantConstantRegion where possible
	private Object readResolve() {
		// Only AbstractConstantDataSource parents can back an IndependantConstantRegion. Any other
		// parent keeps this wrapper.
		if(_parent_source instanceof AbstractConstantDataSource) {
			return new IndependantConstantRegion(
				DataSourceInitializer.createCopyContext(this), 
				(AbstractConstantDataSource)_parent_source,
				_offset,
				_length
			);
		}
		return this;
	}
}
