/*
 * Exposes a UserState to scripts, returning its variables as strings and reading dataset
 * parameters by dataset and name.
 */
package com.dalvinia.javascript.wrappers;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParamID;
import com.dalvinia.net.http.UserState;

public class JswUserState
{
  public JswUserState(UserState state)
  {
    _state = state;
  }
  
  public String getVariable(String name)
  {
    try {
      String value = new String(_state.getVariable(name));
      return value;
    } catch (MissingVariableError x) {
      return null;
    }
  }

  public String getDatasetParameter(String dataset, String name)
    throws DatasetExhaustedError
  {
    ParamID id = new ParamID(dataset, name);
    return _state.getParameterProvider().getValue(id);
  }
  
  private UserState _state;
}
