package com.dalvinia.net.http.validator;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Verify status codes, allowing one to specifically specify many
 * possible codes.
 *
 * @see StatusValidator
 * @see IgnoreStatusValidator
 */
public class FreeformStatusValidator extends TaggableValidator
{
   /**
    * Creates a {@code FreeformStatusValidator} that uses the
    * content of the transaction passed into this method to
    * determine a set of status codes that this new validator
    * will permit.
    */
   public static FreeformStatusValidator newDefaultFromTransaction ( HttpTransaction transaction )
   {
      // The result also accepts the related codes added below, not only the recorded status.
      Set<Integer> valid_statuses = defaultStatusCodeSetFromTransaction ( transaction );
      return new FreeformStatusValidator ( valid_statuses );
   }

   /**
    * Computes status codes that should be acceptable for inclusion
    * in an actor to validate the given {@code HttpTransaction}.
    */
   private static Set<Integer> defaultStatusCodeSetFromTransaction ( HttpTransaction transaction )
   {
      int original_status = transaction.getResponse().getStatusLine().getStatusCode();
      Set<Integer> results = new HashSet<Integer>();

      // Hard coded values.
      results.add ( new Integer ( original_status ) );
      // A recorded 404 or 304 also accepts 200 on playback.
      if ( original_status == HttpURLConnection.HTTP_NOT_FOUND ||
           original_status == 304 )  // Refers to "Not Modified" code.  See HttpURLConnection.
         results.add ( new Integer ( HttpURLConnection.HTTP_OK ) );
      // A recorded 200 whose request sent If-Modified-Since may get 304 on playback, so that is
      // accepted too.
      if ( original_status == HttpURLConnection.HTTP_OK  &&
           transaction.getRequest().getHeaders().getHeaderValueByID(HeaderID.IF_MODIFIED_SINCE) != null )
         results.add ( new Integer ( 304 ) );   // Refers to "Not Modified" code.  See HttpURLConnection.

      // Add in any additional statuses allowed for the original status
      // code in the SystemProperties.
      results.addAll ( SystemProperties.getInstance().getAllowedStatusCodesFor ( original_status ) );

      return results;
   }

   /**
    * Initializes a validator to accept the given set of status codes,
    * which are specified using {@code Integer} objects.
    */
   public FreeformStatusValidator ( Set<Integer> statusCodes )
   {
      // Copied to a sorted array because validate uses binarySearch, which needs ascending order.
      // A null element in the set fails on unboxing.
      _status_codes = new int[statusCodes.size()];
      int index = 0;
      for ( Integer code : statusCodes )
         _status_codes[index++] = code;
      Arrays.sort ( _status_codes );
   }

   /**
    * Obtains the status codes that will be accepted by this validator.
    */
   public Set<Integer> getStatusCodes()
   {
      HashSet<Integer> result = new HashSet<Integer>();
      for ( int index = 0; index < _status_codes.length; index++ )
         result.add ( new Integer ( _status_codes[index] ) );
      return result;
   }

   public String validate(HttpTransaction transaction, UserState state, HttpResponse response)
   {
      int status_code = response.getStatusLine().getStatusCode();
      // Relies on the sort done in the constructor.
      if ( Arrays.binarySearch ( _status_codes, status_code ) >= 0 )
      {
         return null;
      }
      // A single accepted code gets its own wording instead of the list form.
      if ( _status_codes.length == 1 )
         return TextFactory.getText ( "FreeformStatusValidator.message1",
            Integer.toString ( status_code ),
            toStatusCodesList ( _status_codes ) );
      return TextFactory.getText ( "FreeformStatusValidator.messageN",
         Integer.toString ( status_code ),
         toStatusCodesList( _status_codes ) );
   }

   public boolean requiresContent()
   {
      return false;
   }

   public CharSequence getDescription()
   {
      if ( _status_codes.length == 1 )
         return TextFactory.getText( "FreeformStatusValidator.description1", toStatusCodesList(_status_codes) );
      return TextFactory.getText( "FreeformStatusValidator.descriptionN", toStatusCodesList(_status_codes) );
   }

   /**
    * Obtains a comma-delimited list of the status codes this
    * validator accepts.
    */
   public String getStatusCodesList()
   {
      return toStatusCodesList(_status_codes);
   }

   /**
    * The codes are plain numbers, so there is no reference to replace.
    */
   public Actor replaceReferences ( DataSourceReplacementContext masks )
   {
      return this;
   }

   private static final String toStatusCodesList ( int[] status_codes )
   {
      StringBuilder list = null;
      switch ( status_codes.length )
      {
      // An empty array gives "[]"; {200, 304} gives "200, 304".
      case 0:
         return "[]";

      case 1:
         return Integer.toString ( status_codes[0] );

      default:
         list = new StringBuilder();
         list.append ( status_codes[0] );
         for ( int index = 1; index < status_codes.length; index++ )
         {
            list.append ( ", " );
            list.append ( status_codes[index] );
         }
         return list.toString();
      }
   }

   private final int[] _status_codes;

   private static final long serialVersionUID = -9172060966760595856L;
}
