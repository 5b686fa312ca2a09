package com.dalvinia.privilege;

/**
 * Statically maintains the current license version.
 *
 */
public class CurrentLicenseVersion 
{
	/** version number */
	private static int VERSION = 66000;
	
	/**
	 * Returns the current version number.
	 */
	public static int get()
	{
		return VERSION;
	}
	
	/**
	 *  Set the current version number. This is a static setting maintained across instantiations of this class. 
	 */
	public static void set(int version)
	{
		CurrentLicenseVersion.VERSION = version;
	}
}
