/*
 * Static helpers that derive a rule's default name from its file URL and store it under
 * RULE_NAME_KEY, which holds the same key text as the detector name.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public abstract class CustomConfigurationRules
{
	public static final String RULE_NAME_KEY = "detector.name";

	public static final String CUSTOM_DETECTOR_FILE_SUFFIX = ".properties";

	public static String getDefaultDetectorName(URL source)
	{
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

	/**
	 * A null file yields empty properties rather than a name.
	 */
	public static Properties createDefaultRuleProperties(PreferenceFile file)
	{
		Properties props = new Properties();
		if (file != null)
		{
			props.setProperty(RULE_NAME_KEY, getDefaultDetectorName(file.getSource()));
		}
		return props;
	}
}
