package com.aldelix.param;

import java.io.Serializable;

/**
 * Dataset Row Coordinater
 */
class DatasetRowCoordinater implements Cloneable, Serializable
{
	/**
	 * @param[in] min_row inclusive start value
	 * @param[in] max_row exclusive end value
	 */
	DatasetRowCoordinater(int min_row, int max_row)
	{
		// min_row == max_row is allowed: the range is empty and the first requestRow throws.
		if (min_row < 0)
			throw new IllegalArgumentException(min_row + " < 0");

		if (min_row > max_row)
			throw new IllegalArgumentException(min_row + " > " + max_row);

		_cursor = min_row;
		_max_row = max_row;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not possible due to interface
			throw new RuntimeException(e);
		}
	}

	/**
	 * Provides the next row in the Dataset for use.
	 *
	 * @param[in] dataset_id
	 * If no more rows are available, this ID will be thrown within the @c
	 * DatasetExhaustedError
	 *
	 * @throws DatasetExhaustedError
	 * No more rows are available
	 *
	 */
	public synchronized int requestRow(ParamID dataset_id)
	throws DatasetExhaustedError
	{
		// Each row is handed out once. For example, (2, 5) yields 2, 3, 4 and then throws on every
		// call.
		if (_cursor >= _max_row)
			throw new DatasetExhaustedError(dataset_id);

		return _cursor++;
	}

	/**
	 * Rows here are never reused, so there is nothing to release. Subclasses override this.
	 */
	public void releaseRow(int row)
	{
		// intentional no-op
	}

	public static DatasetRowCoordinater createProvider(DataSet dataset, int min_row, int max_row)
	{
		// Non-reusable Datasets get single-pass rows. Sharable Datasets or lifespan 3 get rolling
		// rows. All others get leased rows.
		if (!dataset.isReusable())
			return new DatasetRowCoordinater(min_row, max_row);

		// lifespan 3 rows are never leased
		if (dataset.isSharable() || dataset.getLifespan() == 3)
			return new RollingDatasetRowCoordinater(min_row, max_row);

		return new LeasedDatasetRowCoordinater(min_row, max_row);
	}


	protected int _cursor;			// HOLDS: _cursor == next row[0,1,2,...]
	protected final int _max_row;	// exclusive upper bound of rows

	private static final long serialVersionUID = 2723966022137859983L;
}
