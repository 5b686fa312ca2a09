package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StatusLine;

/**
 * This is a Classifier, it tells you information about a certain type of transaction.
 *
 */
public class HttpTypeClassifier {
	/**
	 * Was this HTTP transaction an error?
	 */
    public static boolean isHttpError(HttpTransaction transaction) {
    	// The transaction must already have a response, or getStatusLine fails on null.
    	return isHttpError(transaction.getResponse());
    }

    /**
     * Examples: 401 gives false, 0 gives true, 404 and 503 give true, 200 and 302 give false.
     */
    public static boolean isHttpError(HttpResponse response) {
    	StatusLine status = response.getStatusLine();
    	int code = status.getStatusCode();

    	if ( code == HttpConstants.STATUS_UNAUTHORIZED ) {
    		// Authentication challenges (NTLM or HTTP Auth) are not counted as errors,
    		// since the server did respond; access just wasn't granted.
    		return false;

    	} else if (code == 0) {
    		// code == 0 means the client could not make sense of the response
    		// (e.g. duplicate connection-close or content-length headers,
    		// content-length with chunked-encoding), so the whole response was
    		// discarded.  Count it as an HTTP error.
    		return true;

    	} else if (code >= 400) {
    		// This is a standard 400 or 500 error.
    		return true;

    	}
    	return false;
    }
    
    /**
     * Return response type (100, 200, 300, 400, 500) of HttpTransaction
     *
     * @param txn HTTP transaction to be classified
     * @return either 100, 200, 300, 400, or 500 (or -1 if an invalid response type).
     */
    public static int getResponseType(HttpTransaction txn) {
	return getResponseType(txn.getResponse());
    }

    /**
     * Upper bounds are exclusive: 199 gives 100, 200 gives 200. Codes 0 and 600 and above give -1.
     */
    public static int getResponseType(HttpResponse response) {

	int code = response.getStatusLine().getStatusCode();

	if ( 100<=code && code<200 ) {
	    return HttpConstants.STATUS_GROUP_INFORMATIONAL;
	} else if ( 200<=code && code<300 ) {
	    return HttpConstants.STATUS_GROUP_SUCCESS;
	} else if ( 300<=code && code<400 ) {
	    return HttpConstants.STATUS_GROUP_REDIRECTION;
	} else if ( 400<=code && code<500 ) {
	    return HttpConstants.STATUS_GROUP_CLIENT_ERROR;
	} else if ( 500<=code && code<600 ) {
	    return HttpConstants.STATUS_GROUP_SERVER_ERROR;
	}

	return -1;
    }
}
