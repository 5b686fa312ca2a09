package com.aldelix.param;

import com.aldelix.util.TextFactory;

/**
 * Dataset Exhausted Error.
 *
 * @see OutOfDataError
 */
public class DatasetExhaustedError
extends OutOfDataError
{
	/**
	 * It names the Dataset and field that ran out. OutOfDataError's own _param_id stays unset.
	 */
	protected final ParamID _dataset_param_id;

	/**
	 * @param dataset_param_id
	 * Identifies the referenced Dataset and Field name that the Dataset has
	 * no other data for.
	 */
	public DatasetExhaustedError(ParamID dataset_param_id)
	{
		_dataset_param_id = dataset_param_id;
	}

	public ParamID getParamId()
	{
		return _dataset_param_id;
	}

	/**
	 * The text comes from the "DatasetExhaustedError" key with the id as its argument.
	 */
	public String toString()
	{
		return TextFactory.getText("DatasetExhaustedError", _dataset_param_id);
	}

	private static final long serialVersionUID = -2231288958109365939L;
}
