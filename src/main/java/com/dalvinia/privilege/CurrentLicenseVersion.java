package com.dalvinia.privilege;

/**
 * keep track of the current license version when Privileges are being evaluated
 */
public class CurrentLicenseVersion {
	
	/**
	 * return the current license version that is in scope
	 */
	public static int get() {
		// One static value is shared by all threads, with no synchronization.
		return VERSION;
	}

	/**
	 * set the current license version that is in scope
	 * @param versionCode
	 */
	public static void set(int versionCode) {
		VERSION = versionCode;
	}
	
	// default license version
	private static int VERSION = 66000;
}
