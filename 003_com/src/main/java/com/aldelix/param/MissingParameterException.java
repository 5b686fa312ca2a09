/*
 * Reports a missing dataset parameter as a DatasetExhaustedError subtype, so handlers of
 * exhaustion also catch it, while giving it its own message text.
 */
package com.aldelix.param;

import com.aldelix.util.TextFactory;

public class MissingParameterException
extends DatasetExhaustedError
{
	public MissingParameterException(ParamID param_id)
	{
		super(param_id);
	}

	public MissingParameterException(ParamID id, Throwable cause)
	{
		super(id);
		// The parent constructor takes no cause, so the cause is attached afterwards.
		initCause(cause);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return TextFactory.getText("MissingDatasetParameterError", _dataset_param_id);
	}

	private static final long serialVersionUID = 3584949749214879704L;
}
