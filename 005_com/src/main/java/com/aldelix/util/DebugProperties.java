/*
 * Reads boolean diagnostic flags from a properties file on first use and answers lookups by name,
 * with false as the default for any name. The file is taken from config/diagnostic.properties
 * under the working directory, or else from the classpath resource /config/diagnostic.properties.
 * A failed load is recorded once, and from then on every query reports nothing. Separately,
 * activateSettings and deactivateSettings switch static boolean fields by reflection, using names
 * of the form "class.field".
 */
package com.aldelix.util;

import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class DebugProperties
{

	public static String FILENAME = "debug.cfg";
	public static String FILENAME2 = "diagnostic.properties";

	private static Map< String, Boolean> _states;
	private static boolean no_states = false;

	public static boolean getDebugState( String name)
	{
		// Once init has failed, this stays true, so later calls return false without trying the
		// file again.
		if ( no_states)
		{
			return false;
		}
		if ( _states == null)
		{
			// If init fails, _states stays null and the flag reads as off.
			init();
			if ( _states == null)
			{
				return false;
			}
		}
		Boolean b = _states.get( name);
		if ( b == null)
		{
			return false;
		}
		return b;
	}

	/**
	 * Fills a local map and assigns _states only after every entry is in, so a failed read leaves
	 * _states null.
	 */
	private static synchronized void init()
	{
		Properties p = new Properties();
		try
		{
			// The file on disk takes precedence over the bundled resource.
			File f = new File( new File( "config"), "diagnostic.properties");
			InputStream is = null;
			if ( f.exists())
			{
				is = new FileInputStream( f);
			}
			else
			{
				String name = "/config/" + FILENAME2;
				is = DebugProperties.class.getResourceAsStream( name);
				if ( is == null)
				{
					// Sends a missing resource down the same IOException path as an unreadable
					// file.
					throw new FileNotFoundException( name);
				}
			}
			try
			{
				p.load(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException exc)
		{
			System.out.println("DebugProperties.init: No file or bad format.");
			no_states = true;
			return;
		}
		Map< String, Boolean> states = new Hashtable< String, Boolean>();
		for ( Enumeration e = p.keys(); e.hasMoreElements();)
		{
			final String key = (String) e.nextElement();
			// Boolean.valueOf gives true only for "true" in any case, so " TRUE " gives true and
			// "yes" gives false.
			final Boolean b = Boolean.valueOf(
					StringUtils.trimChars( p.getProperty( key), ' '));
			p.remove( key);
			states.put( key, b);
		}
		_states = states;
	}

	/**
	 * Returns null in the same failure cases in which getDebugState reports false.
	 */
	static String getProperties()
	{
		if ( no_states)
		{
			return null;
		}
		if ( _states == null)
		{
			init();
			if ( _states == null)
			{
				return null;
			}
		}

		StringBuffer sb = new StringBuffer( 1024);
		sb.append(SEPARATOR);
		sb.append(TextFactory.getText("console.diagnostic_settings"));
		sb.append("\n");
		// Hashtable iteration order is unspecified, so the lines come out in no set order.
		for (Map.Entry entry : _states.entrySet() )
		{
			sb.append((String) entry.getKey());
			sb.append('=');
			sb.append(entry.getValue());
			sb.append(System.getProperty("line.separator"));
		}
		sb.append(SEPARATOR);
		return sb.toString();
	}

	private static String SEPARATOR = "------------------------------------------------------------------\n";

	public static int activateSettings(ArrayList<String> settings, ClassLoader classLoader)
	{
		return updateSettings(settings, true, classLoader);
	}

	public static int deactivateSettings(ArrayList<String> settings, ClassLoader classLoader)
	{
		return updateSettings(settings, false, classLoader);
	}

	/**
	 * Splits each name at its last dot, so "a.b.Foo.verbose" sets field "verbose" of class
	 * "a.b.Foo". It returns how many fields were set; failing names are logged and skipped.
	 */
	private static int updateSettings(ArrayList<String> settings, boolean makeActive, ClassLoader classLoader)
	{
		int numActivated = 0;
		for (String settingName : settings)
		{
			int lastDotIdx = settingName.lastIndexOf('.');
			if (lastDotIdx == -1)
			{
				// all settings are static boolean fields, and therefore the name must include the class name - ignore
				Debug.log.out("DebugProperties.activateSettings() - ignoring setting request: " + settingName);
				continue;
			}
			String className = settingName.substring(0, lastDotIdx);
			String fieldName = settingName.substring(lastDotIdx + 1);
			try
			{
				Class< ?> clazz = classLoader.loadClass(className);
				try
				{
					// The null target requires a static field, and getDeclaredField sees only
					// fields declared in that exact class, not inherited ones.
					clazz.getDeclaredField(fieldName).setBoolean(null, makeActive);
				}
				catch (Exception exc)
				{
					Debug.log.out("DebugProperties.activateSettings() - unable to access the field for setting " + settingName, exc);
					continue;
				}
			}
			catch (Exception exc)
			{
				// Catches failures of loadClass, such as an unknown class name.
				Debug.log.out("DebugProperties.activateSettings() - unable to activate setting " + settingName, exc);
				continue;
			}
			numActivated++;
			if (makeActive)
			{
				Debug.log.out("activated diagnostic setting: " + settingName);
			}
			else
			{
				Debug.log.out("deactivated diagnostic setting: " + settingName);
			}
		}
		return numActivated;
	}

	private DebugProperties() {}
}
