/*
 * Parses locale names written as lang, lang_COUNTRY or lang_COUNTRY_variant.
 */
package com.dalvinia.util;

import java.util.Locale;

public class LocaleUtils
{
  /**
   * Null gives null, and a case-insensitive "default" gives the JVM default locale. The variant
   * keeps any further underscores, so "de_DE_a_b" gives language de, country DE and variant a_b.
   */
  public static Locale getFromString(String locale_name)
  {
    if (locale_name == null)
      return null;

    locale_name = locale_name.trim();

    if (locale_name.toLowerCase().equals("default"))
      return Locale.getDefault();

    int pos = locale_name.indexOf('_');
    if (pos == -1)
      return new Locale(locale_name, "");

    String lang = locale_name.substring(0, pos);
    locale_name = locale_name.substring(pos + 1);

    pos = locale_name.indexOf('_');
    if (pos == -1)
      return new Locale(lang, locale_name);

    String country = locale_name.substring(0, pos);
    locale_name = locale_name.substring(pos + 1);

    return new Locale(lang, country, locale_name);
  }
}
