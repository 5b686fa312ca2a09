package com.dalvinia.windows.inet;

import com.dalvinia.util.ClassUtils;

import java.io.IOException;

/**
 * WinInet option codes and flag values, named as in wininet.h, and the process-wide option
 * calls. The constant names are looked up by their prefixes to print option codes and flags.
 */
public final class WinInetOptions
{
	private WinInetOptions() {}

	/**
	 * @return the name of the INTERNET_OPTION_ constant with the given code, for logging
	 */
	public static String lookupOptionName(int option)
	{
		return ClassUtils.findConstant(WinInetOptions.class, "INTERNET_OPTION_", option);
	}

	/**
	 * Tells WinInet, and so every browser using it, that the Internet settings have changed and
	 * must be reread (InternetSetOption with INTERNET_OPTION_SETTINGS_CHANGED and
	 * INTERNET_OPTION_REFRESH).
	 */
	public static native void notifySettingsChanged() throws IOException;

	// Options of InternetQueryOption, InternetSetOption and IWinInetInfo::QueryOption
	public static final int INTERNET_OPTION_CONNECT_RETRIES = 3;
	public static final int INTERNET_OPTION_REQUEST_FLAGS = 23;
	public static final int INTERNET_OPTION_SECURITY_FLAGS = 31;
	public static final int INTERNET_OPTION_SETTINGS_CHANGED = 39;
	public static final int INTERNET_OPTION_REFRESH = 37;
	public static final int INTERNET_OPTION_HTTP_VERSION = 59;
	public static final int INTERNET_OPTION_MAX_CONNS_PER_SERVER = 73;
	public static final int INTERNET_OPTION_MAX_CONNS_PER_1_0_SERVER = 74;
	public static final int INTERNET_OPTION_PER_CONNECTION_OPTION = 75;

	// Per-connection options (INTERNET_PER_CONN_OPTION.dwOption)
	public static final int INTERNET_PER_CONN_FLAGS = 1;
	public static final int INTERNET_PER_CONN_PROXY_SERVER = 2;
	public static final int INTERNET_PER_CONN_PROXY_BYPASS = 3;
	public static final int INTERNET_PER_CONN_AUTOCONFIG_URL = 4;
	public static final int INTERNET_PER_CONN_AUTODISCOVERY_FLAGS = 5;
	public static final int INTERNET_PER_CONN_AUTOCONFIG_SECONDARY_URL = 6;
	public static final int INTERNET_PER_CONN_AUTOCONFIG_RELOAD_DELAY_MINS = 7;
	public static final int INTERNET_PER_CONN_AUTOCONFIG_LAST_DETECT_TIME = 8;
	public static final int INTERNET_PER_CONN_AUTOCONFIG_LAST_DETECT_URL = 9;

	// Flags of INTERNET_PER_CONN_FLAGS
	public static final int PROXY_TYPE_DIRECT = 1;
	public static final int PROXY_TYPE_PROXY = 2;
	public static final int PROXY_TYPE_AUTO_PROXY_URL = 4;
	public static final int PROXY_TYPE_AUTO_DETECT = 8;

	// Flags of INTERNET_PER_CONN_AUTODISCOVERY_FLAGS
	public static final int AUTO_PROXY_FLAG_USER_SET = 1;
	public static final int AUTO_PROXY_FLAG_ALWAYS_DETECT = 2;
	public static final int AUTO_PROXY_FLAG_DETECTION_RUN = 4;
	public static final int AUTO_PROXY_FLAG_MIGRATED = 8;
	public static final int AUTO_PROXY_FLAG_DONT_CACHE_PROXY_RESULT = 0x10;
	public static final int AUTO_PROXY_FLAG_CACHE_INIT_RUN = 0x20;
	public static final int AUTO_PROXY_FLAG_DETECTION_SUSPECT = 0x40;
}
