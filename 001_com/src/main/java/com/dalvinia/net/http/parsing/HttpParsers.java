/*
 * Parses HTTP date strings by trying, in order, a list of SimpleDateFormat patterns built once
 * from system properties.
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
  /**
   * The date formats used to parse HTTP dates.
   **/
  private static final DateFormat[] FORMATTERS;
  static
  {
    String[] format_strings = SystemProperties.getInstance().getHttpDateFormatStyles();
    List<DateFormat> formatters = new ArrayList<DateFormat>(format_strings.length);
    // Each pattern is built independently. An invalid one is logged and left out, so FORMATTERS
    // can be shorter than the configured list.
    for (int i = 0; i < format_strings.length; i++)
      try
      { String pattern = format_strings[i];
        int local_sep = pattern.lastIndexOf('\u001D');
        Locale locale = Locale.ENGLISH;
        if (local_sep >= 0)
        { locale = new Locale(pattern.substring(local_sep + 1));
          pattern = pattern.substring(0, local_sep);
        }
        formatters.add(new SimpleDateFormat(pattern, locale));
      } catch (IllegalArgumentException iae)
      { Debug.log.out("Invalid time pattern " + format_strings[i], iae);
      }
    FORMATTERS = formatters.toArray(new DateFormat[formatters.size()]);
  }

  /**
   * Returns the result from the first formatter, in configured order, that accepts the string. If
   * every formatter rejects it, the ParseException from the last one tried is thrown.
   */
  public static Date parseDate(String date) throws ParseException
  { ParseException failure = null;
    for (int i = 0; i < FORMATTERS.length; i++)
    { DateFormat formatter = FORMATTERS[i];
      try
      { // The shared formatters are not thread-safe.
        synchronized (formatter)
        { return formatter.parse(date);
        }
      } catch (ParseException pe)
      { failure = pe;
      }
    }
    throw failure;
  }
}
