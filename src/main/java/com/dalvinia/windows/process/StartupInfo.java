package com.dalvinia.windows.process;

/**
 * The STARTUPINFO settings of a new Windows process, read by the native CreateProcess calls of
 * WindowsSystem: the desktop it runs on, its console title and how its first window is shown
 * (used when STARTF_USESHOWWINDOW is in the flags). A null StartupInfo starts the process with
 * the caller's settings.
 */
public class StartupInfo
{
	/** The "station\desktop" name, or null for the caller's desktop. */
	String _desktop = null;
	/** The console title, or null for the executable's name. */
	String _title = null;
	/** STARTF_* flags */
	int _flags = 0;
	/** SW_* show command */
	int _show_window = 0;

	public static final int STARTF_USESHOWWINDOW = 0x00000001;
}
