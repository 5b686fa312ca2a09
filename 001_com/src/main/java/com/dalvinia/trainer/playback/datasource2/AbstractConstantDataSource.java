package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.AbstractStatelessDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class AbstractConstantDataSource<Implementation extends IDataSourceAssembler> 
extends AbstractStatelessDataSource<Implementation>
implements ConstantDataSource<Implementation>
{
	private static final long serialVersionUID = 999723487084189798L;

	/**
	@param init Used to initialize this object's meta data
	 */
	public AbstractConstantDataSource(DataSourceInitializer init) {
		super(init);
	}
	@Override
	protected Object getFormatArgument() {
		// Decodes with the platform default charset, so the text shown for non-ASCII bytes can
		// differ between machines.
		return Charset.defaultCharset().decode(getValue()).toString();
	}
	/**
	Return an AbstractConstantDataSource that contains
	[offset, offset + length) of this value
	@param offset The offset in this ConstantDataSource
	@param length The length of the region to be returned
	@return <code>this</code> if the region covers the whole value, otherwise
	a ConstantDataSource corresponding to the specified subset of this data
	source that shares this source's backing data.
	 */
	@Override
	public ConstantDataSource getSourceAt(int offset, int length) {
		validateSubRegion(this, offset, length);
		// A region covering the whole value returns this rather than a wrapper. Any other valid
		// region gets a partition sharing this source's data.
		if(offset == 0 && length == getLength()) {
			return this;
		}
		return 
			new PartitionedConstantDataSource<>(DataSourceInitializer.createAutomaticContext(), this, offset, length);
	}
	@Override
	public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError {
		validateSubRegion(this, offset, length);
		byte[] value = getDecodedValue();

		assembler.write(value, offset, length);
	}
	@Override
	public int getLength() {
		return getDecodedValue().length;
	}
	@Override
	public ByteBuffer getValue() {
		return ByteBuffer.wrap(getDecodedValue());
	}
	@Override
	public final ConstantDataSource getStartingValue() {
		return this;
	}
	private ConstantRegionReplacerDataSource withRegionReplaced(int offset, int length, DataSource replacement) {
		validateSubRegion(this, offset, length);
		return new ConstantRegionReplacerDataSource<Implementation>(
			DataSourceInitializer.createAutomaticContext(), 
			this,
			new RegionReplacerDataSource.Replacement(replacement, offset, length)
			);
	}
	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler conflicthandler) {
		return withRegionReplaced(offset, length, replacement);
	}
	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context) {
		ConstantRegionReplacerDataSource selfreplacement = withRegionReplaced(offset, length, replacement);
		// Unlike the conflict-handler overload, this one also records the replacer against this
		// source in the context before returning it.
		context.substitueReplacement(this, selfreplacement);
		return selfreplacement;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(!(obj instanceof AbstractConstantDataSource)) {
			return false;
		}
		// ByteBuffer.equals compares remaining bytes, so any two constants with the same content
		// are equal, whatever their concrete class.
		return getValue().equals(((AbstractConstantDataSource)obj).getValue());
	}
	@Override
	public int hashCode() {
		// Uses the interface name rather than getClass, so the hash stays consistent with equals,
		// which ignores the subclass.
		return ConstantDataSource.class.getName().hashCode() ^ (getValue().hashCode());
	}
	@Override
	public String toString() {
		return (TextFactory.getText("Value")) + " " + getFormatArgument();
	}
}
