package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.PropertiesFile;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Stores cookie preferences for use by the cookie filters.
 */
public class CookiePreferences extends PropertiesFile
{
    /**
     * Lazily builds the single shared instance and loads it with restore(); a read failure is only
     * logged, so the instance is still kept and returned with whatever values it already holds.
     */
    public synchronized static CookiePreferences getPrefs()
    {
        if (_prefs == null)
        {
            _prefs = new CookiePreferences();
            try
            {
                _prefs.restore();
            }
            catch (IOException ioe)
            {
                Debug.log.out("CookiePreferences.getInstance() - unable to read properties...using defaults.", ioe);
            }
            catch (ClassNotFoundException cnfe)
            {
                Debug.log.out("CookiePreferences.getInstance() - unable to read properties...using defaults.", cnfe);
            }
        }
        return(_prefs);
    }

    /**
     * Constructor.
     */
    public CookiePreferences()
    {
        super(null, "Cookie preferences file");
        setStorageLocation(new PreferenceFile(DEFAULT_FILE_NAME));
    }

    /**
     * Drops the shared instance so the next getPrefs() builds and restores a new one; references
     * already handed out keep pointing at the old object.
     */
    public void resetPreferences()
    {
        _prefs = null;
    }

    /**
     * Overrides the default restore() method to read dynamically for cookie
     * names and create instances of the cookie filter settings.
     * @param source_url
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public synchronized void restore(URL source_url) throws IOException, ClassNotFoundException
    {
        super.restore(source_url);
        _cookie_entries.clear();

        // Entries are numbered from 1 and read until the first missing cookieN.name, so a gap ends
        // the scan: with cookie1 and cookie3 defined, only cookie1 is loaded.
        int instance = 1;
        while (true)
        {
            String name = getProperty("cookie" + instance + ".name");
            if (name == null)
            {
                break;
            }
            configureCookiePrefs(instance, name);
            instance++;
        }
    }

    /**
     * Configure individual cookie filter settings.
     * @param instance
     * @param name
     */
    private void configureCookiePrefs(int instance, String name)
    {
        // Builds one entry from the cookieN.* keys; a non-numeric cookieN.instance throws
        // NumberFormatException out of restore().
        IndividualCookieSettings cookie_settings = new IndividualCookieSettings();
        cookie_settings._name = name;

        //
        //  instance
        //
        String occurrance = getProperty("cookie" + instance + ".instance");
        if (occurrance != null)
        {
            cookie_settings._instance = Integer.parseInt(occurrance);
        }

        //
        //  constant set mode
        //
        String constant = getProperty("cookie" + instance + ".setFromConstant");
        if (constant != null)
        {
            cookie_settings._set_cookie_constant = constant;
            cookie_settings._set_cookie_mode = 1;
        }

        //
        //  dataset set mode
        //
        String dataset = getProperty("cookie" + instance + ".setFromDataset");
        // Checked after the constant, so when both keys are present mode 2 (dataset) wins,
        // although the constant is still stored.
        if (dataset != null)
        {
            cookie_settings._set_cookie_dataset = dataset;
            cookie_settings._set_cookie_field = getProperty("cookie" + instance + ".setFromField");
            cookie_settings._set_cookie_mode = 2;
        }

        // Entries are only appended here, never cleared, so each restore() on the same object adds
        // to the existing list.
        _cookie_entries.add(cookie_settings);
    }

    /**
     * Get the number of cookie filter settings for different cookie names.
     * @return int
     */
    public int getNumberCookieSettings()
    {
        return(_cookie_entries.size());
    }

    /**
     * Add an individual cookie filter's settings to the collection.
     * @param settings
     */
    public void addCookieSetting(IndividualCookieSettings settings)
    {
        _cookie_entries.add(settings);
    }

    /**
     * Retrieve the settings for an individual cookie by index.
     * @param i
     * @return IndividualCookieSettings
     */
    public IndividualCookieSettings getCookieSettings(int i)
    {
        // Valid indexes are 0 to getNumberCookieSettings()-1; others throw
        // IndexOutOfBoundsException.
        return((IndividualCookieSettings)_cookie_entries.get(i));
    }

    /** cookie entries */
    private ArrayList _cookie_entries = new ArrayList();

    /** singleton instance */
    private static CookiePreferences _prefs = null;

    /** default file name */
    public static final String DEFAULT_FILE_NAME = "cookies.cfg";
}
