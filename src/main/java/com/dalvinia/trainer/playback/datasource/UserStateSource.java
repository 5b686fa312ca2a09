/*
 * Data source that reads a named user variable. The decoded value comes from the contextual user
 * state, the encoded one from the backing user state, and sources are identified by variable name
 * alone.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.util.Utils;

public class UserStateSource<Implementation extends IDataSourceAssembler> extends BaseVUDataSource<Implementation> implements DataSource<Implementation>
{
	protected final String _variable_name;

	private static final long serialVersionUID = -1407352813681492860L;

	public UserStateSource(DataSourceInitializer init, String name)
	{
		super(init);
		_variable_name = name;
	}
	
	@Override
	@Deprecated
	public byte[] getUrlEncodedValue(ContextualUserStateFacade state) throws OutOfDataError
	{
		// Reads the backing state's own encoded form of the variable instead of URL-encoding the
		// decoded value.
		return state.dubiousGetBackingUserState().getEncodedVariable(_variable_name);
	}
	
	@Override
	@Deprecated
	public byte[] getDecodedValue(ContextualUserStateFacade state) throws OutOfDataError
	{
		return state.getUserVariable(_variable_name).getValue();
	}
	
	@Override
	protected Object getFormatArgument()
	{
		return _variable_name;
	}
	
	public String	getVariableName()
	{
		return _variable_name;
	}
	
	@Override
  public String toString()
	{
		return new StringBuilder(String.valueOf(TextFactory.getText("User_Variable"))).append(" ").append(getFormatArgument()).toString();
	}
	
	@Override
  public boolean equals(Object that)
	{
    if (!(that instanceof UserStateSource))
		{
    	return false;
		}
    
    // Equality depends only on the variable name, and Utils.equal handles a null name.
    return Utils.equal(_variable_name, ((UserStateSource)that)._variable_name);
  }
	
	@Override
  public int hashCode()
	{
	  // The hash also depends only on the name, which keeps it consistent with equals.
	  return Utils.lookupHash(_variable_name) ^ 0xCB9E5;
  }
	
	public void	write(Implementation assembler) throws OutOfDataError
	{
		// Reads the variable from the assembler's contextual user state, the same value
		// getDecodedValue returns.
		assembler.getAssembler().write(assembler.getAssembler().getContextualUserState().getUserVariable(_variable_name).getValue());
	}
	
	/**
	 * THIS FUNCTION IS NOT TO BE USED BY GENERAL PURPOSE CODE.	
	 */
	public static UserStateSource testSource(String name)
	{
		// Builds a source with no further context.
		return new UserStateSource(DataSourceInitializer.noFurtherContext(), name);
	}
}
