package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * A region of a PartitionableDataSource, defined by an offset and a length within the parent source.
 */
 abstract public class PartitionedDataSource extends AbstractCompoundDataSource implements PartitionableDataSource {
 	protected final PartitionableDataSource _parent_source;
	protected final int _offset;
	protected final int _length;

	/**
	 * Commons constructor for the public concrete classes
	 * @param in The initializer that will create and store references to this instance
	 * @param parent_source The PartitionableDataSource that this PartitionedDataSource originated from
	 * @param offset The location within PartitionableDataSource where this PartitionableDataSource starts
	 * @param length the length of this PartitionableDataSource
	 */
	protected PartitionedDataSource(DataSourceInitializer in, PartitionableDataSource parent_source, int offset, int length) {
		super(in);
		// The region is checked against the parent here, so _offset and _length always describe a
		// span that fitted the parent when this instance was built.
		validateSubRegion(parent_source, offset, length);
		_parent_source = parent_source;
		_offset = offset;
		_length = length;
	}
	
	/**
	 * Acquires the results from the parent source and strips off the values around 
	 * this source's offset and length and writes only those to assembler.
	 */
	@Override public void write(DataSourceAssembler assembler) throws OutOfDataError {
		_parent_source.writeRegion(assembler, _offset, _length);
	}
	
	/**
	 * Changes the offset and buffer because all data to be returned must fall within the
	 * bounds of this source, whereas the child's bounds are larger. 
	 * If the offset is 0 and length == _length then this is simply returned.
	 */
	@Override public DataSource getSourceAt(int offset, int length) {
		validateSubRegion(this, offset, length);
		// A request for the whole region returns this instance instead of going through the
		// parent.
		if (offset == 0 && length == _length) return this;
		// Offsets given here are relative to this region, so _offset maps them into the parent.
		// With _offset 10, a request for (2, 3) becomes (12, 3) in the parent.
		return _parent_source.getSourceAt(offset+_offset, length);
	}
	
	/**
	 * Changes the offset because the sources being passed in must fall within the bounds of this
	 * source, whereas the parent's bounds are larger.
	 * Passes this transformed offset and the supplied length to _parent_source.writeRegion(...)
	 */
	@Override public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError {
		validateSubRegion(this, offset, length);
		// The same mapping applies: the region is checked in this source's own coordinates, then
		// shifted by _offset into the parent.
		_parent_source.writeRegion(assembler, offset+_offset, length);
	}
	
	public int getOffset() {
		return _offset;
	}
	
	public int getLength() {
		return _length;
	}
	
	public ConstantDataSource getStartingValue() {
		// The parent's starting value is cut to this region, so its positions start at 0 here, not
		// at _offset.
		ConstantDataSource parent_start = _parent_source.getStartingValue();
		if (parent_start == null) return null;
		return parent_start.getSourceAt(_offset, _length);
	}

	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler conflict_handler) {
		return replaceRegion(offset, length, replacement, new DataSourceReplacementContext(conflict_handler));
	}
	
	/**
	 * First the parent source replaces the requested range with the supplied replacement and then 
	 * 					the region matching this source's offset and length is taken from the result, 
	 * 					because data returned from this call must start and end within this instance's range.
	 *    This is then planned as a replacement for this. 
	 */
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context) {
		// The check runs in this source's coordinates before translating, so a request past
		// _length fails even when it would still fit the parent.
		validateSubRegion(this, offset, length);
		//Replace the region of the parent at the adjusted offset
		PartitionableDataSource new_parent = _parent_source.replaceRegion(offset+_offset, length, replacement, context);
		
		//Now extract the source which mirrors this one, but in the newly altered parent
		PartitionableDataSource result = (PartitionableDataSource)new_parent.getSourceAt(_offset, _length);
		// The context records the result as the substitute for this instance.
		context.substitueReplacement(this, result);
		return result;
	}
	
	/**
	 * All updated parent sources are passed to context.getConflictHandler().extractChildFromReplacedParent(...)
	 * which is given the oportunity to create a PartitionedDataSource for the new parent with this's offset and length.
	 */
	@Override protected DataSource wrapChildReplacements(DataSourceReplacementContext context) {
		DataSource replaced_parent = _parent_source.replaceReferences(context);
		// Identity comparison: an unchanged parent keeps this instance instead of asking the
		// conflict handler.
		if (replaced_parent == _parent_source) return this;	//No change in the replacement of the parent source
		
		//There is a new parent and it might need to be accomodated
		return context.getConflictHandler().extractChildFromReplacedParent(replaced_parent, this);
	}
	
	/**
	 * Returns a Collection with only a single item, the parent source
	 */
	@Override public Collection<DataSource> getReferences() {return Collections.singleton((DataSource)_parent_source);}
	public PartitionableDataSource getParentSource() {return _parent_source;}

	/**
	 * Exclusive ORs the hash code of _parent_source with the rotated _offset and _length
	 */
	@Override public int hashCode() {
		// The rotations move offset and length into different bits. Offset 1 gives 0x100 and
		// length 1 gives 0x01000000, so they do not cancel each other.
		return _parent_source.hashCode()^Integer.rotateLeft(_offset, 8)^Integer.rotateRight(_length, 8);
	}
	
	/**
	 * Returns whether obj is an instance of this class and whether all fields match those of this instance.
	 */
	@Override public boolean equals(Object obj) {
		if (obj == null) return false;
		// The class must match exactly, so two different subclasses over the same parent region
		// are never equal.
		if (getClass() != obj.getClass()) return false;
		PartitionedDataSource that = (PartitionedDataSource)obj;
		return this._offset == that._offset 
		&& this._length == that._length
		&& this._parent_source.equals(that._parent_source);
	}

	private static final long serialVersionUID = 3797760005854554218L;
}
