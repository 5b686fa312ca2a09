package com.aldelix.trainer.recorder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

/**
 * Utility class used to manufacture the HTTP response page given an exception detail.
 * 
 */
public class ErrorPageGenerator {
	/**
	 * Every path returns a response. A canned page is picked only by the exception's type, and any
	 * other error gets a response built from the error itself.
	 */
	public static HttpResponse generateResponsePage(com.aldelix.util.Error error) {		
		HttpResponse response;
		
		try {
			if (error instanceof NetworkError) {
				NetworkError net_error = (NetworkError)error;
				
				if ( net_error.getException() instanceof ConnectException ){
					// Use the failed connection page.
					response = HttpResponseFactory.createWithFileContent(SystemProperties.getInstance().getConnectionRefusedPage(), 0, net_error.getDescription(), false);
					
				} else if ( net_error.getException() instanceof UnresolvedAddressException ) {
					// Use the failed DNS query page.
					response = HttpResponseFactory.createWithFileContent(SystemProperties.getInstance().getUnknownHostPage(), 0, net_error.getDescription(), false);
					
				} else {
					// Use response page generated based on the error
					response = HttpResponseFactory.createErrorResponse(error, 0, net_error.getDescription());					
				}
			} else { 
				// Not a NetworkError, so send back a generic error message
				response = HttpResponseFactory.createErrorResponse(error, 0, error.getDescription());
			}
		} catch (IOException e) {
			// Fall back to a generic error response if the page file cannot be read.
			Debug.log.out("ErrorPageGenerator.generateResponsePage()", e);
			// Here the description is the IOException's message, not the original error's
			// description.
			response = HttpResponseFactory.createErrorResponse(error, 0, e.getMessage());
		}
		
		return response;
	}
}
