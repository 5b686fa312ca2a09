/*
 * Supplies a playback value from a dataset cell identified by a ParamID, read through the virtual
 * user's parameter provider. The single-argument constructor gives it a new context with a
 * HumanDataSourceAuthor.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;

/**
 * BC data field linked to a cell in a dataset via a parameter id.
 *
 */
public class DatasetParameterSource
	extends BaseVUDataSource
{
	public DatasetParameterSource(ParamID param)
	{
		this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),
			 param);
	}
	public DatasetParameterSource(
		DataSourceInitializer initializer,
		ParamID param)
	{
		super(initializer);
		// The explicit check makes a null ParamID fail at construction instead of at the first
		// lookup.
		if (param == null)
			throw new NullPointerException();
		_param = param;
	}
	protected Object getFormatArgument() 
	{
		return _param;
	}
	public byte [] getUrlEncodedValue(UserState user)
		throws OutOfDataError
	{
		// Overrides the base method: the provider's own encoded form is returned instead of
		// URL-encoding the decoded bytes.
		return user.getParameterProvider().getEncodedValue(_param);
	}
	public byte [] getDecodedValue(UserState user)
		throws OutOfDataError
	{
		return user.getParameterProvider().getByteValue(_param);
	}
	public ParamID getParamID()
	{
		return _param;
	}
	public String toString()
	{
		return TextFactory.getText("Dataset") +" " + getFormatArgument();
	}

	private final ParamID _param;
	private static final long serialVersionUID = 2377113184403948415L;
}
