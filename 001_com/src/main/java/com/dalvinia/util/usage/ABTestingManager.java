package com.dalvinia.util.usage;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * this class is responsible for managing A/B tester installations.
 *  
 *
 */
public class ABTestingManager
{
	
	/**
	 * Holds the stored choice, which should be A or B; anything else read from it is treated as
	 * broken data.
	 */
	private final File _ab_preferences_file;
	
	private ABTestingManager(File ab_preferences_file)
	{
		_ab_preferences_file = ab_preferences_file;
		
	}
	 
	/**
	 * True when this installation is in group A. Also records the mode, or "problem", on the
	 * session log.
	 */
	public boolean getCurrentABPreference()
	{
		return getCurrentABPreference(A, B);		
	}
	
	/**
	 * By default, the first of the two strings is the correct one.
	 * @param a
	 * @param b
	 * @return true if the stored preference is a
	 */
	private boolean getCurrentABPreference(String a, String b) {

		//If we don't yet have a string file, choose one (a or b), arbitrarily.
		if(!_ab_preferences_file.exists()){
			createABPreference(a, b);			
		}
		
		// The value is read back rather than taken from the choice, so a failed write shows up as
		// a mismatch.
		String ab_string = readABPreference();
		
		//If the file doesn't exist, or has empty/broken data, then make a new one.
		if(!a.equals(ab_string) && !b.equals(ab_string)){
			createABPreference(a, b);
			ab_string = readABPreference();
		}
		boolean rval;

		//If we can't read the a/b file, then something is broken, and we are neither a nor b.
		if(!a.equals(ab_string) && !b.equals(ab_string)){
			rval = false;
			UsageLoggingManager.getInstance().getSessionLog().setABTestingMode("problem");
		}
		//IF we're not a, we're b.
		else {
			rval = a.equals(ab_string);
			UsageLoggingManager.getInstance().getSessionLog().setABTestingMode(ab_string);
		}
		
		return rval;
	}
	
	private void createABPreference(String a, String b)
	{
		// Math.random() is in [0, 1), so A and B are each picked about half the time.
		double d = Math.random();
		String val = d >= .5 ? a : b;
		Debug.log.out("ABTestingManager: Choosing whether or not we are A or B.  Choose '"+val+"'.");
		try{
			FileUtilities.saveTextFile(_ab_preferences_file, val);
		} catch (IOException e) {
			Debug.log.out("ABTestingManager - ",e);
		}

	}
	
	private String readABPreference()
	{
		String rval = null;

		try{
			rval = FileUtilities.loadTextFile(_ab_preferences_file);
			Debug.log.out("ABTestingManager: We are '" +  rval +"'.");
			
		} catch (IOException e) {
			Debug.log.out("ABTestingManager - ",e);
		}	
		return rval;
		
	}
	
	/**
	 * Builds a new manager on every call, and all of them share ab.txt. mkdir creates only the
	 * last folder level.
	 */
	public static ABTestingManager getInstance()
	{
		
		File prefs_folder = WPTFileUtilities.getPrefsFolder();
		if (!prefs_folder.exists()) prefs_folder.mkdir();
		File iid_file = new File(prefs_folder, "ab.txt");
		return new ABTestingManager(iid_file);		
	}
	
	public static final String A = "a";
	public static final String B = "b";



}
