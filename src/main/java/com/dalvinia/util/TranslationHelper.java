package com.dalvinia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the names under which a translated resource may stand.
 */
public final class TranslationHelper
{
	private TranslationHelper()
	{
	}

	/** See {@link #calculateLocaleSpecificFilenames(String, Locale)}, for the default locale. */
	public static List<String> calculateLocaleSpecificFilenames(String filename)
	{
		return calculateLocaleSpecificFilenames(filename, Locale.getDefault());
	}

	/**
	 * The names to try for a resource, the most specific first, as resource bundles do: for
	 * "welcome.html" in locale de_DE, "welcome_de_DE.html", "welcome_de.html", then
	 * "welcome.html".
	 */
	public static List<String> calculateLocaleSpecificFilenames(String filename, Locale locale)
	{
		int dot = filename.lastIndexOf('.');
		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		if (dot <= slash)
			dot = filename.length();
		String base = filename.substring(0, dot);
		String extension = filename.substring(dot);
		List<String> names = new ArrayList<String>(3);
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if (language.length() > 0)
		{
			if (country.length() > 0)
				names.add(base + '_' + language + '_' + country + extension);
			names.add(base + '_' + language + extension);
		}
		names.add(filename);
		return names;
	}
}
