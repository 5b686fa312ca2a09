package com.dalvinia.util;

import com.dalvinia.filing.PreferenceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * A specialization of a Properties file that
 * is stored as a file on a disk.
 *
 */
public class PropertiesFile extends Properties implements PropertiesStore
{
	/**
	 * The description stored at the top of the file.
	 */
	private String _description;
	
	public PropertiesFile()
	{
		
	}
	
	public PropertiesFile(String filename, String description) 
	{
		_description = description;
	}

	private PreferenceFile _storage_file;
	
	
	/**
	 * Sets the resource for this preferences file.
	 * If it is set to null there is nowhere to save the file.
	 * 
	 * @param storage_file the resource 
	 */
	public void setStorageLocation(PreferenceFile storage_file)
	{
		_storage_file = storage_file;
	}
	
	
	public File getFile()
	{
		// Returns null here, so save() and restore() need a storage location to be set, or an
		// override of this method.
		return null;
	}
	
	/**
	 * Gets the description to be stored at the top of the preferences file
	 * @return
	 */
	public String getDescription()
	{
		return _description;
	}

	
	/**
	 * Saves the preferences file to the storage location.
	 * 
	 * @throws IOException
	 */
	public final synchronized void save() throws IOException
	{
		File f;
		if(_storage_file != null)
		{
			f = _storage_file.getDestination();
		} else
		{
			f = getFile();
		}
		save(f);
	}
	
	@SuppressWarnings("resource")
	public synchronized void save(File f) throws IOException
	{
		FileOutputStream file;
		file = new FileOutputStream(f);
		try {
			store(file, getDescription());	// only handles complete files!
		} finally {
			file.close();
		}
	}
	
	/**
	 * Restores the preferences file
	 * from the storage location.
	 * @throws ClassNotFoundException 
	 * 
	 * @throws IOException
	 */
	public final synchronized void restore() throws IOException, ClassNotFoundException
	{
		if(_storage_file != null)
		{
			restore(_storage_file.getSource());
		} else
		{
			restore(getFile());
		}
	}
	
	/**
	 * Restores the preferences file
	 * from a specified location.
	 * @throws ClassNotFoundException 
	 * 
	 * @throws IOException
	 */
	public final synchronized void restore(File f) throws IOException, ClassNotFoundException
	{
		URL source = null;
		// A file that does not exist restores to empty properties instead of throwing.
		if (f.exists())
			source = f.toURL();
		restore(source);
	}
	/**
	 * Restores the preferences file
	 * from a specified location.
	 * @throws ClassNotFoundException 
	 * 
	 * @throws IOException
	 */
	public synchronized void restore(URL source) throws IOException, ClassNotFoundException
	{
		// Cleared first, so a null source leaves no stale values behind.
		clear(); // remove current settings
		
		if (source == null) return;
		
		InputStream in = source.openStream();
		try {
			load(in);	// only handles complete files!
		} finally {
			in.close();
		}
	}
	
	/**
	 * Stores an empty string in place of a null value.
	 */
	public void put(String property, String value)
	{
		// Hashtable rejects null values, so a null is stored as an empty string.
		if(value == null)
		{
			value = "";
		}
		super.put(property, value);
	}


    /**
     * Searches for the property with the specified key in this property list.
     * If the key is not found in this property list, only then it checks the default property list
     * recursively.
     * If the int value is not found in this property list, then the default value is used.
     *
     * @param      name          the property key.
     * @param default_value the default value to be returned.
     * @return     if required, the int value of the property with the name key.
     */
    @Override
    public int getIntProperty(String name, int default_value)
    {
        // getProperty also consults the defaults list, and a value found there is returned without
        // being written back.
        String value = getProperty(name);
        if (value != null)
        {
        	try {
        		return Integer.parseInt(value);
        	} catch (Exception e) {
        		// fall thinough
        	}
        }
        // property is missing or invalid

        setProperty(name, Integer.toString(default_value));
        return default_value;
    }

    /**
     * Sets the int value for the named property.
     */
    @Override
    public void setIntProperty(String name, int value ) {
        setProperty(name,Integer.toString(value));
    }

    /**
     * Searches for the property with the specified key in this property list.
     * If the key is not found in this property list, only then it checks the default property list
     * recursively.
     * If the boolean value is not found then the default value is used.
     *
     * @param      name          the property key.
     * @param default_value the default value to be returned.
     * @return     if required, the boolean value of the property with the name key.
     */
    @Override
    public boolean getBooleanProperty(String name, boolean default_value)
    {
        String my_string = getProperty(name);
        if (my_string == null)
        {
            // Only a missing value is replaced by the default; an unparsable one stays in the
            // file.
            put(name, Boolean.toString(default_value));
            return default_value;
        }
        // Any text other than "true", in any case, reads as false.
        return Boolean.valueOf(my_string).booleanValue();
    }
    /**
     * Sets the boolean value for the named property.
     */
    @Override
    public void setBooleanProperty(String name, boolean value ) {
        setProperty(name,Boolean.toString(value));
    }

    /**
     * Searches for the property with the specified key in this property list.
     * If the key is not found in this property list, only then it checks the default property list
     * recursively.
     * If the string value is not found then the default value is used.
     *
     * @param      name          the property key.
     * @param default_value the default value to be returned.
     * @return     if required, the string value of the property with the name key.
     */
    @Override
    public String getStringProperty(String name, String default_value)
    {
        String value = getProperty(name);
        // Unlike the int and boolean getters, a missing value is not written back.
        if (value == null)
        {
        	return default_value;
        }
		return value;
    }
    /**
     * Sets the string value for the named property.
     */
    @Override
    public void setStringProperty(String name, String value ) {
        setProperty(name, value);
    }

    @Override
    public void removeProperty(String name)
    {
    	// Removes only from this list; a value in the defaults list stays visible through
    	// getProperty.
    	remove(name);
    }
	static final long serialVersionUID = -8196358131424339135L;
}
