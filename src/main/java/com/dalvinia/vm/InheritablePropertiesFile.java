/*
 * Keeps two layers of properties. Installed defaults are read from a bundled URL, and custom
 * values are read from a user file, with the custom Properties chained to the installed ones as
 * defaults. Writes go to the custom layer and are pushed out through the subclass's applyProperty.
 * Reads fall back from custom, through installed, to the subclass's getActiveProperty. Only custom
 * entries that differ from the installed defaults are stored and saved.
 */
package com.dalvinia.vm;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

abstract class InheritablePropertiesFile {
    protected InheritablePropertiesFile(PreferenceFile prefs)
    {
        _propsfile = prefs;

        {
            // If the installed source is absent or unreadable, this layer stays empty and the
            // failure is only logged.
            _installed_props = new Properties();
            URL install_prefs = _propsfile.getInstalledSource();
            if(install_prefs != null)
            {
                try
                {
                    loadAndClose(_installed_props, install_prefs.openStream());
                }
                catch(IOException ex)
                {
                    Debug.log.out("InheritablePropertiesFile.<init> unable to read file: " + install_prefs, ex);
                }
            }
        }

        // This layer is built after the installed one so that lookups for missing keys fall
        // through to the installed values.
        _custom_props = new Properties(_installed_props);

        {
            File user_config = _propsfile.getDestination();
            if(user_config.exists())
            {
                try
                {
                    loadAndClose(_custom_props, new FileInputStream(user_config));
                }
                catch(IOException ex)
                {
                    Debug.log.out("InheritablePropertiesFile.<init> unable to read file: " + user_config, ex);
                }
            }
        }
    }

    private static void loadAndClose(Properties props, InputStream in) throws IOException {
        in = new BufferedInputStream(in);
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * Save the custom VM properties.
     * 
     * @throws IOException 
     */
    public void saveCustomProperties() throws IOException
    {
        // isEmpty ignores the installed defaults, so when there are no custom entries of its own
        // the user file is removed instead of being written empty.
        if(_custom_props.isEmpty())
        {
            _propsfile.deleteDestination();
            return;
        }

        OutputStream out = _propsfile.openDestination();
        try
        {
            _custom_props.store(out, null);
        }
        finally
        {
            out.close();
        }
    }

    public synchronized void setCustomProperties(Properties props)
    {
        // Without this check, clear would also empty the argument, and putAll would then copy
        // nothing.
        if(props == _custom_props)
            return;

        _custom_props.clear();
        _custom_props.putAll(props);

        synchronizeWithSystem();
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, Boolean.toString(value));
    }

    public synchronized void setProperty(String name, String value) {
        setCustomProperty(_custom_props, name, value);
        applyProperty(name, value);
    }

    protected abstract void applyProperty(String name, String value);

    protected synchronized void synchronizeWithSystem() {
        // stringPropertyNames includes keys from the installed defaults, so installed values are
        // applied as well as custom ones.
        for(String name : _custom_props.stringPropertyNames())
        {
            String value = _custom_props.getProperty(name);
            applyProperty(name, value);
        }
    }

    private static void setCustomProperty(Properties target, String name, String value)
    {
        if(value == null)
            throw new NullPointerException("value");
        synchronized(target)
        {
            // Removing the name first makes getProperty return the installed default, so a value
            // equal to it is not stored. For example, with installed a=true, setting a=true drops
            // a from the custom layer, while setting a=false stores it.
            target.remove(name);
            if(!value.equals(target.getProperty(name)))
                target.setProperty(name, value);	// only set property if not already default
        }
    }

    public Properties peekCustomProperties()
    {
        return _custom_props;
    }

    public Properties peekInstalledCustomProperties()
    {
        return _installed_props;
    }

    public String getProperty(String name) {
        // This lookup already covers the installed defaults, so getActiveProperty is consulted
        // only when neither layer has the name.
        String value = _custom_props.getProperty(name);
        if(value == null)
            value = getActiveProperty(name);
        return value;
    }
    
    protected abstract String getActiveProperty(String name);

    private final PreferenceFile _propsfile;
    private final Properties _custom_props;
    private final Properties _installed_props;
}
