package com.aldelix.param;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provider for parameter values in a loadtest.
 *
 */
public class ParameterProvider
{
    /**
     * Create provider with no data sets.
     */
    public static ParameterProvider newEmptyParameterProvider()
    {
        return new ParameterProvider( new ParameterSetProvider() );
    }

    //------------------------------------------------------------------------------------------------------------------

    public ParameterProvider( final ParameterSetProvider provider )
    {
        _provider = provider;

        // createRowAccess builds fresh rows on each call, so this provider's reservations are its
        // own while the coordinaters stay shared.
        _rows_by_lifespan = provider.createRowAccess();

        int datasets = 0;
        for( ParameterRow[] lifespan : _rows_by_lifespan )
            datasets += lifespan.length;

        // With no lifespan rows, the unmodifiable single-use map is used directly.
        if( datasets == 0 )
            _parameter_rows = provider._single_use_parameters; // Unmodifiable map so no need to copy it.
        else
        {
            _parameter_rows = new HashMap<String,ParameterRow>(datasets + provider._single_use_parameters.size());
            // Single-use entries go in first, so a lifespan row with the same dataset name
            // replaces them.
            _parameter_rows.putAll(provider._single_use_parameters);
            for( ParameterRow[] lifespan : _rows_by_lifespan )
                for( ParameterRow row : lifespan )
                    _parameter_rows.put( row._provider._name, row );
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public String getValue( ParamID param_id ) throws DatasetExhaustedError
    {
        // Decoded with the platform default charset.
        return new String( getByteValue(param_id) );
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Get parameter value.
     * May get a DataSet parameter value, an authorization header from a dataset field or a user parameter.
     * If user parameter, then this call may not reserve or advance a location in the dataset.
     *
     * @param param_id Identifier for parameter value.
     * @return Buffer with parameter value.
     * @throws DatasetExhaustedError if dataset row cannot be allocated or variable cannot be found.
     */
    public byte[] getByteValue( ParamID param_id ) throws DatasetExhaustedError
    {
        // Throws MissingParameterException, a DatasetExhaustedError, when no dataset by that name
        // is known.
        return getRow(param_id).getValue(param_id,_listeners);
    }

    //------------------------------------------------------------------------------------------------------------------

    public byte[] getEncodedValue( ParamID param_id, URLEncoder encoder ) throws DatasetExhaustedError
    {
        // The encoding transformation is cached on the ParamID per encoder.
        return getRow(param_id).getValue( param_id, param_id.getUrlEncodedTransformation(encoder), _listeners );
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Gets the value of a parameter URL encoded with the form URL encoder.
     *
     * @param param_id The name of the parameter to retrieve.
     * @return a byte array with the encoded parameter value.
     * @deprecated Don't use this.
     */
    @Deprecated
    public byte[] getEncodedValue( ParamID param_id ) throws DatasetExhaustedError
    {
        return getEncodedValue( param_id, URLEncoder.FORM_URL_ENCODER );
    }


    //------------------------------------------------------------------------------------------------------------------
    @Deprecated
    public byte[] getAuthorizationValue( ParamID param_id ) throws DatasetExhaustedError
    {
        return getRow(param_id).getValue(param_id, param_id.getAuthorizationTransformer(), _listeners );
    }

    private ParameterRow getRow( ParamID paramid ) throws MissingParameterException
    {
        // Looked up by dataset name only. The field is resolved by the row.
        ParameterRow row = _parameter_rows.get( paramid._dataset );

        if( row == null )
            throw new MissingParameterException(paramid);

        return row;
    }

    public int countAvailableRows(String dataset) throws MissingParameterException
    {
        final ParameterRow row = _parameter_rows.get(dataset);
        // The empty field name is used only to build the exception.
        if( row == null )
            throw new MissingParameterException(new ParamID(dataset,""));

        return row._coordinater.countRemainingRows();
    }

    /**
     * Releases the dataset row held for a particular dataset.
     *
     * @param dataset The name of the dataset to release rows from.
     * @return true if a row was released, else false.
     * @throws IllegalArgumentException if the dataset is not specified in the parameter set.
     */
    public boolean advance( String dataset )
    {
        ParameterRow row = _parameter_rows.get( dataset );

        // Unknown names throw IllegalArgumentException here, not MissingParameterException.
        if( row == null )
            throw new IllegalArgumentException(dataset);

        // Single-use rows hold no reservation, so they always report false.
        return row instanceof ReusableParameterRow && advance((ReusableParameterRow)row);
    }

    private boolean advance( final ReusableParameterRow row )
    {
        boolean result = row.release();

        // Listeners hear only of rows that were actually held. A failing listener is logged and
        // the rest are still called.
        if( result )
        {
            for( ParameterProviderListener ppl: _listeners )
            {
                try
                {
                    ppl.rowReleased( row._provider._name );
                }
                catch( RuntimeException re )
                {
                    Debug.log.out( "ParameterProvider.advance - error dispatching listener ", re);
                }
            }
        }

        return result;
    }

    /**
     * Notify that lifespan has expired in order to return rows to available pool.
     *
     * @param lifespan Lifespan to advance, from -1 (user) to 2 (URL).
     */
    private void removeParameters( final int lifespan )
    {
        // lifespan - -1 maps -1..2 to array index 0..3, so URL (2) is index 3. Single-use datasets
        // (lifespan 3) are not in this table.
        for( ReusableParameterRow row : _rows_by_lifespan[lifespan - -1] )
            advance( row );
    }

    /**
     * Indicate that a URL in a plan has been used and may be removed.
     */
    public void finishURL()
    {
        removeParameters( 2 );
    }

    /**
     * Indicate that a web page in a plan has been used and may be removed.
     */
    public void finishWebPage()
    {
        removeParameters( 1 );
    }

    /**
     * Indicate that a test case in a plan has been used and may be removed.
     */
    public void finishTestCase()
    {
        removeParameters( 0 );
    }

    /**
     * Indicate that a user in a plan has finished and all parameters may be removed.
     */
    public void finishUser()
    {
        // Each finish call releases only rows of its own lifespan. finishUser does not also
        // release test case, page or URL rows.
        removeParameters( -1 );
    }

    public Set< String > getDatasetNames()
    {
        // Read-only live view of the dataset names.
        return Collections.unmodifiableSet(_parameter_rows.keySet());
    }


    public Set< String > getDatasetFieldNames( String dataset_name )
    {
        Set< String > names = null;
        final ParameterRow row = _parameter_rows.get( dataset_name );
        if( row != null )
            names = row._provider.getDatasetFields();
        // Returns null for an unknown dataset.
        return names;
    }

    public byte[] peekValue( ParamID id ) throws MissingParameterException
    {
        // Reads without reserving a row. Returns null when no row is held.
        return getRow(id).peekValue(id);
    }

    //------------------------------------------------------------------------------------------------------------------

    public ParameterSetProvider getParameterSetProvider()
    {
        return _provider;
    }

    //------------------------------------------------------------------------------------------------------------------

    public void addListener( final ParameterProviderListener listener )
    {
        if( listener == null )
            throw new NullPointerException("listener");
        // The array is replaced rather than changed, so an array already passed to a getValue call
        // keeps its contents.
        _listeners = (ParameterProviderListener[]) ArrayUtils.addTo(_listeners, listener);
    }

    /**
     * Remove listener from list of events.
     * @param listener Listener to remove from events.
     */
    public void removeListener( final ParameterProviderListener listener )
    {
        _listeners = (ParameterProviderListener[]) ArrayUtils.removeFrom(_listeners, listener);
    }

    //------------------------------------------------------------------------------------------------------------------

    private ParameterProviderListener[] _listeners = NO_LISTENERS;

    //------------------------------------------------------------------------------------------------------------------

    static final ParameterProviderListener[] NO_LISTENERS = new ParameterProviderListener[0];

    //------------------------------------------------------------------------------------------------------------------

    private final Map<String,ParameterRow>  _parameter_rows;
    private final ReusableParameterRow[][]  _rows_by_lifespan;
    private final ParameterSetProvider      _provider;
}
