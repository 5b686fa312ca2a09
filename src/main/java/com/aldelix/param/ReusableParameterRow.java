/*
 * Holds on to one reserved row index across calls until release returns it. The index -1 means
 * nothing is held.
 */
package com.aldelix.param;

/**
 * ParameterRow that can release the reservation on a row.
 * @see DatasetRowCoordinater#releaseRow(int)
 */
class ReusableParameterRow extends ParameterRow
{
    ReusableParameterRow(final DatasetRowCoordinater coordinater, final DatasetRowProvider provider )
    {
        super( coordinater, provider );
    }

    //------------------------------------------------------------------------------------------------------------------

    protected int getRow(final ParamID id) throws DatasetExhaustedError
    {
        // The first request reserves a row; later calls reuse it until release.
        if( _row < 0 ) // Coordinater rows are reusable so can only cache row once - once it has been released it will mean nothing.
            _row = super.getRow(id);
        return _row;
    }

    //------------------------------------------------------------------------------------------------------------------

    public boolean release()
    {
        // release returns the held row to the coordinater and resets the index, so the next
        // getValue reserves a new row. It reports false if nothing was held.
        if( _row >= 0 )
        {
            _coordinater.releaseRow( _row );
            _row = -1;
            return true;
        }
        else
            return false;
    }

    //------------------------------------------------------------------------------------------------------------------

    public byte[] peekValue( ParamID id ) throws MissingParameterException
    {
        // Reads the held row with no listeners, so peeking sends no notifications; without a held
        // row it returns null through the base class.
        if( _row >= 0 )
            return _provider.getValue(id, _row, ParameterProvider.NO_LISTENERS);
        else
            return super.peekValue(id);
    }

    //------------------------------------------------------------------------------------------------------------------

    private int _row = - 1;

    //------------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 5215975924777654861L;
}
