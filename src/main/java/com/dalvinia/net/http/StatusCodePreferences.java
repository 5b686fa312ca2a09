/*
 * Keeps per-status-code flags in a single lazily created properties file stored as the preference
 * file StatusCode.properties. The first call to getPrefs creates the instance and restores it. If
 * reading fails, it logs the error and keeps the defaults. Keys are built from the codes; for
 * example, neverReadContent(404) reads "404.NeverReadContent". getPrefs is synchronized, so
 * concurrent first calls still produce one instance.
 */
package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.PropertiesFile;

import java.io.IOException;

/**
 * Stores the preferences for individual status codes.
 *
 */
@Deprecated
public class StatusCodePreferences extends PropertiesFile
{
	private StatusCodePreferences()
	{
		// Set the storage location to a preference file using the default filename.
		setStorageLocation(new PreferenceFile(DEFAULT_FILENAME));
	}

	public static synchronized StatusCodePreferences getPrefs()
	{
		if (_prefs == null) {
			_prefs = new StatusCodePreferences();
			try {
				_prefs.restore();
			}
			catch (final IOException e) {
				// The instance stays cached with defaults even after a failed read, so later calls
				// do not try to read again.
				Debug.log.out("StatusCodePreferences.getInstance() - unable to read properties...using defaults.", e);
			}
			catch (final ClassNotFoundException e) {
				Debug.log.out("StatusCodePreferences.getInstance() - unable to read properties...using defaults.", e);
			}
		}

		return _prefs;
	}

	@Override
	public String getDescription() {
		return "Status Code preferences";
	}

	public boolean neverReadContent(int code) {
		// A missing key reads as false.
		return this.getBooleanProperty(code+".NeverReadContent", false);
	}

	public boolean ignoreDifference(int original_code, int playback_code) {
		// Order matters: (200, 304) reads "200.304.ignoreDifference", which is a different key
		// from (304, 200).
		return getBooleanProperty(original_code + "." + playback_code + ".ignoreDifference", false);
	}

	public void setIgnoreDifference(int original_code, int playback_code, boolean ignore) {
		setBooleanProperty(original_code + "." + playback_code + ".ignoreDifference", ignore);
	}

	private static StatusCodePreferences _prefs = null;
	/**
	 * The file name is resolved by PreferenceFile when the private constructor runs.
	 */
	private static String DEFAULT_FILENAME = "StatusCode.properties";
	static final long serialVersionUID = 8996541051631399384L;

}
