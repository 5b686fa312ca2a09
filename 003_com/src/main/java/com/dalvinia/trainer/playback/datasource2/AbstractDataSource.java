package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;

/** A {@link DataSource} object using no composition of other objects.
 * Note that unlike the {@link ValueObject} interface, implementors are required to properly
 * handle reference equality.
 */
public abstract class AbstractDataSource implements DataSource, Serializable {
	private final DataSourceMetaData _meta;
	private static final long serialVersionUID = -4146619991914950193L;
	
	public AbstractDataSource(DataSourceInitializer context) {
		_meta = context.getMetaData();
	}
	
	protected AbstractDataSource(AbstractDataSource source) {
		// A copy shares the same metadata object as its source.
		_meta = source._meta;
	}
	
	@Override
	public DataSource replaceReference(DataSource replacee, DataSource replacement) {
		// Replacing the object itself returns the replacement directly, without building a
		// context.
		if (replacee == this)
			return replacement;
		DataSourceReplacementContext c = new DataSourceReplacementContext();
		c.substitueReplacement(replacee, replacement);
		return replaceReferences(c);
	}
	
	@Override
	public DataSource replaceReferences(DataSourceReplacementContext context) {
		// A leaf has no children, so the result is whatever the context maps this object to,
		// possibly this.
		return context.replaceValue(this);
	}
	
	@Override
	public String toString() {	
		return TextFactory.getText(getClass().getSimpleName());
	}
	
	@Override
	public DataSourceMetaData getMetaData() {
		return _meta;
	}
	
	/**
	 * @param region the region object to validate
	 * @param offset the offset of the sub-region to check (0-based)
	 * @param length the length of the sub-region to check
	 * @throws IllegalArgumentException If the sub-region defined by
	 * the <code>offset</code> and <code>length</code> arguments lies
	 * partially or completely outside the range defined by the
	 * <code>region</code>.
	 */
	protected static void validateSubRegion(PartitionableDataSource region, int offset, int length) {
		// The OR of two ints is negative if either one is. For example, offset 3 and length -1
		// give -1.
		if ((offset | length) < 0)	// this fancy test detects negative values more efficiently than doing each separately
			throw new IllegalArgumentException("offset: " + offset + ", length: " + length);
		Coordinates1D.validateRangeContainsRange(0, region.getLength(), offset, length);
	}
}
