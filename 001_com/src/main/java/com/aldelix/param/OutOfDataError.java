/*
 * Checked exception signalling that no data is left for a dataset parameter or a user variable. It
 * can carry a message, a TestcaseFailure cause, or neither.
 */
package com.aldelix.param;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

public class OutOfDataError extends Exception
{

    ParamID _param_id;

    String _var_name;

    public OutOfDataError( String message )
    {
        super( message );
    }

    public OutOfDataError()
    {
        super();
    }

    public OutOfDataError( TestcaseFailure failure )
    {
        super(failure);
    }


    /**
     * An explicit message takes precedence; otherwise the text names _param_id if it is set, or
     * falls back to _var_name.
     */
    public String toString()
    {
        final String description;

        if( getMessage() != null )
            description = super.toString();
        else if( _param_id != null )
            description = "Out of data for dataset parameter " + _param_id;
        else
            description = "Out of data for user variable: " + _var_name;

        return description;
    }

    static final long serialVersionUID = 2250913916902890633L;
}
