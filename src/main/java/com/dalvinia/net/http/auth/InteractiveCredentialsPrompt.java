package com.dalvinia.net.http.auth;

/**
 * Asks the user for credentials (e.g. in a dialog of the GUI).
 */
public interface InteractiveCredentialsPrompt {

	/** @return the thread the prompt runs its user interface in. */
	Thread getUiThread();

	/** @return the credentials entered, or null when the user cancelled. */
	FixedIdentity getCredentials(HttpAuthenticationScheme scheme, String message);

	/** @return the credentials to use instead of rejected ones, or null when the user cancelled. */
	FixedIdentity replaceRejectedCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message);
}
