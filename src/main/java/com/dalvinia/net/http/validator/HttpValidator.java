package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * Checks the response of a replayed transaction.
 */
public interface HttpValidator extends Actor, Cloneable {

	/**
	 * @return null when the response is valid, otherwise the message describing the failure.
	 */
	String validate(HttpTransaction txn, UserState user, HttpResponse response);

	/** @return true when the validation needs the response body. */
	boolean requiresContent();

	/** @return true when the validator is available only in the professional mode. */
	boolean isPro();

	Object clone();
}
