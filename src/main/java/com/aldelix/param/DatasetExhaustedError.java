/*
 * Error carrying the ParamID whose dataset ran out of rows; its string form is localized text
 * looked up by key with that id as the only argument.
 */
package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Thrown when no further row can be allocated from a dataset.
 */
public class DatasetExhaustedError extends OutOfDataError
{
    public DatasetExhaustedError(final ParamID param_id)
    {
        _dataset_param_id = param_id;
    }

    public ParamID getParamId()
    {
        return _dataset_param_id;
    }

    @Override
    public String toString()
    {
        return TextFactory.getText("DatasetExhaustedError", new Object[] { _dataset_param_id });
    }

    protected final ParamID _dataset_param_id;
    private static final long serialVersionUID = -2231288958109365939L;
}
