package com.dalvinia.net.http.validator;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StatusCodePreferences;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Status validator - validates that the status of the given response matches
 * that of a captured page.
 * 
 * @see HttpValidator
 * @see HttpTransaction
 * @see HttpResponse
 */
@Deprecated
public class StatusValidator extends TaggableValidator implements HttpValidator, Serializable {

	// =============================================================
	// Runtime methods:
	@Override
	public String validate(HttpTransaction txn, UserState user, HttpResponse response) {
		// The recorded status comes from the transaction's stored response, and the playback
		// status comes from the live response.
		int recorded_status = txn.getResponse().getStatusLine().getStatusCode();
		int playback_status = response.getStatusLine().getStatusCode();
		// Equal codes pass before the zero check, so a recorded 0 against a playback 0 also passes
		// here.
		if (recorded_status == playback_status)
			return null;
		// A recorded status of zero is not validated.
		if (recorded_status == 0) {
			return null;
		}

		/*
		 * See if the recorded status is ignorable. If so, consider this a
		 * non-error.
		 */
		if (_prefs.ignoreDifference(recorded_status, playback_status)) {
			return null;
		}
		// The message arguments are the playback status first and the recorded status second.
		String message = TextFactory.getText("StatusValidator.message", new Object[] { Integer.toString(playback_status), Integer.toString(recorded_status) });
		if (_debug_result) {
			String out = "StatusValidator.validate(): " + message;
			Debug.log.out(out);
		}
		return message;
	}

	//
	// Configuration methods:
	//

	@Override
	public boolean requiresContent() {
		return false;
	}

	// See TaggableValidator.getDescription().
	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("StatusValidator.description");
	}

	private static final long serialVersionUID = -2753044559425690265L;

	/**
	 * This validator holds no data source references, so nothing needs to be
	 * replaced.
	 * 
	 * @param references
	 *            the replacement context (unused).
	 * @return this validator.
	 */
	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		return this; // No references to anything.
	}

	@Override
	public boolean isPro() {
		return false;
	}

	/**
	 * The preferences are fetched once when the class loads and are shared by every instance.
	 */
	private static StatusCodePreferences _prefs = StatusCodePreferences.getPrefs();

	/**
	 * This flag is shared by all instances, and it is checked only when a failure message is about
	 * to be returned.
	 */
	public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");
}
