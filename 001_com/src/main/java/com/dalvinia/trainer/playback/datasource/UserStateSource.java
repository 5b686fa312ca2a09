/*
 * Supplies the value of a named user variable from the contextual user state. Equality and hashing
 * depend only on the variable name, so two sources naming the same variable are interchangeable as
 * keys.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.util.Utils;

public class UserStateSource<Implementation extends IDataSourceAssembler>
extends BaseVUDataSource<Implementation>
implements DataSource<Implementation>
{
	public UserStateSource(DataSourceInitializer init, String name)
	{
		super(init);
		this._variable_name = name;
	}
	
	
	@Override @Deprecated
	public byte[] getUrlEncodedValue(ContextualUserStateFacade contextual_state)
	throws OutOfDataError
	{
		// Takes the already-encoded variable from the backing UserState rather than encoding the
		// decoded bytes.
		return contextual_state.dubiousGetBackingUserState().getEncodedVariable(_variable_name);
	}

	@Override @Deprecated
	public byte[] getDecodedValue(ContextualUserStateFacade contextual_state)
	throws OutOfDataError
	{
		return contextual_state.getUserVariable(_variable_name).getValue();
	}
	
	protected Object getFormatArgument()
	{
		return _variable_name;
	}
	
	public String getVariableName()
	{
		return _variable_name;
	}
	
	   public String toString()
	    {
		   return TextFactory.getText("User_Variable") + " " + this.getFormatArgument();
	    }
	   
	   public boolean equals(Object that)
	   {
		   // Compares only the variable name, ignoring context; because of instanceof, a subclass
		   // instance with the same name is also equal.
		   if (!(that instanceof UserStateSource))
			   return false;
		   return Utils.equal(_variable_name, ((UserStateSource<?>)that)._variable_name);
	   }
	   
	   public int hashCode()
	   {
		   // Derived only from the name, so equal names always give equal hashes, as equals
		   // requires.
		   return Utils.lookupHash(_variable_name) ^ 0xcb9e5;
	   }

	/**
	 * Writes only the variable's value bytes.
	 */
	public void write(Implementation assembler) throws OutOfDataError
	{
		// Reads the variable straight from the assembler's state instead of going through
		// getDecodedValue.
		assembler.getAssembler().write(assembler.getAssembler().getContextualUserState().getUserVariable(_variable_name).getValue());
	}
	
	protected final String _variable_name;
	private static final long serialVersionUID = -1407352813681492860L;
	
	public static UserStateSource testSource(String name)
	{
		// Builds a source with no further context.
		return new UserStateSource(DataSourceInitializer.noFurtherContext(), name);
	}
}
