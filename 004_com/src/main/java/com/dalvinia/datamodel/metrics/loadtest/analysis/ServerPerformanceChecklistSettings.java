/*
 * Holds per-check threshold values as long numbers keyed by check id, shared through a lazily
 * created singleton. The constructor loads ServerChecks.properties from the preferences location
 * when that copy exists, and otherwise from the config location. saveChanges always writes to the
 * preferences location, so a saved copy takes precedence on the next load. restore drops the
 * singleton and deletes the preferences copy, so the next getInstance reads the config copy again.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Manages the settings for a ServerPerformanceChecklist.
 *
 */

public class ServerPerformanceChecklistSettings
{
    public ServerPerformanceChecklistSettings()
    {
        File    settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if (! settings_file.exists())
        {
            settings_file = new File(SystemProperties.getConfigFile(FILENAME));
        }
        _props = new PropertyMap();
        // When neither file exists the map stays empty, so isCheckEnabled reports every check as
        // disabled.
        if (settings_file.exists())
        {
            try
            {
                _props.load(settings_file);
            }
            catch (IOException exc)
            {
                Debug.log.out("ServerPerformanceChecklistSettings.ServerPerformanceChecklistSettings() - error reading file "
                                +    settings_file.getPath(),exc);
            }
        }
    }
    
    /**
     * Creates a ServerPerformanceChecklistSettings instance with the other instance's settings.
     */
    public ServerPerformanceChecklistSettings (ServerPerformanceChecklistSettings other)
    {
        // Entries are copied one by one into a new map, so later changes to either instance do not
        // reach the other.
        _props = new PropertyMap();
        for (Enumeration iter=other.enumerateCheckIds(); iter.hasMoreElements();)
        {
            String    id = (String)iter.nextElement();
            setCheckValue(id,other.getCheckValue(id));    
        }
    }
    
    public static ServerPerformanceChecklistSettings getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ServerPerformanceChecklistSettings();
        }
        return INSTANCE;
    }
    
    /**
     * A check counts as enabled whenever its id has any string value; the value itself is not
     * examined here.
     */
    public boolean isCheckEnabled(String id)
    {
        if (_props.getString(id) == null)
        {
            return false;
        }
        return true;
    }
    
    public long getCheckValue (String id)
            throws NoSuchElementException
    {
        return _props.getLong(id);
    }
    
    public void setCheckValue (String id, long value)
    {
        _props.setLong(id,value);
    }
    
    public void removeCheckValue (String id)
    {
        _props.clearProperty(id);
    }

    /**
     * Errors are logged and not thrown, so callers cannot tell whether the file was written.
     */
    public void saveChanges()
    {
        File    settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        try
        {
            _props.save(settings_file, "updated");
        }
        catch (IOException exc)
        {
            Debug.log.out("ServerPerformanceChecklistSettings.saveChanges() - error saving file "
                            +    settings_file.getPath(),exc);
        }
    }
    
    public static void restore()
    {
        if (INSTANCE != null)
        {
            // Clearing the old instance's map also empties it for any caller still holding that
            // instance.
            INSTANCE._props.clear();
        }
        INSTANCE = null;
        File    settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if (settings_file.exists())
        {
            settings_file.delete();
        }
    }
    
    public static void setSettings (ServerPerformanceChecklistSettings settings)
    {
        // Replaces the shared instance and writes it to the preferences file at once.
        INSTANCE = settings;
        INSTANCE.saveChanges();
    }
    
    public Enumeration enumerateCheckIds()
    {
        return _props.enumerateKeys();
    }
    
    private PropertyMap _props = null;
    private static ServerPerformanceChecklistSettings   INSTANCE = null;
    
    private static final String FILENAME = "ServerChecks.properties";
}
