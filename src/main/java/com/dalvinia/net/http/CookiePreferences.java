/*
 * Loads per-cookie settings from a properties file into an ordered list, one
 * IndividualCookieSettings entry per consecutive "cookieN.name" key starting at N=1. getPrefs
 * creates a single shared instance on first call and calls restore() on it. restore(URL) rebuilds
 * the list by scanning the numbered keys, and configureCookiePrefs turns each number's instance,
 * setFromConstant and setFromDataset keys into one setting. resetPreferences drops the shared
 * instance so the next getPrefs builds and restores a fresh one.
 */
package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.PropertiesFile;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A PropertiesFile implementation for cookies.cfg.
 * Maintains a list indicating which cookies to set, and how to handle each.
 */
public class CookiePreferences extends PropertiesFile
{
    // ----------------------------------------- getPrefs ----------------------------
    public static synchronized CookiePreferences getPrefs()
    {
        // Because the method is static synchronized, concurrent first callers end up sharing one
        // instance.
        if (_prefs == null)
        {
            _prefs = new CookiePreferences();
            // try to load preferences on first access
            try
            {
                _prefs.restore();
            }
            catch (IOException ioe)
            {
                // The instance is stored before the read is attempted, so after a failure it is
                // still returned and later calls do not retry the read.
                Debug.log.out("CookiePreferences.getInstance() "
                             + "- unable to read properties...using defaults.",
                              ioe);
            }
            catch (ClassNotFoundException cnfex)
            {
                Debug.log.out("CookiePreferences.getInstance()"
                             + " - unable to read properties...using defaults.",
                              cnfex);
            }
        }
        return _prefs;
    }


    // ----------------------------------------- CookiePreferences ----------------------------
    public CookiePreferences()
    {
        super( null, "Cookie preferences file");
        setStorageLocation( new PreferenceFile( DEFAULT_FILE_NAME));
    }


    /** Discards the shared preferences.  The next getPrefs() call
        creates and restores them again. */
    public void resetPreferences()
    {
        // Clears the static shared reference even though this is an instance method; the instance
        // it is called on keeps its own entries.
        _prefs = null;
    }


    // ----------------------------------------- restore ----------------------------
    /**
     * Overriden to assign all cookie settings to a list
     */
    public synchronized void restore( URL source)
                    throws IOException, ClassNotFoundException
    {
        super.restore(source);
        // Clearing first keeps a repeated restore from duplicating entries, including any added
        // through addCookieSetting.
        _cookie_entries.clear();
        int count = 1;
        String cookie_name;
        // Scanning stops at the first missing name: with cookie1.name and cookie3.name set but no
        // cookie2.name, only cookie1 is loaded.
        while (true)
        {
            cookie_name = getProperty("cookie" + count + ".name");
            if (cookie_name == null)
                break;
            else
            {
                configureCookiePrefs(count, cookie_name);
                ++count;
            }
        }
    }


    // ----------------------------------------- configureCookiePrefs ----------------------------
    private void configureCookiePrefs( int count, String name)
    {
        IndividualCookieSettings cookie_settings = new IndividualCookieSettings();
        cookie_settings._name = name;
        String occurrance = getProperty("cookie" + count + ".instance");
        if (occurrance != null)
        {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
            // propagates out of restore.
            cookie_settings._instance = Integer.parseInt(occurrance);
        }
        String constant = getProperty("cookie" + count + ".setFromConstant");
        if (constant != null)
        {
            cookie_settings._set_cookie_constant = constant;
            cookie_settings._set_cookie_mode = 1; // set from constant
        }
        String dataset = getProperty("cookie" + count + ".setFromDataset");
        // If both setFromConstant and setFromDataset are given, this branch runs last, so the mode
        // ends as 2 (dataset); setFromField stays null when its key is absent.
        if (dataset != null)
        {
            cookie_settings._set_cookie_dataset = dataset;
            cookie_settings._set_cookie_field = getProperty("cookie" + count + ".setFromField");
            cookie_settings._set_cookie_mode = 2; // set from dataset
        }
        _cookie_entries.add(cookie_settings);
    }


    // ----------------------------------------- getNumberCookieSettings ----------------------------
    /** Returns the number of cookie settings indices available */
    public int getNumberCookieSettings()
    {
        return _cookie_entries.size();
    }


    // ----------------------------------------- addCookieSetting ----------------------------
    /** Adds a new IndividualCookieSettings object to the list */
    public void addCookieSetting( IndividualCookieSettings new_setting)
    {
        _cookie_entries.add(new_setting);
    }


    // ----------------------------------------- getCookieSettings ----------------------------
    /** Returns a cookie's settings for the specified index. */
    public IndividualCookieSettings getCookieSettings( int index)
    {
        // The cast is needed because the list is raw; an index outside 0 to size minus one throws
        // IndexOutOfBoundsException.
        return (IndividualCookieSettings )_cookie_entries.get(index);
    }


    //---------------------------------Members----------------------------------
    private ArrayList _cookie_entries = new ArrayList();
    private static CookiePreferences _prefs = null;

    //---------------------------------Members----------------------------------
    public final static String DEFAULT_FILE_NAME = "cookies.cfg";

}
