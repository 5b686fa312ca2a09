package com.dalvinia.windows.ras;

/**
 * The properties of a RAS phonebook entry, as read by the native RasGetEntryProperties call.
 */
public class RasEntry {

	RasEntry(String device_name, String device_type, int options, int type) {
		_device_name = device_name;
		_device_type = device_type;
		_options = options;
		_type = type;
	}

	public String getDeviceName() {
		return _device_name;
	}

	public String getDeviceType() {
		return _device_type;
	}

	/** @return the RASEO_* option flags of the entry */
	public int getOptions() {
		return _options;
	}

	/** @return the RASET_* type of the entry, such as 2 for a VPN */
	public int getType() {
		return _type;
	}

	private final String _device_name;
	private final String _device_type;
	private final int _options;
	private final int _type;
}
