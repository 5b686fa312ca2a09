/*
 * Static helpers for detector configuration files. They compare URLs part by part and derive a
 * detector's default name from its file URL, stored under DETECTOR_NAME_KEY in new Properties.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Utils;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public abstract class FieldConfigurationRules
{
	public static final String DETECTOR_NAME_KEY = "detector.name";

	public static final String CUSTOM_DETECTOR_FILE_SUFFIX = ".properties";

	public static boolean sameBasis(URL u1, URL u2)
	{
		// Host is compared ignoring case, while query, port and fragment play no part here;
		// sameFile adds the query.
		return Utils.equal(u1.getProtocol(), u2.getProtocol())
			&& u1.getHost().equalsIgnoreCase(u2.getHost())
			&& Utils.equal(u1.getUserInfo(), u2.getUserInfo())
			&& Utils.equal(u1.getPath(), u2.getPath());
	}

	public static boolean sameFile(URL u1, URL u2)
	{
		return sameBasis(u1, u2) && Utils.equal(u1.getQuery(), u2.getQuery());
	}

	public static Properties createDefaultDetectorProperties(PreferenceFile file)
	{
		Properties props = new Properties();
		if (file != null)
		{
			props.setProperty(DETECTOR_NAME_KEY, getDefaultDetectorName(file.getSource()));
		}
		return props;
	}

	public static String getDefaultDetectorName(URL source)
	{
		// Example: the path "/rules/My%20Rule.properties" gives "My%20Rule" once cut after the
		// last slash and before the last dot, then "My Rule" once decoded. A decoding failure
		// returns the undecoded name.
		String file_name = source.getPath();
		file_name = file_name.substring(file_name.lastIndexOf('/') + 1);
		file_name = file_name.substring(0, file_name.lastIndexOf('.'));
		try
		{
			return URLDecoder.decode(file_name, "UTF-8");
		}
		catch (Exception e)
		{
			return file_name;
		}
	}
}
