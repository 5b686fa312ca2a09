package com.aldelix.param;

/**
 * Out Of Data Error
 *
 * Used to indicate that a Dataset/Cookie/Variable has insufficient data. See
 * extending classes.
 */
public class OutOfDataError
extends Exception
{
	ParamID _param_id;
	String _var_name;

	static final long serialVersionUID = 2250913916902890633L;

	public OutOfDataError (String arg)
	{
		super (arg);
	}

	public OutOfDataError ()
	{
	}

	/**
	 * An explicit message wins, then the param id. Otherwise the variable name is printed, which
	 * may be null.
	 */
	public String toString ()
	{
		if (getMessage () != null)
			return super.toString ();
		else
		if (_param_id != null)
			return "Out of data for dataset parameter " + _param_id;
		else
			return "Out of data for user variable: " + _var_name;
	}
}
