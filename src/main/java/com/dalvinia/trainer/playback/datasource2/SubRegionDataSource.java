package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * Used to access a smaller portion of an existing DataSource.<br>
 * Extends {@link com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource}
 */
@Deprecated public class SubRegionDataSource extends AbstractCompoundDataSource<Http>
{
	/** The referenced DataSource */
	private final DataSource<Http> _region;
	/** the offset within the referenced DataSource where this region begins */
	private final int _offset;
	/** The length of the region in the referenced DataSource */
	private final int _length;

	/**
	 * Stores the given parameters as member fields of this instance. The offset and the sub regions
	 * are adjusted if region is itself an instance of this class.
	 *
	 * @param init   The context responsible for creating this instance
	 * @param region The DataSource used to fulfill reads into this instance.
	 * @param offset The start of the data to be returned. If region is an instance of this class the
	 *               offset is modified to point directly into that instance's region.
	 * @param length The length of the data required. If the region being wrapped is an instance of this class,
	 *               offset plus length must not exceed that instance's length.
	 */
	public SubRegionDataSource(DataSourceInitializer init, DataSource region, int offset, int length)
	{
		super(init);
		if (region == null)
			throw new NullPointerException("region");
		if (offset < 0)
			throw new IllegalArgumentException("offset < 0: " + offset);
		if (length < 0)
			throw new IllegalArgumentException("length < 0: " + length);

		// Unwrap any nested subregions, instead creating one big direct subregion into the parent
		if (region instanceof SubRegionDataSource)
		{
			SubRegionDataSource that = (SubRegionDataSource)region;
			region = that._region;
			// The offset is relative to the wrapped subregion and is checked against its length
			// before translating.
			if (offset + length > that._length)
				throw new IllegalArgumentException("sub region [" + offset + ":" + length + "] not valid in source of length " + that._length);
			// With an inner offset of 10, a request at offset 5 is stored as offset 15 into the
			// inner region, so nesting never grows past one level.
			offset += that._offset;
		}

		_region = region;
		_offset = offset;
		_length = length;
	}

	/**
	 * If _region is replaced a new SubRegionDataSource is returned which wraps the new source;
	 * otherwise this instance is returned.
	 */
	@Override protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
	{
		DataSource r_region = _region.replaceReferences(context);
		if (_region == r_region) return this;
		// The stored offset is passed on again, so if r_region is itself a SubRegionDataSource the
		// constructor flattens it. A removed (null) region makes the constructor throw
		// NullPointerException.
		return new SubRegionDataSource(DataSourceInitializer.createCopyContext(this), r_region, _offset, _length);
	}

	/**
	 * Returns a collection (of 1) containing _region
	 */
	@Override public Collection<DataSource<Http>> getReferences()
	{
		return Collections.singleton(_region);
	}

	/**
	 * Writes a sub region of _region's assembled value to assembler.
	 * @param assembler The DataSourceAssmbler to be used to store the resulting data.
	 * @throws NullPointerException If assembler is null
	 * @throws OutOfDataError       If there is insufficient data to service the request.
	 */
	@Override public void write(Http assembler) throws OutOfDataError
	{
		ByteBuffer[] region = DataSourceAssembler.getValue(assembler, _region);
		final int total = BufferUtils.measureRemainingSize(region);
		final int end = _offset + _length;
		// The end is checked against the assembled total before any buffer is consumed.
		if (end > total) throw new OutOfDataError("Needed " + end + " bytes from a result of only " + total);

		//Put the buffer at the starting offset
		int skip_beg = BufferUtils.skipBeginning(region, _offset);
		int remaining = total - _offset;

		//We'll use the _length to isolate end data
		int skip_end = BufferUtils.skipEnd(region, remaining - _length);
		// Only the buffers between the counts skipped at each end are written.
		for (int c = skip_beg, e = region.length-skip_end; c < e; c++)
			//Write this shortened buffer to result
			assembler.getAssembler().write(region[c]);
	}

	private static final long serialVersionUID = -7478840451492715320L;
}
