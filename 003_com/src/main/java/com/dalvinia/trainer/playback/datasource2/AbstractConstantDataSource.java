/*
 * Gives constant sources their behaviour from a single byte array that subclasses supply through
 * getDecodedValue(). Length, the ByteBuffer value, region writes, equality and hashing are all
 * computed from that array on each call. Taking a sub-range or replacing a region never changes
 * this object; each builds a new wrapper source that refers back to it.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.AbstractStatelessDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A constant data source whose value is backed by its decoded byte array.
 */
public abstract class AbstractConstantDataSource extends AbstractStatelessDataSource implements ConstantDataSource {
	private static final long serialVersionUID = 999723487084189798L;

	public AbstractConstantDataSource(DataSourceInitializer initializer) {
		super(initializer);
	}

	@Override
	protected Object getFormatArgument() {
		// Decodes with the JVM's default charset, so the resulting text can differ between
		// platforms.
		return Charset.defaultCharset().decode(getValue()).toString();
	}

	@Override
	public ConstantDataSource getSourceAt(int offset, int length) {
		validateSubRegion(this, offset, length);
		// The full range returns this object instead of a wrapper: for a 10-byte value, (0, 10)
		// gives this, while (2, 3) builds a partition.
		if ((offset == 0) && (length == getLength()))
			return this;
		DataSourceInitializer r = DataSourceInitializer.createAutomaticContext();
		return new PartitionedConstantDataSource(r, this, offset, length);
	}

	@Override
	public void writeRegion(DataSourceAssembler target, int offset, int length) throws OutOfDataError {
		// Validation runs before any write, so a negative offset or length throws
		// IllegalArgumentException before anything reaches the target.
		validateSubRegion(this, offset, length);
		byte[] v = getDecodedValue();
		target.write(v, offset, length);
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
		DataSourceInitializer r = DataSourceInitializer.createAutomaticContext();
		RegionReplacerDataSource.Replacement rep = new RegionReplacerDataSource.Replacement(replacement, offset, length);
		return new ConstantRegionReplacerDataSource(r, this, rep);
	}

	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler conflictHandler) {
		return withRegionReplaced(offset, length, replacement);
	}

	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context) {
		ConstantRegionReplacerDataSource newSource = withRegionReplaced(offset, length, replacement);
		// Recording the substitution lets later replaceReferences calls on that context resolve
		// this source to the new one.
		context.substitueReplacement(this, newSource);
		return newSource;
	}

	/**
	 * Equal to the same object or to any other {@link AbstractConstantDataSource}
	 * having an equal value.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) return true;    // True early in if so!
		if (!(other instanceof AbstractConstantDataSource)) return false;
		// ByteBuffer.equals compares the remaining bytes, so sources of different subclasses with
		// the same content are equal.
		return getValue().equals(((AbstractConstantDataSource)other).getValue());
	}

	@Override
	public int hashCode() {
		// The hash depends only on the content, which keeps it consistent with equals across
		// subclasses.
		return ConstantDataSource.class.getName().hashCode() ^ getValue().hashCode();
	}

	@Override
	public String toString() {
		return TextFactory.getText("Value") + " " + getFormatArgument();
	}
}
