package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;

/**
 * Adapts a legacy {@link UserState} object to the {@link IContextualUserState} interface.
 */
public class ContextualUserStateAdapter implements IContextualUserState {
  /**
   * Wraps the supplied UserState.
   * 
   * @param st
   */
  public ContextualUserStateAdapter(UserState st) {
    _legacy_user_state = st;
  }

  @Override
  public IUserStateElement getUserVariable(String name) throws OutOfDataError {
    // Whatever findVariable returns or throws is passed through UserVariables.create unchanged.
    return UserVariables.create(_legacy_user_state.findVariable(name));
  }

  @Override
  public void setUserVariable(String name, IUserStateElement element) {
    // Only the element's raw value reaches the legacy state; anything else the element carries is
    // dropped.
    _legacy_user_state.setVariable(name, element.getValue());
  }

  /**
   * @return the wrapped UserState object.
   */
  public UserState getUserState() {
    return _legacy_user_state;
  }

  /**
   * The object wrapped by this adapter.
   */
  private UserState _legacy_user_state;
}
