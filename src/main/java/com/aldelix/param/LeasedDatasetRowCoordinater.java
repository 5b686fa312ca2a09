package com.aldelix.param;

import java.util.BitSet;

/**
 * Row coordinater that leases the rows in a DataSet.
 * When a row is requested it is marked as 'in use' and cannot be handed out again
 * until it is released, after which it is marked as available again.
 */
class LeasedDatasetRowCoordinater extends RollingDatasetRowCoordinater
{
    private final BitSet _available;

    LeasedDatasetRowCoordinater( final int from, final int to )
    {
        super( from, to );

        // Every row in [from, to) starts available. A set bit means the row is free.
        _available = new BitSet(to);
        _available.set(from, to);
    }

    public Object clone()
    {
        final LeasedDatasetRowCoordinater copy = new LeasedDatasetRowCoordinater(_min_row, _max_row);
        synchronized( this )
        {
            // The fresh copy has all rows free, and and() narrows it to the rows free here. The
            // lock keeps bits and cursor consistent.
            copy._available.and(_available);
            copy._cursor = _cursor;
        }
        return copy;
    }

    public synchronized int requestRow( ParamID id ) throws DatasetExhaustedError
    {
        // Find the next available row at or after the cursor, wrapping around to the first row.
        int next = super.requestRow(id);
        // Search upward from the row the base class picks. If nothing above is free, wrap to
        // _min_row. Throw only when no row is free at all.
        next = _available.nextSetBit(next);
        if( next < 0 )
        {
            if( _available.isEmpty() )
                throw new DatasetExhaustedError(id);

            next = _available.nextSetBit(_min_row);
        }

        assert _min_row <= next && next < _max_row;

        _available.clear(next); // Mark the row as in use.
        _cursor = next + 1;
        return next;
    }

    public synchronized void releaseRow( final int row )
    {
        _available.set(row);
    }

    public synchronized int countRemainingRows()
    {
        // Counts free rows, not the size of the range.
        return _available.cardinality();
    }

    private static final long serialVersionUID = 6937019294994609417L;
}
