/*
 * Common base that holds the metadata every data source carries and the default
 * reference-replacement behaviour for sources without children. Replacement is driven through a
 * DataSourceReplacementContext: replaceReference seeds a context with one substitution and lets
 * the root walk its references, while a leaf simply asks the context for its own replacement.
 * validateSubRegion is the shared bounds check used by partitioning and region replacement.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;

public abstract class AbstractDataSource<Implementation> implements DataSource<Implementation>, Serializable
{

    private final DataSourceMetaData _meta;
    private static final long serialVersionUID = -4146619991914950193L;
    
    public AbstractDataSource(DataSourceInitializer init)
    {
        _meta = init.getMetaData();
    }

    /**
     * A copy shares the same metadata object as the source it copies.
     */
    protected AbstractDataSource(AbstractDataSource<Implementation> copy)
    {
        _meta = copy._meta;
    }

    public static final <Implementation> DataSource<Implementation> replaceReference(DataSource<Implementation> root, DataSource<Implementation> ref, DataSource<Implementation> replacement)
    {
        // Replacing the root itself needs no walk; the replacement is returned as the new root.
        if (ref == root) return replacement;
        DataSourceReplacementContext<Implementation> context = new DataSourceReplacementContext<Implementation>();
        context.substitueReplacement(ref, replacement);
        return root.replaceReferences(context);
    }

    @Override
    public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> replacements)
    {
        return replacements.replaceValue((DataSource<Implementation>) this);
    }

    @Override
    public String toString()
    {
        return TextFactory.getText(getClass().getSimpleName());
    }

    @Override
    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    protected static void validateSubRegion(PartitionableDataSource source, int offset, int length)
    {
        // The OR of two ints is negative when either has its sign bit set, so this one test
        // rejects a negative offset or a negative length.
        if ((offset | length) < 0) throw new IllegalArgumentException("offset: " + offset + ", length: " + length);
        int sourceLength = source.getLength();
        
        if (sourceLength < 0) {
            throw new IllegalArgumentException("Invalid source length: " + sourceLength + " for source: " + source.getClass().getSimpleName());
        }
        
        // KEY: range [offset, offset + length) must be within [0, sourceLength]
        if (offset + length > sourceLength) {
            throw new IllegalArgumentException("Region [offset=" + offset + ", length=" + length + ", end=" + (offset + length) +
                "] exceeds source bounds [0, " + sourceLength + "] for source: " + source.getClass().getSimpleName());
        }
        
        Coordinates1D.validateRangeContainsRange(0, sourceLength, offset, length);
    }
}
