package com.dalvinia.net.http.userstate;

/**
 * The value of a user variable.
 */
public interface IUserStateElement {

	/** @return the value as bytes. */
	byte[] getValue();
}
