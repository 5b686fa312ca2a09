package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;

/**
 * The user variables visible in one context (e.g. a transaction of a virtual user).
 */
public interface IContextualUserState {

	/**
	 * @return the variable of the given name.
	 * @throws OutOfDataError when the variable has no value.
	 */
	IUserStateElement getUserVariable(String name) throws OutOfDataError;

	void setUserVariable(String name, IUserStateElement element);
}
