package com.dalvinia.windows.process;

/**
 * The STARTUPINFO settings of a new Windows process: the desktop it runs on, its console title
 * and how its first window is shown. The native CreateProcess calls read the fields; a null
 * StartupInfo starts the process with the defaults.
 */
public class StartupInfo
{
	/** @param desktop the "station\desktop" name the process runs on, or null for the caller's */
	public void setDesktop(String desktop) { _desktop = desktop; }

	public void setTitle(String title) { _title = title; }

	/** Sets the SW_* show command of the first window, and the STARTF_USESHOWWINDOW flag. */
	public void setShowWindow(int show_window)
	{
		_show_window = show_window;
		_flags |= STARTF_USESHOWWINDOW;
	}

	String _desktop = null;
	String _title = null;
	int _flags = 0;
	int _show_window = 0;

	public static final int STARTF_USESHOWWINDOW = 0x00000001;
	public static final int SW_HIDE = 0;
	public static final int SW_SHOWNORMAL = 1;
	public static final int SW_SHOWMINNOACTIVE = 7;
}
