/*
 * Supplies the value of the dataset parameter named by a ParamID from the user's parameter
 * provider.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;

public class DatasetParameterSource
extends BaseVUDataSource
{
	public DatasetParameterSource(ParamID pid)
	{
		// Uses a new context authored by a human.
		this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), pid);
	}
	
	public DatasetParameterSource(DataSourceInitializer init, ParamID pid)
	{
		super(init);
		// A null ParamID is rejected at once, since every lookup and description uses it.
		if (pid == null)
			throw new NullPointerException();
		_param = pid;
	}

	@Override
	protected Object getFormatArgument()
	{
		return _param;
	}
	
	/**
	 * An overload taking a raw UserState; it asks the provider for the encoded value instead of
	 * encoding the decoded bytes.
	 */
	public byte[] getUrlEncodedValue(UserState state)
	throws OutOfDataError
	{
		return state.getParameterProvider().getEncodedValue(_param);
	}

	@Override
	public byte[] getDecodedValue(ContextualUserStateFacade state)
	throws OutOfDataError
	{
		// Reads through the backing UserState behind the facade; the deprecation warning is
		// suppressed for this call only.
		@SuppressWarnings("deprecation")
		byte[] value = state.dubiousGetBackingUserState().getParameterProvider().getByteValue(_param);
		return value;
	}
	
	public ParamID getParamID()
	{
		return _param;
	}
	
	   public String toString()
	    {
		    // Replaces the base description lookup with the "Dataset" text followed by the
		    // ParamID.
		    return TextFactory.getText("Dataset") + " " + this.getFormatArgument();
	    }

	private final ParamID _param;
	private static final long serialVersionUID = 2377113184403948415L;
}
