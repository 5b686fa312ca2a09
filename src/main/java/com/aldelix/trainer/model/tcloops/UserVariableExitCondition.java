package com.aldelix.trainer.model.tcloops;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A loop exit condition that will check a user variable to ascertain if the loop
 * should be repeated.
 */
public final class UserVariableExitCondition implements LoopExitCondition, Serializable
{
	public UserVariableExitCondition(String varname)
	{
		// The variable name is kept only inside _source, so equals and hashCode cover it through
		// _source.
		_source = new UserStateSource<Http>(DataSourceInitializer.createUserInitiatedContext(),
				varname);
	}

	
	/**
	 * Enter loop as long as the user variable is set to "true", ignoring case.
	 */
	public boolean shouldEnterLoop(UserState state, int repeats_completed)
			throws OutOfDataError
	{
		// Only the bytes of "true" in any letter case continue the loop. For example "TRUE"
		// continues, while "yes" or "1" exits.
		byte[] value = state.getVariable(getUserVariableName());
		return ByteArrayUtils.equalsIgnoreCase(value, TRUE_BTS);
	}

	
	public String getUserVariableName()
	{
		return _source.getVariableName();
	}

	
	public Set<DataSource<Http>> getDependencies()
	{
		// The single dependency is the user variable source that shouldEnterLoop reads.
		return Collections.singleton((DataSource<Http>) _source);
	}


	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (!(obj instanceof UserVariableExitCondition))
		{
			return false;
		}
		else
		{
			return _source.equals(((UserVariableExitCondition) obj)._source);
		}
	}
	
	public int hashCode()
	{
		return getClass().hashCode() ^ _source.hashCode();
	}
	
	
	private final UserStateSource<Http> _source;
	
	/**
	 * Default name of the user variable that controls the loop.
	 */
	public static final String DEFAULT_VARIABLE_NAME = "$keepLooping";
	
	/**
	 * getBytes uses the platform default charset, which gives the same bytes for these ASCII
	 * letters in the usual charsets.
	 */
	private static final byte[] TRUE_BTS = "true".getBytes();
	
	private static final long serialVersionUID = 1L;
}
