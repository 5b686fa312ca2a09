package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * A constant view of a region of another constant data source. This
 * allows a region to be used without a reference through the partitioned
 * tree of the data source it was extracted from.
 */
public class IndependantConstantRegion extends AbstractConstantDataSource {

    private final AbstractConstantDataSource _base_source;
    private final int _offset;
    private final int _length;

    /**
     * @param init the init of this data source
     * @param base the base source this data source acts as a view of
     * @param offset the offset into the base source where the view starts
     * @param length the length of the view
     */
    IndependantConstantRegion(
        DataSourceInitializer init,
        AbstractConstantDataSource base,
        int offset,
        int length
    ) {
        super(init);
        // Rejects a region that does not fit inside the base before any field is set.
        validateSubRegion(base, offset, length);
        _base_source = base;
        _offset = offset;
        _length = length;
    }

    @Override
    public byte[] getDecodedValue() {
        return ByteBufferUtils.toByteArray(getValue());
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
        // The bounds are checked against this view's length. The offset is then shifted into the
        // base's coordinates.
        validateSubRegion(this, offset, length);
        _base_source.writeRegion(assembler, offset + _offset, length);
    }

    @Override
    public int getLength() {
        return _length;
    }

    @Override
    public ByteBuffer getValue() {
        // Offsets are relative to the position of the base's buffer. Example: base position 0,
        // _offset 5, _length 3 gives position 5 and limit 8.
        ByteBuffer value = _base_source.getValue();
        int pos = value.position() + _offset;
        value.limit(_length + pos);
        value.position(pos);
        return value;
    }

    /**
     * Wraps a region of a constant data source. The base itself is returned
     * when the region covers all of it and no wrapping is required.
     * @param dsinit the data source initializer to use
     * @param base the data source to wrap
     * @param offset the offset to start the region
     * @param length the length of the region
     * @param mustwrap if there is no wrapping needed, wrap anyway
     * @return the region
     */
    public static AbstractConstantDataSource wrapRegion(
        DataSourceInitializer dsinit,
        AbstractConstantDataSource base,
        int offset,
        int length,
        boolean mustwrap
    ) {
        // A region covering the whole base is returned as the base itself unless mustwrap forces a
        // separate object.
        if (offset == 0 && length == base.getLength() && !mustwrap)
            return base;

        return new IndependantConstantRegion(dsinit, base, offset, length);
    }

    /**
     * This method converts a constant data source that might have union
     * partition patterns to a single data source that can be modified or
     * used as an external reference.
     * @param dsinit the initializer to use
     * @param cds the data source to flatten. This may itself be a 
     * partitioned constant data source
     * @param mustwrap the must wrap parameter
     * @return a constant data source that will reflect the value of the
     * passed source but remove all references upstream.
     */
    public static AbstractConstantDataSource removeUpstreamReferences(
        DataSourceInitializer dsinit,
        ConstantDataSource cds,
        boolean mustwrap
    ) {
        // Covers the whole source, from 0 to its full length.
        return removeUpstreamReferencesAndPartition(dsinit, cds, 0, cds.getLength(), mustwrap);
    }

    /**
     * This method converts a region of a constant data source that might
     * have union partition patterns to a single data source that can be
     * modified or used as an external reference.
     * @param dsinit the initializer to use
     * @param cds the data source to flatten. This may itself be a 
     * partitioned constant data source
     * @param offset the offset of the region
     * @param length the length of the region
     * @param mustwrap the must wrap parameter
     * @return a constant data source that will reflect the value of the
     * passed source but remove all references upstream.
     */
    @SuppressWarnings("PMD.WhileLoopsMustUseBraces")
    public static AbstractConstantDataSource removeUpstreamReferencesAndPartition(
        DataSourceInitializer dsinit,
        final ConstantDataSource cds,
        int offset,
        int length,
        boolean mustwrap
    ) {
        // Validation uses the caller's coordinates, before offset is rebased onto any parent.
        validateSubRegion(cds, offset, length);

        ConstantDataSource cds2=cds;
        // Climbs the partition chain, adding each partition's offset so the region is expressed in
        // the root's coordinates. Example: region offset 2 in a partition that starts at 10
        // becomes offset 12 in its parent.
        while (true) {
            if ( cds2 instanceof PartitionedConstantDataSource == false )
                break;
            PartitionedConstantDataSource<?> part =
                (PartitionedConstantDataSource<?>)cds2;
            offset += part.getOffset();
            cds2 = (ConstantDataSource)part.getParentSource();
        }

        if ( cds2 instanceof AbstractConstantDataSource ) {
            return wrapRegion(dsinit, (AbstractConstantDataSource)cds2, offset, length, mustwrap);
        } else {
            // A root that is not an AbstractConstantDataSource cannot be wrapped as a region. Its
            // buffer is narrowed to the region and handed to ByteArrayDataSource instead.
            ByteBuffer buf = cds2.getValue();
            int pos = buf.position() + offset;
            buf.limit(length + pos);
            buf.position(pos);
            return ByteArrayDataSource.wrapByteBuffer(dsinit, buf);
        }
    }

    static final private long serialVersionUID = -5809327984489714373L;
}
