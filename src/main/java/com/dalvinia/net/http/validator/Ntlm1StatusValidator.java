package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;

import java.io.Serializable;

/**
 ** A special validator that determines which status code is acceptable
 ** on NTLM handshake 1.
 */

public
class Ntlm1StatusValidator
    extends com.dalvinia.net.http.validator.StatusValidator
    implements HttpValidator,
	       NtlmActor, 
	       Serializable
{
    public
    Ntlm1StatusValidator(HttpTransaction txn_3)
    {
	//  Save the corresponding NTLM-3 transaction to use for the default status code comparison
	_txn_3 = txn_3;
    }

    @Override
    public
    String validate(final HttpTransaction txn,
		    final UserState          playback_user,
		    final HttpResponse       response)
    {
	if (response.getStatusLine().getStatusCode() == HttpConstants.STATUS_UNAUTHORIZED) {
	    return null;
	} else {
	    //  The HTTP spec requires that authentication challenges use a 401 code,
	    //  but sadly the spec is not always followed.  In these cases, we fall
	    //  back on the normal status code checking.  Note that it's likely that the
	    //  server is returning something completely incompatible with the original
	    //  recording, but we assume that it's "more correct" for this code path.

            return super.validate(_txn_3, playback_user, response);
        }
    }


    /**
     ** The NTLM-3 transaction associated with this handshake 1 
     */
    private HttpTransaction _txn_3 = null;

    static final long serialVersionUID = 4747570678447477410L;


}
