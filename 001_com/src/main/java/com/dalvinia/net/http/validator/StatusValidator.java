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
 ** Checks that the status code of the received http response is the
 ** same as the http response that was received during recording, but may ignore
 ** some of the status code differences if user preferences are set so.
 */

@Deprecated
public
class StatusValidator
    extends TaggableValidator
    implements HttpValidator, Serializable
{


    @Override
    public
    String validate(final HttpTransaction txn,
		    final UserState          playback_user,
		    final HttpResponse       response)
    {
        //  1. Extract the status line status code from the HttpTransaction that was
        //     recorded and from the HttpResponse that has just arrived.

        final int recorded_status;
        final int playback_status;
        final String message;

        recorded_status = txn.getResponse().getStatusLine().getStatusCode();
        playback_status = response.getStatusLine().getStatusCode();
    

        //  2. If the codes match,  return successful validation.

        if (recorded_status == playback_status) return null;


        //  3. If the recorded status was 0, we must have not stored any data
        //     from the recorder.
        
        if (recorded_status == 0) {
            return null;
        }

    

	    //  4.  Search the status code preferences to determine whether or not
	    //      we should just ignore any differences between the status code
	    //      that was recorded and the status code received during playback.

	if (_prefs.ignoreDifference(recorded_status, playback_status)) {
	    return null;
	}


	    //  5. Generate the error message that will describe this particular
	    //     status differential.  If the HttpValidator.showResult
	    //     debug property is set, also print out the error message.

	message = TextFactory.getText("StatusValidator.message",
				      new Object[] {
					  Integer.toString(playback_status),
					  Integer.toString(recorded_status) });
	    
	if (_debug_result) Debug.log.out("StatusValidator.validate(): " + message);

	return message;
    }

    @Override
    public
    boolean requiresContent()
    {
        return false;
    }



    @Override
    public 
    CharSequence getDescription()
    {
	return TextFactory.getText("StatusValidator.description");
    }

    
    /**
     ** Apply proper DataSource replacement to all child objects
     */

    @Override
    public
    Actor replaceReferences(DataSourceReplacementContext references)
    {
        //  This class has no children that are fields.

        return this;
    }


    @Override
    public
    boolean isPro()
    {
	return false;
    }

    
    
    /**
     ** The class used for checking status code preferences.
     */
    private static StatusCodePreferences _prefs = StatusCodePreferences.getPrefs();



    /**
     ** Flag indicating whether or not the validation results are to be logged.
     ** Set from the HttpValidator.showResult debug property.
     */
    public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");



    private static final long serialVersionUID = -2753044559425690265L;


}  //  end StatusValidator
