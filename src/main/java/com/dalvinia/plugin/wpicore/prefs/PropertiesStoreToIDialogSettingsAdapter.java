/*
 * Lets code written against PropertiesStore read and write a JFace IDialogSettings section. Each
 * typed getter returns the caller's default when the key is missing, and getIntProperty also does
 * so when the value is not a number. Removing a key stores a null string.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.util.PropertiesStore;

import org.eclipse.jface.dialogs.IDialogSettings;

public class PropertiesStoreToIDialogSettingsAdapter implements PropertiesStore
{
	private IDialogSettings _settings;

	public PropertiesStoreToIDialogSettingsAdapter (IDialogSettings settings)
	{
		_settings = settings;
	}

	@Override
	public int getIntProperty (String key, int defaultValue)
	{
		try
		{
			// IDialogSettings.getInt parses the stored string, and both a missing key and a
			// non-numeric value end in NumberFormatException, caught below.
			return _settings.getInt (key);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	@Override
	public void setIntProperty (String key, int value)
	{
		_settings.put (key, value);
	}

	@Override
	public boolean getBooleanProperty (String key, boolean defaultValue)
	{
		// Checked first because getBoolean reports a missing key as false, which would hide a
		// default of true.
		if (_settings.get(key) == null)
			return defaultValue;

		return _settings.getBoolean (key);
	}

	@Override
	public void setBooleanProperty (String key, boolean value)
	{
		_settings.put (key, value);
	}

	@Override
	public String getStringProperty (String key, String defaultValue)
	{
		String value = _settings.get (key);
		if (value == null)
			return defaultValue;

		return value;
	}

	@Override
	public void setStringProperty (String key, String value)
	{
		_settings.put (key, value);
	}

	public void removeProperty (String key)
	{
		// Writes a null value, after which the string and boolean getters return their defaults
		// for this key.
		setStringProperty (key, null);
	}
}
