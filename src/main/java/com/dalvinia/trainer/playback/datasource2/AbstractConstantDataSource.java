/*
 * Base for data sources whose bytes are fixed. getLength, getValue and writeRegion all read
 * getDecodedValue, so a subclass only has to supply those bytes. Sub-regions become partitioned
 * views, and region replacement yields a constant region replacer that wraps this source; both are
 * first checked by validateSubRegion. Equality and hashing follow the byte content, so two
 * different subclasses holding the same bytes compare equal.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.AbstractStatelessDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class AbstractConstantDataSource<Implementation extends IDataSourceAssembler> extends AbstractStatelessDataSource<Implementation> implements ConstantDataSource<Implementation>
{
    private static final long serialVersionUID = 999723487084189798L;

    public AbstractConstantDataSource(DataSourceInitializer init)
    {
        super(init);
    }

    @Override
    protected Object getFormatArgument()
    {
        // Decodes with the platform default charset, so the text that toString shows for non-ASCII
        // bytes can differ between machines.
        return Charset.defaultCharset().decode(getValue()).toString();
    }

    @Override
    public ConstantDataSource getSourceAt(int offset, int length)
    {
        validateSubRegion(this, offset, length);
        // Asking for the whole range returns this source itself instead of a partition that covers
        // it, e.g. offset 0 and length 5 on a 5-byte value.
        if (offset == 0 && length == getLength()) return this;
        return new PartitionedConstantDataSource(DataSourceInitializer.createAutomaticContext(), this, offset, length);
    }

    @Override
    public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError
    {
        validateSubRegion(this, offset, length);
        byte[] value = getDecodedValue();
        assembler.write(value, offset, length);
    }

    @Override
    public int getLength()
    {
        return getDecodedValue().length;
    }

    @Override
    public ByteBuffer getValue()
    {
        return ByteBuffer.wrap(getDecodedValue());
    }

    @Override
    public final ConstantDataSource getStartingValue()
    {
        return this;
    }

    private ConstantRegionReplacerDataSource withRegionReplaced(int offset, int length, DataSource replacement)
    {
        validateSubRegion(this, offset, length);
        return new ConstantRegionReplacerDataSource(DataSourceInitializer.createAutomaticContext(), this,
            new RegionReplacerDataSource.Replacement(replacement, offset, length));
    }

    @Override
    public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler conflicthandler)
    {
        return withRegionReplaced(offset, length, replacement);
    }

    @Override
    public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context)
    {
        ConstantRegionReplacerDataSource selfreplacement = withRegionReplaced(offset, length, replacement);
        // Registers this source as substituted by the new replacer in the shared context before
        // returning the replacer.
        context.substitueReplacement(this, selfreplacement);
        return selfreplacement;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof AbstractConstantDataSource)) return false;
        // ByteBuffer equality compares the remaining bytes, so this is a content comparison that
        // works across any subclass.
        return getValue().equals(((AbstractConstantDataSource) obj).getValue());
    }

    @Override
    public int hashCode()
    {
        return ConstantDataSource.class.getName().hashCode() ^ getValue().hashCode();
    }

    @Override
    public String toString()
    {
        return TextFactory.getText("Value") + " " + getFormatArgument();
    }
}
