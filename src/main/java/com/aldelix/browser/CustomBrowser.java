package com.aldelix.browser;

/**
 * A custom browser/executable configuration.
 */
public class CustomBrowser extends Browser {
	public CustomBrowser(String name, String path) {
		// Custom browsers never carry a version.
		super(name, null, path);
	}
	
	/** 
	 * Creates a new browser configuration for a browser found by auto-discovery.  It is marked as auto-discovered,
	 *  uses the system settings and continues recording after its process exits.
	 * 
	 * @param name The discovered browser's name
	 * @param path The executable's path
	 */
	public static Browser newAutodiscoveredBrowser(String name, String path) {
		CustomBrowser result = new CustomBrowser(name, path);
		result._autodiscovered = true;
		result.setUseSystemSettings(true);
		result.setContinueRecordingAfterProcessExit(true);
		return result;
	}

	@Override
	public String getDescription() {
		return getName();
	}
	
	@Override
	public boolean isAutoDiscovered() {
		return _autodiscovered;
	}

	/**
	 * Custom executables have no known cache location, so nothing is cleared.
	 */
	@Override
	public void clearCache() {}

	@Override
	public void clearCookies() {}
	
	/**
	 * False for user-created entries; only newAutodiscoveredBrowser() sets it.
	 */
	private boolean _autodiscovered = false;
	private static final long serialVersionUID = -2558778899652369212L;
	
}
