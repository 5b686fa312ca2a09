package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Exception that is thrown when a variable that has not been set is used.
 */
public class MissingVariableError extends OutOfDataError
{
    String _variable_name;

    public MissingVariableError( String variable_name )
    {
        // The same localized text is passed up, so getMessage() and toString() agree. The helper
        // is static because it runs before the field is set.
        super( getDescription(variable_name) );
        _variable_name = variable_name;
    }

    public String toString()
    {
        return getDescription( _variable_name );
    }

    private static String getDescription( String variable_name )
    {
        return TextFactory.getText( "MissingVariableError", new Object[] { variable_name } );
    }

    private static final long serialVersionUID = -6283188902335233121L;
}
