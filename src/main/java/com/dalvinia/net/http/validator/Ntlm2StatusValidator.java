/*
 * Accepts an NTLM handshake 2 response only when its status is 401 Unauthorized. Any other code
 * fails, with a message naming the playback code and the recorded code. The inherited comparison
 * with the recording and the status code preferences are not used.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;

import java.io.Serializable;

/**
 ** A special validator that ensures the server returns the correct status
 ** code when performing the NTLM handshake 2.
 */

public
class Ntlm2StatusValidator
    extends StatusValidator
    implements HttpValidator,
	       NtlmActor, 
	       Serializable
{
    @Override
    public
    String validate(final HttpTransaction txn,
		    final UserState          playback_user,
		    final HttpResponse       response)
    {
	if (response.getStatusLine().getStatusCode() == HttpConstants.STATUS_UNAUTHORIZED) {
	    return null;
	} else {
        	// The first argument is the playback code and the second the recorded one; a playback
        	// 200 against a recorded 401 gives "200" then "401".
        	return TextFactory.getText("Ntlm2StatusValidator.ntlm_message",
				   new Object[] { Integer.toString(response.getStatusLine().getStatusCode()),
						  Integer.toString(txn.getResponse().getStatusLine().getStatusCode()) });
	}
    }

    @Override
    public
    CharSequence getDescription()
    {
	return TextFactory.getText("Ntlm2StatusValidator.description");
    }

    static final long serialVersionUID = -5054915255025466313L;

}
