package com.aldelix.param;

/**
 * Rolling Dataset Row Coordinater
 */
class RollingDatasetRowCoordinater extends DatasetRowCoordinater
{
	RollingDatasetRowCoordinater(int min_row, int max_row)
	{
		super(min_row, max_row);
		_min_row = min_row;
	}

	/**
	 * Provides rows in sequential order, starting over at min_row after
	 * reaching max_row.
	 */
	public synchronized int requestRow(ParamID dataset_id)
	throws DatasetExhaustedError
	{
		// Wrapping keeps the superclass from throwing when min_row < max_row. For example, (2, 4)
		// yields 2, 3, 2, 3 and so on. An empty range still throws.
		if (_cursor >= _max_row)
			_cursor = _min_row;

		return super.requestRow(dataset_id);
	}

	protected final int _min_row;
	private static final long serialVersionUID = 7184786205324616242L;
}
