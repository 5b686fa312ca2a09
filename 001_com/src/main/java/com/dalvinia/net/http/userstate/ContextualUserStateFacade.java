/*
 * Wraps an IContextualUserState so that variable reads and writes pass straight through to it. It
 * can also keep a legacy UserState alongside, for callers that still need one. The constructor
 * that takes only a UserState adapts it and keeps it as the backing state. The constructor that
 * takes only an implementation leaves the backing state null.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;

/**
 * Handler for user state information and variables. 
 */
public class ContextualUserStateFacade implements IContextualUserState {
  public ContextualUserStateFacade(IContextualUserState implementation, UserState backing_user_state) {
    // Unwrapping an incoming facade keeps delegation one level deep, because each facade's own
    // implementation was unwrapped the same way when it was built.
    if (implementation instanceof ContextualUserStateFacade) {
      implementation = ((ContextualUserStateFacade) implementation).getImplementation();
    }
    _implementation = implementation;
    _user_state = backing_user_state;
  }

  /**
   * Creates a facade that wraps the user state as the backing implementation.
   * 
   * @param user
   */
  public ContextualUserStateFacade(UserState user) {
    this(new ContextualUserStateAdapter(user), user);
  }

  /**
   * Creates a facade that wraps the implementation <b>without</b> any backing
   * UserState information.
   * 
   * @param implementation
   */
  public ContextualUserStateFacade(IContextualUserState implementation) {
    this(implementation, null);
  }

  @Override
  public IUserStateElement getUserVariable(String name) throws OutOfDataError {
    return this.getImplementation().getUserVariable(name);
  }
  
  @Override
  public void setUserVariable(String name, IUserStateElement value) {
    this.getImplementation().setUserVariable(name, value);
  }
  
  public void setUserVariable(String name, String s) {
    // Wraps the string with UserVariables.create and then delegates to the element overload.
    setUserVariable(name, UserVariables.create(s));
  }

  public IContextualUserState getImplementation() {
    return _implementation;
  }

  /**
   * When the facade was built without a backing UserState, this throws OutOfDataError rather than
   * returning null.
   */
  public UserState dubiousGetBackingUserState() throws OutOfDataError {
    if (_user_state != null) {
      return _user_state;
    }
    throw new OutOfDataError("User state is not available (please report this as a bug): "
        + _implementation);
  }
  private final IContextualUserState _implementation;
  private final UserState _user_state;
}
