package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;

/**
 * Provide a {@link IContextualUserState} view of a {@link UserState}.
 */
public class ContextualUserStateFacade implements IContextualUserState {
	/**
	 * Wrap or convert a given implementation.
	 * @param implementation the {@link IContextualUserState} to delegate to; if it is itself a facade, its implementation is used.
	 * @param backing_user_state if not <code>null</code>, must be equivalent to the user state implied by <code>implementation</code>,
	 * and will be made available through {@link #dubiousGetBackingUserState()}.
	 */
	public ContextualUserStateFacade(IContextualUserState implementation, UserState backing_user_state) {
		// Every facade unwraps its argument here, so a facade's implementation is never itself a
		// facade and one level of unwrapping is enough to keep wrappers from stacking.
		if (implementation instanceof ContextualUserStateFacade) {
			implementation = ((ContextualUserStateFacade)implementation).getImplementation();
		}
		_implementation = implementation;
		_user_state = backing_user_state;
	}

	public ContextualUserStateFacade(UserState user) {
		// The adapter and the backing state come from the same user, which meets the equivalence
		// rule, so dubiousGetBackingUserState() will return it.
		this(new ContextualUserStateAdapter(user), user);
	}

	public ContextualUserStateFacade(IContextualUserState implementation) {
		// With no backing state, dubiousGetBackingUserState() always throws OutOfDataError for
		// this facade.
		this(implementation, null);
	}

	/**
	 * @see IContextualUserState#getUserVariable(String)
	 */
	@Override
	public IUserStateElement getUserVariable(String name) throws OutOfDataError {
		return getImplementation().getUserVariable(name);
	}

	/**
	 * @see IContextualUserState#setUserVariable(String, IUserStateElement)
	 */
	@Override
	public void setUserVariable(String name, IUserStateElement value) {
		getImplementation().setUserVariable(name, value);
	}
	
	public void setUserVariable(String name, String value) {
		// The plain string is wrapped with UserVariables.create() and then goes through the same
		// delegating path as an element value.
		setUserVariable(name, UserVariables.create(value));
	}

	public IContextualUserState getImplementation() {
		return _implementation;
	}
	
	/**
	 * Retrieve the backing user state, if was supplied at construction time, or fail with an exception.
	 * @return a 'user state'.
	 * @throws OutOfDataError if no backing user state was supplied to this facade at construction time.
	 */
	public UserState dubiousGetBackingUserState() throws OutOfDataError {
		if (_user_state == null) {
			throw new OutOfDataError("User state is not available (please report this as a bug): " + _implementation);
		}
		return _user_state;
	}

	private final IContextualUserState _implementation;

	private final UserState _user_state;
}
