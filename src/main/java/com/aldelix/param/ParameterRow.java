/*
 * Pairs a coordinater, which chooses the row index, with a row provider, which reads the value at
 * that index. In this class, every getValue call asks the coordinater for a row. Subclasses change
 * this by overriding getRow, and both getValue overloads go through it.
 */
package com.aldelix.param;

import java.io.Serializable;

/**
 * Reservation of a row of data from a DatasetRowProvider.
 *
 */
class ParameterRow implements Serializable
{
    ParameterRow( final DatasetRowCoordinater coordinater, final DatasetRowProvider provider )
    {
        // Both collaborators are mandatory, so a misconfigured row fails at construction time.
        if( coordinater == null )
            throw new NullPointerException("coordinater");

        _coordinater = coordinater;

        if( provider == null )
            throw new NullPointerException("provider");

        _provider = provider;
    }

    //------------------------------------------------------------------------------------------------------------------

    public byte[] getValue( final ParamID id, final ParameterProviderListener[] listeners ) throws DatasetExhaustedError
    {
        return _provider.getValue( id, getRow(id), listeners );
    }

    //------------------------------------------------------------------------------------------------------------------

    public byte[] getValue( final ParamID id, final ValueTransformation transformation, final ParameterProviderListener[] listeners ) throws DatasetExhaustedError
    {
        return _provider.getValue(id, transformation, getRow(id), listeners);
    }

    //------------------------------------------------------------------------------------------------------------------

    protected int getRow( final ParamID id ) throws DatasetExhaustedError
    {
        // Can throw DatasetExhaustedError when the coordinater has no row left to give.
        return _coordinater.requestRow(id);
    }

    //------------------------------------------------------------------------------------------------------------------

    public byte[] peekValue( final ParamID id ) throws MissingParameterException
    {
        // A plain row holds no reservation, so there is nothing to peek at.
        return null;
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Coordinater that hands out the rows of the dataset.
     */
    protected final DatasetRowCoordinater  _coordinater;

    protected final DatasetRowProvider     _provider;

    //------------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = -3989207554677697520L;
}
