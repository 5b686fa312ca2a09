package com.dalvinia.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * The welcome page and other translated resources are looked up under these names, the first
 * found wins: the most specific locale must come first and the plain name last.
 */
public class TranslationHelperTest
{
    @Test
    public void mostSpecificNameFirstPlainNameLast()
    {
        assertEquals(Arrays.asList("html/welcome_de_DE.html", "html/welcome_de.html", "html/welcome.html"),
            TranslationHelper.calculateLocaleSpecificFilenames("html/welcome.html", Locale.GERMANY));
        assertEquals(Arrays.asList("welcome_fr", "welcome"),
            TranslationHelper.calculateLocaleSpecificFilenames("welcome", Locale.FRENCH));
        // a dot in a folder name is not an extension
        assertEquals(Arrays.asList("v1.2/readme_en", "v1.2/readme"),
            TranslationHelper.calculateLocaleSpecificFilenames("v1.2/readme", Locale.ENGLISH));
    }
}
