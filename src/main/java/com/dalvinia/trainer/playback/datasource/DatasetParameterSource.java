/*
 * Data source whose value is a dataset parameter, identified by a ParamID and read from the
 * parameter provider of the backing user state.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;

public class DatasetParameterSource extends BaseVUDataSource
{
	private final ParamID						_param;
	
	private static final long serialVersionUID = 2377113184403948415L;
	
	public DatasetParameterSource(ParamID pid)
	{
		// Gives the source a new context with a human author.
		this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), pid);
	}
	
	public DatasetParameterSource(DataSourceInitializer init, ParamID pid)
	{
		super(init);
		// Rejecting a null id here means every later read has a parameter to look up.
		if (pid == null)
		{
			throw new NullPointerException();
		}
		_param = pid;
	}

	@Override
	protected Object getFormatArgument()
	{
		return _param;
	}
	
	/**
	 * This is an overload taking UserState, not an override, so it takes the encoded form straight
	 * from the provider instead of URL-encoding the decoded bytes.
	 */
	public byte[] getUrlEncodedValue(UserState state) throws OutOfDataError
	{
		return state.getParameterProvider().getEncodedValue(_param);
	}
	
	@Override
	public byte[]	getDecodedValue(ContextualUserStateFacade state) throws OutOfDataError
	{
		return state.dubiousGetBackingUserState().getParameterProvider().getByteValue(_param);
	}
	
	public ParamID getParamID()
	{
		return _param;
	}
	
	@Override
  public String toString()
	{
		// Uses the "Dataset" text plus the parameter instead of the inherited ".description"
		// lookup.
		return new StringBuilder(String.valueOf(TextFactory.getText("Dataset"))).append(" ").append(getFormatArgument()).toString();
	}
}
