package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;

/**
 * A contextual user state that chains pre-existing user state objects for
 * reading. Write access is performed on the <i>provided</i> write-access state
 * supplied on construction.
 */
public class LayeredUserState implements IContextualUserState {
  /**
   * @param read User state objects to read from; in case of multiple reads,
   * the first one to yield a match is used.
   * @param write User state to write to.
   */
  public LayeredUserState(IContextualUserState[] read, IContextualUserState write) {
    _read = read;
    _write = write;
  }

  @Override
  public IUserStateElement getUserVariable(String name) throws OutOfDataError {
    OutOfDataError failed_result = null;
    // Layers are searched in array order and the first non-null element wins. A layer that returns
    // null or throws OutOfDataError is skipped, and only the last such error is rethrown.
    for (int i = 0; i < _read.length; i++) {
      try {
        IUserStateElement element = _read[i].getUserVariable(name);
        if (element != null) {
          return element;
        }
      } catch (OutOfDataError e) {
        failed_result = e;
      }
    }
    if (failed_result != null) {
      throw failed_result;
    }
    // Reached when every layer returned null, or when _read is empty.
    throw new OutOfDataError("Unreachable case: Out of data, but no error information provided.");
  }

  @Override
  public void setUserVariable(String name, IUserStateElement element) {
    // Writes go only to _write; the read layers see the value only if _write is also one of them.
    _write.setUserVariable(name, element);
  }

  private IContextualUserState[] _read;
  private IContextualUserState _write;
}
