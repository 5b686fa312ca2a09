/*
 * Holds Internet Explorer WebDriver settings as named boolean and string entries in a property
 * map, and each getter supplies its own default when its key is absent. getInstance lazily creates
 * one shared instance from a preferences file, falling back to an empty map if reading fails, so
 * every getter then returns its default. Setters change only the in-memory map. save writes the
 * map back to the same file and only logs failures.
 */
package com.dalvinia.realbrowsers.model.browsers.ie;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.openqa.selenium.ie.InternetExplorerDriverLogLevel;

public class IEWebdriverProperties
{
	private PropertyMap _properties;
	
	private static IEWebdriverProperties INSTANCE;
	
	private static final String FILENAME = "IEWebdriver.properties";

	public static IEWebdriverProperties getInstance()
	{
		// Loading happens once; later calls return the same object even if the file changes on
		// disk.
		if ( INSTANCE == null )
		{
			INSTANCE = load();
		}
		
		return INSTANCE;
	}

	private IEWebdriverProperties(PropertyMap properties)
	{
		_properties = properties;
	}
	
	public boolean isUsePreparedInstancePool()
	{
		// Defaults to true when the key is missing, as it is after load fell back to an empty map.
		return _properties.getBoolean("UsePreparedInstancePool", true);
	}
	
	
	public void setUsePreparedInstancePool(boolean use_pool)
	{
		_properties.setBoolean("UsePreparedInstancePool", use_pool);
	}
	
	public boolean isIgnoreZoomSettings()
	{
		return _properties.getBoolean("IgnoreZoomSettings", false);
	}
	
	public void setIgnoreZoomSettings(boolean ignore)
	{
		_properties.setBoolean("IgnoreZoomSettings", ignore);
	}
	
	public boolean isEnsureCleanSession()
	{
		return _properties.getBoolean("EnsureCleanSession", false);
	}
	
	public void setEnsureCleanSession(boolean clean)
	{
		_properties.setBoolean("EnsureCleanSession", clean);
	}
	
	public boolean isForceCreateProcess()
	{
		return _properties.getBoolean("ForceCreateProcess", true);
	}
	
	public void setForceCreateProcess(boolean force)
	{
		_properties.setBoolean("ForceCreateProcess", force);
	}
	
	public boolean isZeroTabGrowth()
	{
		return _properties.getBoolean("ZeroTabGrowth", true);
	}
	
	public void setZeroTabGrowth(boolean zero_growth)
	{
		_properties.setBoolean("ZeroTabGrowth", zero_growth);
	}
	
	public boolean isUsePrivateMode()
	{
		return _properties.getBoolean("UsePrivateMode", true);
	}
	
	public void setUsePrivateMode(boolean private_mode)
	{
		_properties.setBoolean("UsePrivateMode", private_mode);
	}
	
	public boolean isForce32bitOn64bitSystems()
	{
		return _properties.getBoolean(FORCE_32BIT_ON_64BIT_SYSTEMS, false);
	}
	
	public void setForce32bitOn64bitSystems(boolean force)
	{
		_properties.setBoolean(FORCE_32BIT_ON_64BIT_SYSTEMS, force);
	}
	
	public boolean isChangeBfCache()
	{
		return _properties.getBoolean("ChangeBfCache", true);
	}
	
	public void setChangeBfCache(boolean value)
	{
		_properties.setBoolean("ChangeBfCache", value);
	}
	public boolean isChangeProtectedMode()
	{
		return _properties.getBoolean("ChangeProtectedMode", true);
	}
	
	public void setChangeProtectedMode(boolean value)
	{
		_properties.setBoolean("ChangeProtectedMode", value);
	}
	
	
	public boolean getProtectedModeValue()
	{
		return _properties.getBoolean("ProtectedModeValue", true);
	}
	
	public void setProtectedModeValue(boolean value)
	{
		_properties.setBoolean("ProtectedModeValue", value);
	}
	
	public String getLoggingLevel()
	{
		// Stored as the text of a driver log level constant, WARN unless set; setLoggingLevel does
		// not check the string against getLogLevelValues.
		return _properties.getString("LoggingLevel", InternetExplorerDriverLogLevel.WARN.toString());
	}
	
	public void setLoggingLevel(String level)
	{
		_properties.setString("LoggingLevel", level);
	}
	
	/**
	 * Lists the text of each log level constant in enum declaration order, the same form
	 * getLoggingLevel returns.
	 */
	public static String[] getLogLevelValues()
	{
		InternetExplorerDriverLogLevel[] levels = InternetExplorerDriverLogLevel.values();
		String[] values = new String[levels.length];
		
		for (int i = 0; i < levels.length; i++)
		{
			values[i] = levels[i].toString();
		}
		
		return values;
	}
	
	@Override
	public String toString()
	{
		return _properties.saveToString();
	}

	private static IEWebdriverProperties load()
	{
		try
		{
			// Any IOException from reading the file leads to the default-only branch below.
			return new IEWebdriverProperties(new PropertyMap(new File(SystemProperties.getPreferencesFile(FILENAME))));
		}
		catch (IOException ex)
		{
			Debug.log.out("IEWebdriverProperties.load() - unable to load config file, using defaults.");
			return new IEWebdriverProperties(new PropertyMap());
		}
	}
	
	
	public void save()
	{
		try
		{
			// Uses the same file name as load, so a saved value is what the next load reads; the
			// current date and time string is passed along with the map.
			_properties.save(new File(SystemProperties.getPreferencesFile(FILENAME)), DateUtil.toSimpleDateTimeStringUS(new Date()));
		}
		catch (IOException ex)
		{
			Debug.log.out("IEWebdriverProperties.save() - unable to save config file", ex);
		}
	}
	
	public static IEWebdriverProperties getDefaults()
	{
		// Never stored in INSTANCE, so calling save on it writes a file holding only the values
		// set on this instance.
		return new IEWebdriverProperties(new PropertyMap());
	}
	
	
	private static String FORCE_32BIT_ON_64BIT_SYSTEMS = "Force32bitOn64bitSystems";

}
