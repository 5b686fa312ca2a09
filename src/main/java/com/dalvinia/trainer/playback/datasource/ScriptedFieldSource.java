/*
 * Data source whose value comes from running a DatasourceScript against the backing user state.
 * Two sources are equal when their script names and texts match.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

public class ScriptedFieldSource<Implementation extends IDataSourceAssembler> extends BaseVUDataSource<Implementation> implements DataSource<Implementation>
{
	private final DatasourceScript			_script;
	
	private static final long serialVersionUID = 7291038456823195741L;

	public ScriptedFieldSource(DataSourceInitializer init, DatasourceScript script)
	{
		super(init);
	  _script = script;
  }
	
	@Override
	@Deprecated
	public byte[] getUrlEncodedValue(ContextualUserStateFacade state) throws OutOfDataError
	{
		// Returns the script output URL-encoded, as the base class encodes the decoded value.
		return super.getUrlEncodedValue(state);
	}
	
	@Override
	@Deprecated
	public byte[]	getDecodedValue(ContextualUserStateFacade state) throws OutOfDataError
	{
	  Object value = _script.getValue(state.dubiousGetBackingUserState());
	  // A null result becomes an empty array; otherwise the result's toString is encoded in the
	  // platform default charset, so an Integer 42 gives the bytes of "42".
	  return value != null ? value.toString().getBytes() : new byte[0];
  }
	
	@Override
	protected Object getFormatArgument()
	{
		return _script.getName();
	}
	
	public void	write(Implementation assembler) throws OutOfDataError
	{
		// The script is run again on every write.
		byte[] value = getDecodedValue(assembler.getAssembler().getContextualUserState());
		assembler.getAssembler().write(value);
	}
	
	@Override
  public String toString()
	{
	  return new StringBuilder("Script: ").append(_script.getName()).toString();
	}
	
	@Override
  public boolean equals(Object that)
	{
	  if (!(that instanceof ScriptedFieldSource))
		{
	    return false;
		}
	  ScriptedFieldSource other = (ScriptedFieldSource)that;
	  // Compares only the script's name and text, not the initializer context; hashCode combines
	  // the same two values, so it stays consistent with equals.
	  if (_script.getName().equals(other._script.getName()) && _script.getScriptText().equals(other._script.getScriptText()))
		{
	    return true;
		}
		else
		{
    	return false;
		}
  }
	
	@Override
  public int hashCode()
	{
	  return _script.getName().hashCode() ^ _script.getScriptText().hashCode();
  }
	
	public DatasourceScript getScript()
	{
		return _script;
	}

	/**
	 * THIS FUNCTION IS NOT TO BE USED BY GENERAL PURPOSE CODE.	
	 */
	public static ScriptedFieldSource testSource(DatasourceScript script)
	{
		// Builds a source with no further context.
		return new ScriptedFieldSource(DataSourceInitializer.noFurtherContext(), script);
	}
}
