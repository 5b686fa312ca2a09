/*
 * Stands for the window of offset and length inside a parent partitionable source and holds no
 * bytes of its own. Writes, region writes, sub-region lookups and starting values are forwarded to
 * the parent after adding this window's offset. For replacement, the parent replaces its
 * references first, and if it changed, the conflict handler extracts a child from the new parent.
 * Equality and hashing use the parent, offset and length, so two windows over the same region of
 * an equal parent compare equal.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

public abstract class PartitionedDataSource<Implementation extends IDataSourceAssembler>
    extends AbstractCompoundDataSource<Implementation>
    implements PartitionableDataSource<Implementation> {

    protected PartitionedDataSource(
        DataSourceInitializer init,
        PartitionableDataSource parent,
        int offset,
        int length)
    {
        super(init);
        // The region is checked against the parent before any field is set.
        validateSubRegion(parent, offset, length);
        _parent_source = parent;
        _offset = offset;
        _length = length;
    }

    @Override
    public void write(IDataSourceAssembler assembler) throws OutOfDataError {
        // The whole window is written by asking the parent for its region through the assembler's
        // underlying DataSourceAssembler.
        _parent_source.writeRegion(assembler.getAssembler(), _offset, _length);
    }

    @Override
    public DataSource getSourceAt(int offset, int length) {
        // Offsets here are relative to this window and are checked against its own length.
        validateSubRegion(this, offset, length);
        if (offset == 0 && length == _length) {
            return this;
        }
        // Translates into parent coordinates: a window at 100 with length 50 asked for (10, 5)
        // asks the parent for (110, 5).
        return _parent_source.getSourceAt(offset + _offset, length);
    }

    /**
     * Writes the region defined by the bounds to an assembler.
     */
    @Override
    public void writeRegion(
        DataSourceAssembler assembler,
        int offset,
        int length
    ) throws OutOfDataError {
        validateSubRegion(this, offset, length);
        // Same translation as getSourceAt, after validating against this window.
        _parent_source.writeRegion(assembler, offset + _offset, length);
    }

    public int getOffset() {
        return _offset;
    }

    @Override
    public int getLength() {
        return _length;
    }

    @Override
    public ConstantDataSource getStartingValue() {
        ConstantDataSource parent_start = _parent_source.getStartingValue();
        // Slices the parent's starting value to this window; no parent value means none here.
        return parent_start == null ? null : parent_start.getSourceAt(_offset, _length);
    }

    @Override
    public PartitionableDataSource replaceRegion(
        int offset,
        int length,
        DataSource replacement,
        DataSourceReplacementConflictHandler conflicthandler
    ) {
        // Wraps the handler in a fresh context and calls the context overload.
        return replaceRegion(
            offset, length, replacement,
            new DataSourceReplacementContext<Implementation>(conflicthandler)
        );
    }

    @Override
    protected DataSource wrapChildReplacements(
        final DataSourceReplacementContext replacements
    ) {
        DataSource parentreplacement =
            _parent_source.replaceReferences(replacements);
        // Identity check: an unchanged parent keeps this instance.
        if (parentreplacement == _parent_source) {
            return this;
        }
        return replacements.getConflictHandler().extractChildFromReplacedParent(
            parentreplacement, this
        );
    }

    /**
     * Gets references maintained by the data source
     * @return The data source this data source is attached to
     */
    @Override
    public Collection<DataSource<Implementation>> getReferences() {
        return Collections.<DataSource<Implementation>>singleton(_parent_source);
    }

    public PartitionableDataSource getParentSource() {
        return _parent_source;
    }

    @Override
    public int hashCode() {
        // Rotating offset and length in opposite directions puts them in different bits, so (4, 8)
        // and (8, 4) hash differently.
        return _parent_source.hashCode() ^ Integer.rotateLeft(_offset,8) ^ Integer.rotateRight(_length,8);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a base-class instance over the
        // same region.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PartitionedDataSource<Implementation> that =
            (PartitionedDataSource<Implementation>)obj;

        return _offset == that._offset && _length == that._length &&
            _parent_source.equals(that._parent_source);
    }

    protected final PartitionableDataSource<Implementation> _parent_source;
    protected final int _offset;
    protected final int _length;

    static final private long serialVersionUID = 3797760005854554218L;
}
