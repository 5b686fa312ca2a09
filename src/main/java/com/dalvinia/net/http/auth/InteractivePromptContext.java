package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpResponse;

public class InteractivePromptContext {
    public final HttpAuthenticationScheme _scheme;
    public final String _realm;
    public final String _message;

    /* Creates an interactive prompt context using the provided
     * response to extract an appropriate message included in the
     * prompt. */
    public InteractivePromptContext(HttpAuthenticationScheme scheme,
            String realm, HttpResponse response) {
        // The message is the status line's reason phrase. A null response gives a null message.
        this(scheme, realm, extractMessage(response));
    }

    public InteractivePromptContext(HttpAuthenticationScheme scheme,
            String realm, String message) {
        this._scheme = scheme;
        this._realm = realm;
        this._message = message;
    }

    /* Override this method to control the details of prompting for
     * credentials */
    public FixedIdentity promptNow(InteractiveCredentialsPrompt prompt) {
        // This asks for fresh credentials. InteractiveIdentitySupplier overrides it to show the
        // rejected ones instead.
        return prompt.getCredentials(_scheme, _message);
    }

    private static String extractMessage(HttpResponse response) {
        if (response == null) {
          return null;
        }
        return response.getStatusLine().getReasonPhrase();
      }
}
