package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.Utils;

/**
 * VUStateDataSource implementation retrieving data from the variable given name
 * stored in the UserState used by a virtual user.
 * 
 */
public class UserStateSource
	extends BaseVUDataSource
	implements DataSource
{
	public UserStateSource(DataSourceInitializer dsf,String name)
	{
		super(dsf);
		_variable_name = name;
	}
	/**
	 * Returns the value of the variable using
	 * {@link UserState#getEncodedVariable}.
	 * @throws OutOfDataError 
	 */
	@Override
	public byte[] getUrlEncodedValue(UserState user)
		throws OutOfDataError
	{
		// The UserState supplies the encoded form itself.
		return user.getEncodedVariable(_variable_name);
	}
	/**
	 * Returns the value of the variable using
	 * {@link UserState#getVariable}.
	 * @throws OutOfDataError 
	 */
	@Override
	public byte[] getDecodedValue(UserState user)
		throws OutOfDataError
	{
		return user.getVariable(_variable_name);
	}
	@Override
	protected Object getFormatArgument()
	{
		return _variable_name;
	}
	/**
	 * @return The name of the user variable to be read.
	 */
	public String getVariableName() { return _variable_name; }
	@Override
	public String toString()
	{
		return TextFactory.getText("User_Variable") + " " + getFormatArgument();
	}
	@Override
	public boolean equals(Object obj)
	{
		// Equality uses only the variable name; the initializer is ignored, and subclass instances
		// can compare equal too.
		if (!(obj instanceof UserStateSource))
			return false;
		return Utils.equal(_variable_name,((UserStateSource)obj)._variable_name);
	}
	@Override
	public int hashCode()
	{
		// Hash uses only the name, which keeps it consistent with equals.
		return Utils.lookupHash(_variable_name) ^ 0xcb9e5;
	}
	/**
	 * Returns a simple UserStateSource useful only for unit tests.
	 */
	public static UserStateSource testSource(String name)
	{
		// Has no further initializer context.
		return new UserStateSource(DataSourceInitializer.noFurtherContext(),name);
	}

	protected final String _variable_name;

	private static final long serialVersionUID = -1407352813681492860L;
}
