/*
 * Builds a shared array of date formatters once, from the pattern strings in system properties. It
 * then parses HTTP date values by trying each formatter in configured order until one succeeds.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HttpParsers
{

   // Static Initialization:
   // ---------------------------------------------------------------

   static {
      String[] format_strings = SystemProperties.getInstance().getHttpDateFormatStyles();
      List<DateFormat> formatters = new ArrayList<DateFormat>(format_strings.length);
      for (int i = 0; i < format_strings.length; i++) {
         try {
            String pattern = format_strings[i];

            // Find if there is a locale suffix configured (separated by the group separator character):
            int local_sep = pattern.lastIndexOf(29);
            Locale locale = Locale.ENGLISH;
            // Text after the last separator becomes the locale, and only the part before it is
            // kept as the pattern. Without a suffix, English is used.
            if (local_sep >= 0) {
               locale = new Locale(pattern.substring(local_sep + 1));
               pattern = pattern.substring(0, local_sep);
            }
            formatters.add(new SimpleDateFormat(pattern, locale));
         } catch (IllegalArgumentException iae) {
            // A bad pattern is logged and skipped, so FORMATTERS may hold fewer entries than were
            // configured.
            Debug.log.out("Invalid time pattern " + format_strings[i], iae);
         }
      }
      FORMATTERS = formatters.toArray(new DateFormat[formatters.size()]);
   }

   // STATIC COMMON PROPERTIES:
   private static final DateFormat[] FORMATTERS;

   public static Date parseDate(String date) throws ParseException
   {
      ParseException failure = null;
      for (int i = 0; i < FORMATTERS.length; i++) {
         DateFormat formatter = FORMATTERS[i];
         try {
            // DateFormat is not thread safe.
            synchronized (formatter) {
               // The first formatter that parses without an exception wins, so earlier patterns
               // take precedence. The lock is held per formatter because the instances are shared
               // statics.
               return formatter.parse(date);
            }
         } catch (ParseException pe) {
            // Continue looking for a formatter that works.
            failure = pe;
         }
      }
      throw failure;
   }


}
