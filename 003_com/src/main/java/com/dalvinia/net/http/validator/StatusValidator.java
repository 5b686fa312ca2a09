/*
 * Compares the status of a replayed response with the status recorded in the transaction. It fails
 * when the two differ, unless shared status-code preferences say the difference may be ignored.
 * The message gives the replayed code first and the recorded code second, and failures are logged
 * while debug output is enabled.
 */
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
 * This must be Serializable.
 */
@Deprecated
public class StatusValidator extends TaggableValidator implements HttpValidator, Serializable
{
   public String validate(HttpTransaction request, UserState state, HttpResponse response)
   {
      String result = null;
      int test_code = request.getResponse().getStatusLine().getStatusCode();
      int resp_code = response.getStatusLine().getStatusCode();

      if (test_code != resp_code &&
          test_code != 0)  // no recorded status code to compare against
      {
         // For example, a recorded 200 and a replayed 304 fail only if the preferences do not mark
         // that pair as ignorable.
         if (_prefs.ignoreDifference(test_code, resp_code) == false)
         {
            result = TextFactory.getText("StatusValidator.message", Integer.toString(resp_code), Integer.toString(test_code));
         }
      }

      if (_debug_result)
      {
         if (result != null)
            Debug.log.out("StatusValidator.validate(): " + result);
      }
      return result;
   }

   public boolean requiresContent()
   {
      return false;
   }

   public CharSequence getDescription()
   {
      return TextFactory.getText("StatusValidator.description");
   }

   public Actor replaceReferences(DataSourceReplacementContext masks)
   {
      return this;
   }

   /**
    * Obtained once when the class loads and shared by all instances; as a static field it is not
    * part of any serialized validator.
    */
   private static StatusCodePreferences _prefs = StatusCodePreferences.getPrefs();

   public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");

   static final long serialVersionUID = -2753044559425690265L;
}
