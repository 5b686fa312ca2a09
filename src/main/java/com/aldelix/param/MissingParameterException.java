package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Exception that is thrown when a parameter has not been specified in the parameterlist.
 *
 */
public class MissingParameterException extends DatasetExhaustedError
{
    /**
     * Constructor that takes the id of the missing dataset parameter.
     *
     * @param id ParamID of the missing dataset parameter.
     */
    public MissingParameterException( ParamID id )
    {
        super( id );
    }

    public MissingParameterException( ParamID id, Throwable cause )
    {
        super(id);
        // The superclass takes only the id, so the cause is attached afterwards.
        initCause(cause);
    }

    //------------------------------------------------------------------------------------------------------------------

    public String toString()
    {
        // As a DatasetExhaustedError this is also caught by callers handling exhaustion. The
        // localized text names the missing id.
        return TextFactory.getText( "MissingDatasetParameterError", new Object[] { _dataset_param_id } );
    }

    //------------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 3584949749214879704L;
}
