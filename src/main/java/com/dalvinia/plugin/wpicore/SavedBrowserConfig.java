/*
 * Persists the last used browser name and its proxy settings as two serialized objects in
 * SavedBrowser.cfg in the preferences directory. save writes them in the order open reads them
 * back. saveEmpty writes a single space in place of both, which open treats as no saved browser.
 */
package com.dalvinia.plugin.wpicore;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores the last used browser name and its proxy settings
 * in the preferences directory.
 */

public class SavedBrowserConfig {
	
	public boolean open() throws IOException, ClassNotFoundException {
		
		// Returns false for a missing file, a null or non-String name, the " " marker, or a second
		// object that is not BrowserProxySettings. It returns true only once both objects are
		// read.
		if (!_source.exists()) {
			return false;
		}
		
		FileInputStream fis = new FileInputStream(_source);
		try {
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
		
		Object browserName = ois.readObject();
		if (browserName == null) {
			return false;
		}
		
		if (browserName instanceof String) {
			// Assigned before the marker check, so after reading an emptied file getBrowserName
			// returns " " even though open returns false.
			_browserName = (String) browserName;	
		} else {
			return false;
		}
		
		if (_browserName.equals(" ")) {
			return false;
		}

		Object settings = ois.readObject();
		if (settings instanceof BrowserProxySettings) {
			_settings = (BrowserProxySettings) settings;
		} else {
			return false;
		}
		
		
		ois.close();
		return true;
		} finally {
			// Closes the file on every path, including the early false returns.
			fis.close();
		}
	}
	
	public void setBrowser(String name, BrowserProxySettings settings){
		_browserName = name;
		_settings = settings;			
	}
	
	public boolean isBrowser(String browserName) {
		return _browserName.equals(browserName);
	}

	public String getBrowserName() {
		return _browserName;
	}
	
	public BrowserProxySettings getSettings() {
		return _settings;
	}
	
	public void save() throws IOException{
		
		ObjectOutputStream oos = createOutputStream();
		
		// browser name followed by its proxy settings
		oos.writeObject(_browserName);
		oos.writeObject(_settings);
		oos.close();
	}
	
	private ObjectOutputStream createOutputStream() throws IOException {
		return new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(_source)));		
	}
	
	/**
	 * This method saves an empty file so that no last browser will be used
	 */
	public void saveEmpty() throws IOException {
		
		ObjectOutputStream oos = createOutputStream();

		// Only the first space is read back; open returns false before reaching the second.
		oos.writeUnshared(" ");
		oos.writeUnshared(" ");
		oos.close();

	}
	
	private String _browserName = "";
	private BrowserProxySettings _settings = null;
	private String fileLocation = SystemProperties.getPreferencesFileLocation();
	private File _source = new File(fileLocation, "SavedBrowser.cfg");

}
