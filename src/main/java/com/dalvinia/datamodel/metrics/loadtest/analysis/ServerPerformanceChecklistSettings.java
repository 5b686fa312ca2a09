/*
 * Keeps the threshold for each server check as a long in a property map keyed by check id. A check
 * counts as enabled exactly when its id has an entry. A shared instance is created lazily from the
 * user preferences file, or from the config file when the user has none. Changes are written only
 * to the preferences file. setSettings replaces the shared instance and saves it, and restore
 * discards it and deletes the preferences file, so the next getInstance starts again from the
 * config file.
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
 * Threshold values of the server performance checks, loaded from the preferences file
 * or, when that does not exist, from the config file.
 */
public class ServerPerformanceChecklistSettings 
{

    /**
     * The preferences file wins whenever it exists; the config file is only the fallback.
     */
    public ServerPerformanceChecklistSettings() {
        File settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if (!settings_file.exists()) {
            settings_file = new File(SystemProperties.getConfigFile(FILENAME));
        }
        
        _props = new PropertyMap();
        try {
            _props.load(settings_file);
        }
        catch (IOException e) {
            // A read error is only logged, so the instance is still built, and any id that load
            // did not put into the map reads as a disabled check.
            Debug.log.out("ServerPerformanceChecklistSettings.ServerPerformanceChecklistSettings() - error reading file " + settings_file.getPath(), e);
        }
    }
    
    /**
     * Copies entry by entry through getCheckValue and setCheckValue, so the copy can be edited
     * without touching the other instance and then installed with setSettings.
     */
    public ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings other) {
        _props = new PropertyMap();
        Enumeration ids = other.enumerateCheckIds();
        while (ids.hasMoreElements()) {
            String id = (String)ids.nextElement();
            setCheckValue(id, other.getCheckValue(id));
        }
    }
    
    public static ServerPerformanceChecklistSettings getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ServerPerformanceChecklistSettings();
        }
        return INSTANCE;
    }

    /**
     * Only the presence of a value matters, not what the value is, so removeCheckValue is how a
     * check is switched off.
     */
    public boolean isCheckEnabled(String id) {
        if (_props.getString(id) == null) return false;
        return true;
    }
    
    public long getCheckValue(String id) throws NoSuchElementException {
        return _props.getLong(id);
    }
    
    public void setCheckValue(String id, long value) {
        _props.setLong(id, value);
    }
    
    public void removeCheckValue(String id) {
        _props.clearProperty(id);
    }
    
    /**
     * Always writes to the preferences file, even when the values were loaded from the config
     * file.
     */
    public void saveChanges() {
        File settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        try {
            _props.save(settings_file, "updated");
        }
        catch (IOException e) {
            Debug.log.out("ServerPerformanceChecklistSettings.saveChanges() - error saving file " + settings_file.getPath(), e);
        }
    }
    
    public static void restore()
    {
        if (INSTANCE != null) {
            // Clearing the map also empties any reference a caller still holds to the old
            // instance, so that instance reports every check as disabled.
            INSTANCE._props.clear();
        }
        INSTANCE = null;
        
        File settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if (settings_file.exists()) {
            settings_file.delete();
        }
    }
    
    /**
     * The given object becomes the shared instance itself, not a copy, and is saved immediately.
     */
    public static void setSettings(ServerPerformanceChecklistSettings settings)
    {
        INSTANCE = settings;
        INSTANCE.saveChanges();
    }
    
    /* @return Enumeration of String ids (keys), values can be retrieved through getCheckValue(id) */
    public Enumeration enumerateCheckIds() {
        return _props.enumerateKeys();
    }
        
    private PropertyMap _props = null;
    private static ServerPerformanceChecklistSettings INSTANCE = null;
    private static final String FILENAME = "ServerChecks.properties";

}
