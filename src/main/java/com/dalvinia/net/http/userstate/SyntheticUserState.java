/*
 * Keeps user variables as raw byte arrays in an in-memory HashMap with no backing store. Each read
 * wraps the stored bytes in a new element through UserVariables.create.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.aldelix.param.OutOfDataError;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds a user state that is in-memory with no backing storage.
 */
public class SyntheticUserState implements IContextualUserState, Serializable {
  @Override
  public IUserStateElement getUserVariable(String name) throws OutOfDataError {
    byte[] result = _data.get(name);
    if (result != null) {
      return UserVariables.create(result);
    }
    // A name that was never set throws MissingVariableError instead of returning null.
    throw new MissingVariableError(name);
  }

  @Override
  public void setUserVariable(String name, IUserStateElement element) {
    // Storing under an existing name replaces the earlier bytes.
    _data.put(name, element.getValue());
  }

  private final HashMap<Object, byte[]> _data = new HashMap<Object, byte[]>();

  private static final long serialVersionUID = -3927493565765508919L;
}
