package com.aldelix.param;

import java.io.Serializable;

/**
* The interface used to coordinate dataset row allocation for a specific
* lease lifespan.
*/
class DatasetRowCoordinater
implements Cloneable, Serializable
{
    /**
    * Create a new instance.
    * @param from Row cursor start.
    * @param to End of the row range that the cursor will be moved through.
    * @throws IllegalArgumentException if the start row is &lt; 0, or the end
    * row is less than the start row.
    */
    DatasetRowCoordinater(final int from, final int to)
    {
        // from == to is allowed and gives a coordinator with no rows to hand out.
        if (from < 0) throw new IllegalArgumentException(from + " < 0");
        if (from > to) throw new IllegalArgumentException(from + " > " + to);

        _cursor = from;
        _max_row = to;
    }

    @Override
    public Object clone()
    {
        try
        {
            // This is a shallow copy, so the clone continues from the current cursor independently
            // of the original.
            return super.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new RuntimeException(cnse);
        }
    }

    /** Allocate the next row from the dataset.
     * @param requester The id that is making the request (definition dataset, field).
     * @return The row that the client should use.
     * @throws DatasetExhaustedError if no rows remain to be allocated.
     */
    public synchronized int requestRow(ParamID requester)
    throws DatasetExhaustedError
    {
        // The range is half-open: from 2 to 5 hands out rows 2, 3 and 4, then throws.
        if (_cursor >= _max_row)
        {
            throw new DatasetExhaustedError(requester);
        }

        // Synchronized so concurrent callers never receive the same row.
        return _cursor++;
    }

    /**
    * Return the number of rows left to allocate.
    */
    public synchronized int countRemainingRows()
    {
        // This is never negative, because the constructor requires from <= to and the cursor stops
        // at _max_row.
        return _max_row - _cursor;
    }

    /**
    * Dummy release handler - released rows are ignored.
    */
    public void releaseRow(int row) {}

    /**
    * Return a DatasetRowCoordinater instance appropriate for <code>ds</code>.
    */
    public static DatasetRowCoordinater createProvider(DataSet ds, int from, int to)
    {
        // Non-reusable datasets get this plain one-pass coordinator. Sharable datasets, or those
        // with a lifespan value of 3, roll. All others are leased.
        if (!ds.isReusable())
        {
            return new DatasetRowCoordinater(from, to);
        }
        if (ds.isSharable() || ds.getLifespan() == 3)
        {
            return new RollingDatasetRowCoordinater(from, to);
        }
        return new LeasedDatasetRowCoordinater(from, to);
    }

    protected int _cursor;
    protected final int _max_row;
    private static final long serialVersionUID = 2723966022137859983L;
}
