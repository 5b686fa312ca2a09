/*
 * Exposes an Eclipse IPreferenceStore through the PropertiesStore interface, with an int, a
 * boolean and a String getter and setter. Each getter first registers the caller's default in the
 * store, so a key with no stored value reads back as that default.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.util.PropertiesStore;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class adapts the PropertiesStore interface on top of the Eclipse
 * IPreferenceStore class.
 *
 */
public class PropertiesStoreToIPreferenceStoreAdapter implements PropertiesStore
{

    public PropertiesStoreToIPreferenceStoreAdapter(IPreferenceStore pref_store)
    {
        _prefs_store = pref_store;
    }

    public int getIntProperty(String name, int default_value)
    {
        // setDefault changes the store's default for this key, so the default passed to the most
        // recent get wins, and a later removeProperty falls back to it.
        _prefs_store.setDefault(name, default_value);
        return _prefs_store.getInt(name);
    }

    public void setIntProperty(String name, int value)
    {
        _prefs_store.setValue(name, value);
    }

    public boolean getBooleanProperty(String name, boolean default_value)
    {
        _prefs_store.setDefault(name, default_value);
        return _prefs_store.getBoolean(name);
    }

    public void setBooleanProperty(String name, boolean value)
    {
        _prefs_store.setValue(name, value);
    }

    public String getStringProperty(String name, String default_value)
    {
        _prefs_store.setDefault(name, default_value);
        return _prefs_store.getString(name);
    }

    public void setStringProperty(String name, String value)
    {
        _prefs_store.setValue(name, value);
    }

    public void removeProperty(String name)
    {
        _prefs_store.setToDefault(name);
    }

    private IPreferenceStore _prefs_store;

}
