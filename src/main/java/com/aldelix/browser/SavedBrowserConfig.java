package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Read and writes the browser name and proxy settings to the disk 
 * 
 *
 */
public class SavedBrowserConfig {

	private String _browserName;
	private BrowserProxySettings _settings;
	private File _source;
	private String fileLocation;
	
	/**
	 * The file is SavedBrowser.cfg in the preferences directory; nothing is read until open().
	 */
	public SavedBrowserConfig()
	{
		_browserName = "";
		_settings = null;
		fileLocation = SystemProperties.getPreferencesFileLocation();
		_source = new File(fileLocation, "SavedBrowser.cfg");
	}
	
	/** Reads the saved browser information from the disk
	 * 
	 * @return true if non-null values are read
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public boolean open() throws IOException, ClassNotFoundException {
		if (!_source.exists())
			return false;
		// Expects a String name followed by a BrowserProxySettings. A name of a single space,
		// which saveEmpty writes, returns false, and so does any other layout. A missing file also
		// returns false; read errors propagate.
		ObjectInputStream fileIn = new ObjectInputStream( new BufferedInputStream( new FileInputStream( _source ) ) );
		try {
			Object o = fileIn.readObject();
			if ( o == null )
				return false;
			if ( o instanceof String ) {
				_browserName = (String)o;
				if ( _browserName.equals(" ") )
					return false;
				o = fileIn.readObject();
				if ( o instanceof BrowserProxySettings ) {
					_settings = (BrowserProxySettings)o;
					return true;
				}
				else
					return false;
			}
			else
				return false;
		} finally {
			fileIn.close();
		}
	}
	
	/** Sets the information that is to be saved
	 * 
	 * @param name
	 * @param bps
	 */
	public void setBrowser(String name, BrowserProxySettings bps) {
		_browserName = name;
		_settings = bps;
	}
	
	/**
	 * @param name
	 * @return true if the information stored matches name 
	 */		
	public boolean isBrowser(String name) {
		return _browserName.equals(name);
	}
	
	public String getBrowserName() {
		return _browserName;
	}
	
	public BrowserProxySettings getSettings() {
		return _settings;
	}
	
	/**
	 * Overwrites the file. Null settings are written as null, and open() then returns false.
	 */
	public void save() throws IOException {
		ObjectOutputStream fileOut = createOutputStream();
		fileOut.writeObject(_browserName);
		fileOut.writeObject(_settings);
		fileOut.close();
	}
	
	private ObjectOutputStream createOutputStream() throws IOException {
		return new ObjectOutputStream( new BufferedOutputStream( new FileOutputStream( _source ) ) );
	}
	
	/**
	 * Serializes a single-space string as both the browserName and the setting. 
	 * Note that readObject will still return non-null values when called
	 * @throws IOException
	 */
	public void saveEmpty() throws IOException {
		ObjectOutputStream fileOut = createOutputStream();
		// writeUnshared writes the second " " as a new object rather than as a back-reference to
		// the first.
		fileOut.writeUnshared(" ");
		fileOut.writeUnshared(" ");
		fileOut.close();
	}
}
