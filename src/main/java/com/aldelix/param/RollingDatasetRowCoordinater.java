/*
 * Hands out rows cyclically, resetting the cursor to _min_row at _max_row; countRemainingRows
 * reports the full range size regardless of requests.
 */
package com.aldelix.param;

class RollingDatasetRowCoordinater extends DatasetRowCoordinater
{
    RollingDatasetRowCoordinater( final int from, final int to )
    {
        super( from, to );

        _min_row = from;
    }

    public synchronized int requestRow(final ParamID id ) throws DatasetExhaustedError
    {
        if( _cursor >= _max_row )
            _cursor = _min_row;

        return super.requestRow(id);
    }

    public synchronized int countRemainingRows()
    {
        return _max_row - _min_row;
    }

    protected final int _min_row;

    private static final long serialVersionUID = 7184786205324616242L;
}
