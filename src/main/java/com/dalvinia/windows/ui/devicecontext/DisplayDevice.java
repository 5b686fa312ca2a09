package com.dalvinia.windows.ui.devicecontext;

/**
 * A display device as reported by the Win32 EnumDisplayDevices call (DISPLAY_DEVICE). The
 * native side fills the fields.
 */
public final class DisplayDevice
{
	DisplayDevice(String device_name, String device_string, int state_flags, String device_id, String device_key)
	{
		_device_name = device_name;
		_device_string = device_string;
		_state_flags = state_flags;
		_device_id = device_id;
		_device_key = device_key;
	}

	/**
	 * @param flag a DISPLAY_DEVICE_* state flag, such as 1 for DISPLAY_DEVICE_ATTACHED_TO_DESKTOP
	 * @return true if the device has all bits of the flag set
	 */
	public boolean hasStateFlag(int flag)
	{
		return (_state_flags & flag) == flag;
	}

	@Override
	public String toString()
	{
		return _device_name + " (" + _device_string + ")";
	}

	/** The device name, such as \\.\DISPLAY1, passed to ChangeDisplaySettingsEx. */
	public final String _device_name;
	public final String _device_string;
	public final int _state_flags;
	public final String _device_id;
	public final String _device_key;
}
