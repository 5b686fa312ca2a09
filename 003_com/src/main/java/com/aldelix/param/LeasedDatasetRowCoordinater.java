package com.aldelix.param;

import java.util.BitSet;

/**
 * Leased Dataset Row Coordinater hands out rows of reusable, non-sharable
 * Datasets so that a row is not given out again until it has been
 * {@link #releaseRow(int) released}.
 */
class LeasedDatasetRowCoordinater extends RollingDatasetRowCoordinater
{
	LeasedDatasetRowCoordinater(int min_row, int max_row)
	{
		super(min_row, max_row);
		// The BitSet is sized to max_row so bit indices are absolute row numbers. Bits below
		// min_row stay clear.
		_available = new BitSet(max_row);
		_available.set(min_row, max_row);
	}

	/**
	 * The copy gets the same cursor and the same {@link #_available} rows.
	 */
	@Override
	public Object clone()
	{
		// The copy starts with every row free and is ANDed with this, leaving the same free rows.
		// The lock covers only the reads of this state.
		LeasedDatasetRowCoordinater dup = new LeasedDatasetRowCoordinater(_min_row, _max_row);
		synchronized (this)
		{
			dup._available.and(this._available);
			dup._cursor = _cursor;
		}
		return dup;
	}

	/**
	 * Selects next available row, starting at the row given by the rolling
	 * cursor. Returns row selected and marks it as not available until
	 * {@link #releaseRow(int) released}.
	 *
	 * @param[in] dataset_id used for exception on failure
	 *
	 * @throws DatasetExhaustedError
	 * If no rows are available
	 */
	@Override
	public synchronized int requestRow(ParamID dataset_id)
	throws DatasetExhaustedError
	{
		// Rolling wrap-around of the cursor
		int start = super.requestRow(dataset_id);

		// Locate next available row at or after the rolling position,
		// wrapping to the first row if none is left
		int row = _available.nextSetBit(start);
		// No free row exists at or after start, so the search wraps to min_row. For example, with
		// rows 0 to 3 and 2, 3 leased, start 2 yields row 0.
		if (row < 0)
		{
			// No row is free
			if (_available.isEmpty())
				throw new DatasetExhaustedError(dataset_id);

			row = _available.nextSetBit(_min_row);
		}

		assert _min_row <= row && row < _max_row;
		_available.clear(row);
		// The next search resumes past the chosen row. The superclass wraps the cursor when it
		// reaches _max_row.
		_cursor = row+1;
		return row;
	}

	/**
	 * Marks given row as available again.
	 *
	 * @param[in] row returned previously by {@link #requestRow}
	 */
	@Override
	public synchronized void releaseRow(int row)
	{
		// Only rows returned by requestRow should be passed, because any bit set here becomes a
		// free row.
		_available.set(row);
	}

	private final BitSet _available;

	private static final long serialVersionUID = 6937019294994609417L;
}
