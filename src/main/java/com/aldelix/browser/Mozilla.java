package com.aldelix.browser;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NameValuePairArray;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.MozillaIgnoreListProxyCalculator;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class Mozilla
extends Browser
{
	protected String _profile_path;
	protected String _local_profile_path;
	protected String _prefs_filename;

	protected Mozilla(String display_name, String version, String path)
	{
		super(display_name, version, path);
		// -no-remote starts a separate instance instead of handing the launch to one already
		// running.
		ArrayList browser_args = new ArrayList();
		browser_args.add("-no-remote");
		setArgs(browser_args);

		// Versions 3.6.4 and later default to system proxy settings; an unparsable version counts
		// as older.
		setUseSystemSettings(browserVersionDefaultsToUseSystemSettings());

		// By default, clear cache & cookies
		setClearCache(true);
		setClearCookies(true);
	}

	/**
	 * @return true if this version of Mozilla (3.6.4 or later) defaults to using system settings
	 */
	private boolean browserVersionDefaultsToUseSystemSettings()
	{
		ExtractedVersion version = Browser.extractVersion(getVersion());
		if (version == null)
			return false;
		return version.atLeast(3, 6, 4);
	}

	public void setCurrentProxySettings(BrowserLaunchContext blc) throws Exception
	{
		// With system settings the base class saves the proxy; otherwise it is written into
		// prefs.js.
		if (getUseSystemSettings())
			super.setCurrentProxySettings(blc);
		else
			writePreferenceFile();
	}

	public void reinitializeOriginalProxySettings() throws Exception
	{
		// An unreadable prefs.js is reported as an exception rather than falling back to defaults.
		boolean prefs_read = readPreferenceFile();
		if (!prefs_read)
		{
			throw new Exception ("Could not determine proxy settings from preferences file " +
					_prefs_filename);
		}
		// The reading of the preference file sets the "use system settings" flag
		// so we want to use that boolean value.
		setUseSystemSettings(_settings.getUseSystemSettings());
		if (_settings.getUseSystemSettings())
		{
			// Get any additional system-specific proxy settings
			super.reinitializeOriginalProxySettings();
		}
	}

	public void clearCache()
	{
		String local_cache_path = System.getenv("LOCALAPPDATA");
		String cache_path = System.getenv("APPDATA");
		String user_profile = System.getenv("USERPROFILE");

		// Safeguard deletion attempt
		try
		{
			// The profile path needs at least three ancestors; with fewer, a getParentFile call
			// returns null and the exception is logged below instead of anything being deleted.
			File profile = new File(_profile_path);
			File parent1 = profile.getParentFile();
			File parent2 = parent1.getParentFile();
			File parent3 = parent2.getParentFile();

			ArrayList paths = new ArrayList();
			paths.add(local_cache_path);
			paths.add(cache_path);
			paths.add(user_profile + "\\Local Settings\\Application Data\\");
			for (int x = 0; x < paths.size(); x++)
			{
				String path = (String)(paths.get(x));
				if ((path == null) || (path.length() == 0))
					continue;
				// The last four names of the profile path are re-rooted under each base folder.
				// For a profile at ...\Roaming\Mozilla\Firefox\Profiles\x.default the candidate is
				// %LOCALAPPDATA%\Mozilla\Firefox\Profiles\x.default, then the same under APPDATA
				// and under Local Settings.
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(path);
				sbuf.append("\\");
				sbuf.append(parent3.getName());
				sbuf.append("\\");
				sbuf.append(parent2.getName());
				sbuf.append("\\");
				sbuf.append(parent1.getName());
				sbuf.append("\\");
				sbuf.append(profile.getName());

				String addition[] = new String[] {"Cache", "cache"};
				for (int y = 0; y < addition.length; y++)
				{
					File fcache = new File(sbuf.toString(), addition[y]).getCanonicalFile();
					// getCanonicalFile resolves links and dot segments, so the name is checked
					// again on the resolved path rather than on the one built above.
					if ((fcache.getName().equals("Cache")) || 
						(fcache.getName().equals("cache")))
					{
						// Only delete a cache folder that lies deep enough in the tree
						File _fcache = fcache;
						int count = 0;
						while (_fcache != null)
						{
							_fcache = _fcache.getParentFile();
							count++;
						}
						if ((count >= 9) && (fcache.exists()))
						{
							FileUtilities.deleteDirectoryContents(fcache);
							// Only the first existing cache folder is emptied; the remaining
							// spellings and base folders are not tried after it.
							return;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Debug.log.out("Encountered something unexpected while " +
					"trying to delete Firefox cache.", ex);
		}
	}

	public void backupCookies(String backup_dir)
	{
		try
		{
			String file_sep = System.getProperties().getProperty("file.separator");
			// Any earlier backup is removed before copying; a copy failure is only logged.
			File fnew = new File(backup_dir + file_sep + COOKIE_FILENAME);
			if (fnew.exists())
				fnew.delete();

			FileUtilities.copyFile(new File(_profile_path + file_sep + COOKIE_FILENAME), fnew);
		}
		catch (Exception ex)
		{
			Debug.log.out("Mozilla.backupCookies(): ", ex);
		}
	}

	public void clearCookies()
	{
		try
		{
			String file_sep = System.getProperties().getProperty("file.separator");
			File f = new File(_profile_path + file_sep + COOKIE_FILENAME);
			if (f.exists())
				f.delete();
		}
		catch (Exception ex)
		{
			Debug.log.out("Mozilla.clearCookies(): ", ex);
		}
	}

	public void restoreCookies(String backup_dir)
	{
		try
		{
			String file_sep = System.getProperties().getProperty("file.separator");
			File fnew = new File(_profile_path + file_sep + COOKIE_FILENAME);
			if (fnew.exists())
				fnew.delete();

			File fold = new File(backup_dir + file_sep + COOKIE_FILENAME);
			if (fold.exists())
				FileUtilities.copyFile(fold, fnew);

			// The backup is deleted after restoring, so each backup is restored at most once.
			fold.delete();
		}
		catch (Exception ex)
		{
			Debug.log.out("Mozilla.restoreCookies(): ", ex);
		}
	}

	/**
	 * We haven't figured out a consistent approach to
	 * retrieving all levels of proxy information from the
	 * various installation of Mozilla.  We can retrieve
	 * and store the whole set of parameters, then update
	 * the items we care about.
	 */
	protected boolean readPreferenceFile()
	{
		parsePreferenceFile();
		if (_prefs == null)
			return false;

		// Make sure we have a valid set of proxy preferences

		// proxy type
		// 0 - direct
		// 1 - manual
		// 2 - auto proxy
		// 5 - use system settings
		boolean use_proxy = false;
		Integer proxy_type = (Integer)(_prefs.getValue(PREFS_PROXY_TYPE));
		// A missing network.proxy.type on 3.6.4 or later means system settings, the same as an
		// explicit 5. This path returns before the ignore calculator is updated.
		if (((proxy_type == null) && (browserVersionDefaultsToUseSystemSettings())) || 
			((proxy_type != null) && (proxy_type.intValue() == 5)))
		{
			// We don't care about the information in the Mozilla
			// proxy preferences store if it doesn't consult it on startup.
			BrowserProxySettings settings =
				BrowserProxySettings.newUsingSystemSettings("Mozilla");
			setOriginalProxySettings(settings);
			setProxySettings(settings);
			return true;
		}
		if (proxy_type != null && (proxy_type.intValue() == 1 || proxy_type.intValue() == 2))
		{
			if (_debug_discovery)
				Debug.log.out("  use_proxy = true");
			use_proxy = true;
		}

		// Add each proxy
		ArrayList proxy_protocols = new ArrayList();
		String http = (String)(_prefs.getValue(PREFS_PROXY_HTTP));
		if (http != null)
		{
			// Entries take the form protocol=host:port, e.g. host proxy with port 8080 gives
			// "http=proxy:8080", which writePreferenceFile splits on '=' and ':'.
			http = "http=" + http + ":" + _prefs.getValue(PREFS_PROXY_HTTP_PORT);
			if (_debug_discovery && use_proxy)
				Debug.log.out("  HTTP proxy: " + http);
			proxy_protocols.add(http);
		}

		String https = (String)(_prefs.getValue(PREFS_PROXY_SSL));
		if (https != null)
		{
			https = "https=" + https + ":" + _prefs.getValue(PREFS_PROXY_SSL_PORT);
			if (_debug_discovery && use_proxy)
				Debug.log.out("  SSL proxy: " + https);
			proxy_protocols.add(https);
		}

		String socks = (String)(_prefs.getValue(PREFS_PROXY_SOCKS));
		if (socks != null)
		{
			socks = "socks=" + socks + ":" + _prefs.getValue(PREFS_PROXY_SOCKS_PORT);
			if (_debug_discovery && use_proxy)
				Debug.log.out("  Socks proxy: " + socks);
			proxy_protocols.add(socks);
		}

		// Proxy exceptions
		ArrayList exceptions = new ArrayList();
		String no_proxies = (String)(_prefs.getValue(PREFS_PROXY_EXCEPTIONS));
		if (no_proxies != null)
		{
			StringTokenizer st = new StringTokenizer(no_proxies, ", ");
			while (st.hasMoreTokens())
				exceptions.add(st.nextToken());
		}

		String auto = (String)(_prefs.getValue(PREFS_PROXY_AUTOCONFIG));
		// An empty autoconfig URL counts as none, as does one kept while the proxy type is not
		// auto proxy (2). With a URL in use, the per-protocol proxies are not passed on.
		if ((auto != null) && (auto.length() > 0) &&
			(proxy_type != null) && (proxy_type.intValue() == 2))
		{
			BrowserProxySettings settings =
				new BrowserProxySettings(use_proxy, null, exceptions, false, false, "Mozilla");
			settings.setAutoProxy(auto);
			settings.setUseAutoProxy(true);
			setOriginalProxySettings(settings);
			setProxySettings(settings);
		}
		else
		{
			BrowserProxySettings settings =
				new BrowserProxySettings(use_proxy, proxy_protocols, exceptions, false, false, "Mozilla");
			setOriginalProxySettings(settings);
			setProxySettings(settings);
		}

		if (exceptions.size() > 0)
		{
			MozillaIgnoreListProxyCalculator ilpc = new MozillaIgnoreListProxyCalculator(exceptions);
			setProxyIgnoreCalculator(ilpc);
		}
		else
		{
			// Make sure to clear any previous ProxyIgnoreCalculator
			setProxyIgnoreCalculator(null);
		}

		return true;
	}

	private void writePreferenceFile()
	{
		// Later checks override earlier ones, so the precedence is system settings (5), then auto
		// proxy (2), then manual (1), else direct (0). On 3.6.4 and later a missing
		// network.proxy.type reads back as 5, so direct has to be written out there, while 5 is
		// left implicit.
		Integer proxy_type = new Integer(0);
		if (_settings.useProxy())
			proxy_type = new Integer(1);
		if (_settings.useAutoProxy())
			proxy_type = new Integer(2);
		if (_settings.getUseSystemSettings())
			proxy_type = new Integer(5);

		String no_proxies = null;
		if (_settings.getProxyExceptions() != null)
			for (Iterator i = _settings.getProxyExceptions().iterator(); i.hasNext();)
				no_proxies = (no_proxies == null ? "" : no_proxies + ", ") + i.next();

		// Separate the http & ssl proxies
		String httpproxy = null;
		String sslproxy = null;
		Integer httpport = null;
		Integer sslport = null;
		String socksproxy = null;
		Integer socksport = null;
		ArrayList proxy_protocols = _settings.getProxyProtocols();
		if (proxy_protocols != null)
		{
			for (Iterator i = proxy_protocols.iterator(); i.hasNext();)
			{
				String protocol = (String)(i.next());
				// Entries have the form name=host:port, e.g. "http=proxy:8080" yields http, proxy
				// and 8080. An entry with fewer tokens throws NoSuchElementException out of this
				// method.
				StringTokenizer st = new StringTokenizer(protocol, "=:");
				st.nextToken();		// protocol name
				String proxy_host = st.nextToken();
				String proxy_port = st.nextToken();

				// "https=" does not start with "http=" because the fifth characters differ, so the
				// two branches never overlap. Other protocols are ignored here.
				if (protocol.startsWith("http="))
				{
					httpproxy = proxy_host;
					httpport = new Integer(proxy_port);
				}
				else if (protocol.startsWith("https="))
				{
					sslproxy = proxy_host;
					sslport = new Integer(proxy_port);
				}
				else if (protocol.startsWith("socks="))
				{
					socksproxy = proxy_host;
					socksport = new Integer(proxy_port);
				}
			}
		}

		PrintWriter out = null;
		try
		{
			String filesep = System.getProperties().getProperty("file.separator");
			String path = _profile_path + filesep + _prefs_filename;
			// FileOutputStream truncates prefs.js. If it cannot be opened, the file is left as it
			// was and the failure is reported to the caller.
			out = new PrintWriter(new FileOutputStream(path));

			if (_debug_browser_launch)
				Debug.log.out("Mozilla.writePreferenceFile(): " + path);

			// Every proxy key read from the file is skipped here and rewritten after the loop from
			// _settings, so no old proxy value survives.
			// Raw lines stored under NullPlaceHolder keys are printed unchanged.
			for (Enumeration e = _prefs.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				Object value = _prefs.getValue(key);
				if (key instanceof NullPlaceHolder)
					out.println(value);
				else if ((key.equals(PREFS_PROXY_TYPE)) || (key.equals(PREFS_PROXY_EXCEPTIONS)))
					continue;
				else if ((key.equals(PREFS_PROXY_HTTP)) || (key.equals(PREFS_PROXY_SSL)) || 
					(key.equals(PREFS_PROXY_HTTP_PORT)) || (key.equals(PREFS_PROXY_SSL_PORT)) || 
					(key.equals(PREFS_PROXY_SOCKS)) || (key.equals(PREFS_PROXY_SOCKS_PORT)))
					continue;
				else if (key.equals(PREFS_PROXY_AUTOCONFIG))
					continue;
				else
					writePref(out, key, value);
			}

			// Write the proxy type only where it differs from the default of this browser version
			if ((proxy_type.intValue() == 1) || (proxy_type.intValue() == 2) ||
				((proxy_type.intValue() == 0) && (browserVersionDefaultsToUseSystemSettings())) ||
				((proxy_type.intValue() == 5) && (!browserVersionDefaultsToUseSystemSettings())))
				writePref(out, PREFS_PROXY_TYPE, proxy_type);
			if (httpproxy != null)
			{
				writePref(out, PREFS_PROXY_HTTP, httpproxy);
				writePref(out, PREFS_PROXY_HTTP_PORT, httpport);
			}
			if (sslproxy != null)
			{
				writePref(out, PREFS_PROXY_SSL, sslproxy);
				writePref(out, PREFS_PROXY_SSL_PORT, sslport);
			}
			if (socksproxy != null)
			{
				writePref(out, PREFS_PROXY_SOCKS, socksproxy);
				writePref(out, PREFS_PROXY_SOCKS_PORT, socksport);
			}
			if (no_proxies != null)
				writePref(out, PREFS_PROXY_EXCEPTIONS, no_proxies);

			if (_settings.getAutoProxy() != null)
			{
				writePref(out, PREFS_PROXY_AUTOCONFIG, _settings.getAutoProxy());
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Could not write proxy settings to preferences file " +
					_prefs_filename, e);
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	/**
	 * Strings are quoted and everything else is printed through toString, e.g.
	 * ("network.proxy.http_port", 8080) gives user_pref("network.proxy.http_port", 8080);
	 */
	private void writePref(PrintWriter out, Object name, Object value)
	{
		out.print("user_pref(\"");
		out.print(name);
		out.print("\", ");
		if (value instanceof String)
		{
			out.print("\"");
			out.print(value);
			out.print("\"");
		}
		else
			out.print(value);
		out.print(");\n");
	}

	/**
	 * Retrieve the proxy settings from the preferences file
	 */
	private void parsePreferenceFile()
	{
		LineNumberReader lnr = null;
		String filesep = System.getProperties().getProperty("file.separator");
		String path = _profile_path + filesep + _prefs_filename;
		if (_debug_browser_launch)
			Debug.log.out("Mozilla.parsePreferenceFile(): " + path);
		try
		{
			lnr = new LineNumberReader(new FileReader(new File(path)));
			// _prefs is replaced only once the file is open. If opening fails it keeps its earlier
			// content, which is null on first use and makes readPreferenceFile return false.
			_prefs = new NameValuePairArray();
			String line = null;
			while ((line = lnr.readLine()) != null)
			{
				try
				{
					if (line.startsWith("user") == false)
					{
						_prefs.put(new NullPlaceHolder(), line);
						continue;
					}

					// format should be user_pref("name", value);
					StringTokenizer st = new StringTokenizer(line, "()");
					if (st.hasMoreTokens() == false)
					{
						_prefs.put(new NullPlaceHolder(), "");
						continue;
					}
					st.nextToken();		// user_pref

					if (st.hasMoreTokens())
					{
						// Get the name="value"
						String nvpair = st.nextToken();
						int ndx = nvpair.indexOf(",");
						String name = nvpair.substring(0, ndx);
						if (name.charAt(0) == '"')
							name = name.substring(1, name.length() - 1);
						// Only network.* preferences are split into name and value; all other
						// lines are stored verbatim under their own NullPlaceHolder key so
						// writePreferenceFile can print them back.
						if (name.startsWith("network") == false)
						{
							_prefs.put(new NullPlaceHolder(), line);
							continue;
						}

						// The value may be a string ("value") or other primitive
						// (integer, boolean, etc.)
						String value = nvpair.substring(ndx + 2);		// skip the comma & space
						Object new_value = "?";
						if (value.charAt(0) == '"')
							new_value = value.substring(1, value.length() - 1);
						else
						{
							try
							{
								new_value = new Integer(value);
							}
							catch (NumberFormatException e)
							{
								try
								{
									// Boolean.valueOf does not throw; an unquoted value that is
									// not an integer becomes true only if it reads "true",
									// ignoring case, and false otherwise.
									new_value = Boolean.valueOf(value);
								}
								catch (Exception e2)
								{
									Debug.log.out("Mozilla.readPreferenceFile() - " + 
										"unknown data type: " + name + "=" + value);
								}
							}
						}
						_prefs.put(name, new_value);
					}
					else
						_prefs.put(new NullPlaceHolder(), line);
				}
				catch (Exception e)
				{
					Debug.log.out("Mozilla.parsePreferenceFile() - " + 
							"unable to parse preferences line: " + line);
				}
			}
		}
		catch (IOException e)
		{
			Debug.log.out("Mozilla.parsePreferenceFile() - " + 
					"unable to read prefs (" + path + ")", e);
		}
		finally
		{
			try
			{
				if (lnr != null)
					lnr.close();
			}
			catch (IOException e) {}
		}
	}

	public void setProfilePath(String profile_path)
	{
		_profile_path = profile_path;
	}	

	public void setPrefsFilename(String prefs)
	{
		_prefs_filename = prefs;
	}	

	protected NameValuePairArray _prefs = null;

	private static final long serialVersionUID = 8477540084573803310L;

	/***********************************************************************
	 * STATIC VARIABLES/METHODS
	 **********************************************************************/

	static public ArrayList<Mozilla> findInstallations()
	{
		// Null on platforms other than Windows, Linux, Solaris and OS X.
		iSystem sys = SystemFactory.getInstance().getSystem();
		if (sys.isWindows())
			return findInstallationsWindows();
		else if (sys.isLinux() || sys.isSolaris())
			return findInstallationsUnix();
		else if (sys.isOSX())
			return findInstallationsOSX();
		else
			return null;
	}

	/**
	 * Do we really want to go out and do all of this type of discovery
	 * if we're not running the Firefox browser?
	 */
	private static ArrayList<Mozilla> findInstallationsWindows()
	{
		ArrayList<Mozilla> results = new ArrayList<Mozilla>(5);
		for (int ndx = 0; ndx < MOZILLA_INSTALLATION_TYPES.length; ndx++)
		{
			MozillaInstallation mi = MOZILLA_INSTALLATION_TYPES[ndx];
			try
			{
				mi.discoverWindowsInstallations(results);
			}
			catch (NoSuchElementException nsee)
			{
				// I guess it's not installed, ignore
			}
			catch (IOException ioe)
			{
				if (_debug_discovery)
					Debug.log.out("Mozilla.findInstallationsWindows() - error searching for " +
						mi._name, ioe);
			}
		}
		// Eliminate duplicate installations (i.e. those found by both
		// the "Software\\mozilla.org\\Mozilla" and "Software\\Mozilla\\Mozilla Firefox"
		// searches).
		Set<String> installations = new HashSet<String>();
		// Duplicates are detected by executable path and the first one found is kept, so the order
		// of MOZILLA_INSTALLATION_TYPES decides which entry survives. Profiles that share one
		// executable also collapse to the first.
		for (Iterator<Mozilla> it = results.iterator(); it.hasNext();)
		{
			Mozilla m = it.next();
			String path = m.getPath();
			if (installations.contains(path))
				it.remove();
			else
				installations.add(path);
		}
		return results;
	}

	private static ArrayList findInstallationsUnix()
	{
		ArrayList installations = null;
		Browser browser = null;
		// ndx1 indexes both MOZILLA_INSTALLATION_TYPES and MOZILLA_EXECUTABLE_UNIX, and index 0
		// selects the mozilla output format, so the Mozilla and Netscape entries must stay first
		// and in this order.
		for (int ndx1 = 0; ndx1 < MOZILLA_INSTALLATION_TYPES.length; ndx1++)
		{
			String HOME = System.getProperty("user.home");
			File mozilla_profile_base = new File(HOME, MOZILLA_PROFILE_BASE_UNIX);
			Collection paths = findProfileFolders(mozilla_profile_base, MOZILLA_INSTALLATION_TYPES[ndx1]._profile_struct);
			for (Iterator i = paths.iterator(); i.hasNext();)
			{
				File f = (File)(i.next());
				String display_name = MOZILLA_INSTALLATION_TYPES[ndx1]._name;
				String profile_path = f.getAbsolutePath();
	
				// Get the version from the executable, and its install path
				String version = null;
				String path = null;
				iSystem sys = SystemFactory.getInstance().getSystem();
				try
				{
					// e.g.
					// $ mozilla -v
					// Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7) Gecko/20041222
					// or
					// Mozilla 1.7.3, Copyright (c) 1998-2000, Netscape Communications Corporation
					if (ndx1 == 0)
					{
						String output = sys.executeAndRead(MOZILLA_EXECUTABLE_UNIX[ndx1] + " -v");
						for (StringTokenizer st = new StringTokenizer(output, "\n\r"); st.hasMoreTokens();)
						{
							String line = st.nextToken();
							if (line.startsWith("Mozilla/"))
							{
								StringTokenizer st2 = new StringTokenizer(line, "()\n\r");
								st2.nextToken();	// Mozilla/5.0
								String platform = st2.nextToken();	// X11; U; Linux i686; en-US; rv:1.7
								StringTokenizer st3 = new StringTokenizer(platform, ";");
								st3.nextToken();	// X11
								st3.nextToken();	// U
								st3.nextToken();	// Linux i686
								st3.nextToken();	// en-US
								String revision = st3.nextToken();	// rv:1.7
								// Keeps the text after the colon, e.g. "rv:1.7" gives 1.7.
								version = revision.substring(revision.indexOf(':') + 1);
							}
							else if (line.startsWith("Mozilla "))
							{
								StringTokenizer st2 = new StringTokenizer(line, " ,\n\r");
								st2.nextToken();	// Mozilla
								version = st2.nextToken();	// 1.7.3
							}
						}
					}
					else	// netscape
					{
						String output = sys.executeAndRead(MOZILLA_EXECUTABLE_UNIX[ndx1] + " -v");
						for (StringTokenizer st = new StringTokenizer(output, "\n\r"); st.hasMoreTokens();)
						{
							String line = st.nextToken();
							if (line.startsWith("Mozilla"))
							{
								StringTokenizer st2 = new StringTokenizer(line, ", ");
								st2.nextToken();	// Mozilla/5.0
								st2.nextToken();	// (X11;
								st2.nextToken();	// U;
								st2.nextToken();	// Unix;
								st2.nextToken();	// en-US;
								st2.nextToken();	// rv:0.9.2)
								st2.nextToken();	// Gecko/20001108
								st2.nextToken();	// Netscape
								// This token has the form product/version, e.g. "Netscape6/6.2.3"
								// gives display name Netscape6 and version 6.2.3.
								String prod_ver = st2.nextToken();
								StringTokenizer st3 = new StringTokenizer(prod_ver, "/");
								display_name = st3.nextToken();
								version = st3.nextToken();
							}
						}
					}
				}
				catch (RuntimeException e)
				{
					Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
				}
				catch (IOException e)
				{
					Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
				}

				try
				{
					// Get the install path
					String output = sys.executeAndRead("which " + MOZILLA_EXECUTABLE_UNIX[ndx1]);
					// The first whitespace-separated token of the which output is taken as the
					// executable path.
					path = new StringTokenizer(output, " \n\r").nextToken();
				}
				catch (RuntimeException e)
				{
					Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
				}
				catch (IOException e)
				{
					Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
				}

				if ((version != null) && (path != null))
				{
					display_name = display_name + " (" +
						f.getParentFile().getName() + ")";
					Mozilla mozilla = new Mozilla(display_name, version, path);
					mozilla.setProfilePath(profile_path);
					mozilla.setPrefsFilename(MOZ_PREFS_FILENAME);

					if (_debug_discovery)
					{
						Debug.log.out("Found Mozilla installation (" + version + ") at " + path);
						Debug.log.out("  profile path is " + profile_path);
					}
					boolean valid = mozilla.readPreferenceFile();
					if (valid)
					{
						if (installations == null)
							installations = new ArrayList();
						installations.add(mozilla);
						// String.compareTo keeps the lexically smallest version, e.g. "1.7.3" over
						// "1.8"; that one is marked as the system default below.
						if (browser == null)
							browser = mozilla;
						else
							if (browser.getVersion().compareTo(mozilla.getVersion()) > 0)
								browser = mozilla;
					}
					else
					{
						if (_debug_discovery)
							Debug.log.out("  ...invalid :(");
					}
				}
			}
		}
		if (browser != null)
		{
			browser.setSystemDefault(true);
			if (_debug_discovery)
				Debug.log.out("Mozilla.findInstallationsUnix() - setting the system default browser: " +
					browser.toString());
		}
		// Null, not an empty list, when no valid profile was found.
		return installations;
	}

	private static ArrayList findInstallationsOSX()
	{
		ArrayList installations = null;
		try
		{
			iSystem sys = SystemFactory.getInstance().getSystem();
			// The last path found is kept for the following executables
			String path = null;
			// MOZILLA_EXECUTABLE_OSX[ndx] is paired with MOZILLA_INSTALLATION_TYPES[ndx], so the
			// first two entries of both arrays must correspond.
			for (int ndx = 0; ndx < MOZILLA_EXECUTABLE_OSX.length; ndx++)
			{
				String output = null;
				try
				{
					// The first line of the output gives us the path
					output = sys.executeAndRead("locate " + MOZILLA_EXECUTABLE_OSX[ndx]);
					LineNumberReader lnr = new LineNumberReader(new StringReader(output));
					String line = lnr.readLine();
					if (line != null)
						path = line;
				}
				catch (RuntimeException e)
				{
					Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
				}
				catch (IOException e)
				{
					Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
				}

				// e.g.
				 //   <key>CFBundleShortVersionString</key>
				 //   <string>1.9a3</string>
				OSXVersionParser ovp = new OSXVersionParser();
				// The version comes from Info.plist inside the bundle, e.g.
				// Mozilla.app/Contents/Info.plist.
				ovp.parse(path + MOZILLA_OSX_INFO);

				String display_name = MOZILLA_INSTALLATION_TYPES[ndx]._name;
				String version = ovp.getVersion();
				String HOME = System.getProperty("user.home");
				File mozilla_profile_base = new File(HOME, MOZILLA_PROFILE_BASE_OSX);
				Collection paths = findProfileFolders(mozilla_profile_base, MOZILLA_INSTALLATION_TYPES[ndx]._profile_struct);
				for (Iterator i = paths.iterator(); i.hasNext();)
				{
					File f = (File)(i.next());
					String profile_path = f.getAbsolutePath();
	
					if ((version != null) && (path != null))
					{
						Mozilla mozilla = new Mozilla(display_name, version, path);
						mozilla.setProfilePath(profile_path);
						mozilla.setPrefsFilename(MOZ_PREFS_FILENAME);

						if (_debug_discovery)
						{
							Debug.log.out("Found Mozilla installation (" + version + ") at " + path);
							Debug.log.out("  profile path is " + mozilla_profile_base);
						}
						boolean valid = mozilla.readPreferenceFile();
						if (valid)
						{
							if (installations == null)
								installations = new ArrayList();
							installations.add(mozilla);
						}
						else
						{
							if (_debug_discovery)
								Debug.log.out("  ...invalid :(");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Debug.log.out("Mozilla.findInstallationsUnix() - failed to read configuration.", e);
		}
		return installations;
	}

	/**
	 * Return the collection of Mozilla profile folders under
	 * the specified directory.
	 * 
	 * @param profile_base		The directory under which to search for
	 * 							profiles.
	 * @param structure			True if the profile_base path's structure
	 * 							is [nnnnnn].slt\prefs.js (i.e. seen on Windows).
	 * 							False if the structure is [nnnnnn]\prefs.js (i.e.
	 * 							seen on Linux & OSX).
	 * @return					A collection of File objects, one per profile
	 * 							path.
	 */
	static Collection<File> findProfileFolders(File profile_base, boolean structure)
	{
		// If we have a directory sitting in an installation location,
		// what do we do?  There's no simple way to get the username
		// and use that to determine the profile path.
		// Scan each folder in the base path to see if it contains
		// a prefs.js file (Linux, OSX) or a folder named [nnnnn].slt
		// containing a prefs.js file (Windows).
		if ((profile_base.exists() == false) || (profile_base.isDirectory() == false))
			return Collections.emptySet();

		// Only folders one level below profile_base are searched.
		File[] subfolders = profile_base.listFiles();
		Collection<File> profiles = new ArrayList<File>();
		for (int x = 0; x < subfolders.length; x++)
		{
			// Assume each subfolder is a profile path...
			if (subfolders[x].isDirectory() == false)
				continue;
	
			File[] possible_profiles = subfolders[x].listFiles();
			for (int y = 0; y < possible_profiles.length; y++)
			{
				// If we're dealing with [nnnnn].slt folders,
				// collect each of them as a profile.
				if (structure == true)
				{
					if (possible_profiles[y].getName().endsWith(".slt"))
					{
						profiles.add(possible_profiles[y]);
					}
				}
				else if (possible_profiles[y].getName().equals("prefs.js"))
				{
					profiles.add(subfolders[x]);
					break;
				}
			}
		}

		return profiles;
	}

	/** Debug flag for auto discovery of installed Mozilla browsers */
	public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");

	private static final String MOZILLA_PROFILE_BASE_UNIX = ".mozilla";
	private static final String MOZILLA_PROFILE_BASE_OSX = "Library/Mozilla/Profiles";
	private static final String MOZILLA_EXECUTABLE_UNIX[] = { "mozilla", "netscape" };
	private static final String MOZILLA_EXECUTABLE_OSX[] = { "Mozilla.app", "Netscape.app" };
	private static final MozillaInstallation[] MOZILLA_INSTALLATION_TYPES =
		new MozillaInstallation[] { new MozillaInstallation("Mozilla",  "SOFTWARE\\mozilla.org\\Mozilla", true, "Mozilla\\Profiles"),
									new MozillaInstallation("Netscape", "SOFTWARE\\Netscape\\Netscape 6", true, "Mozilla\\Profiles"),
									new MozillaInstallation("Firefox", "SOFTWARE\\Mozilla\\Mozilla Firefox", false, "Mozilla\\Firefox\\Profiles"),
									new MozillaInstallation("Minefield", "SOFTWARE\\Mozilla\\Minefield", false, "Mozilla\\Firefox\\Profiles")
									};
	private static final String MOZILLA_OSX_INFO = "/Contents/Info.plist";

	private static final String CACHE_DIRNAME1 = "Cache";
	private static final String CACHE_DIRNAME2 = "cache";

	private static final String COOKIE_FILENAME = "Cookies.txt";
	private static final String MOZ_PREFS_FILENAME = "prefs.js";

	private static final String PREFS_PROXY_HTTP = "network.proxy.http";
	private static final String PREFS_PROXY_HTTP_PORT = "network.proxy.http_port";
	private static final String PREFS_PROXY_SSL = "network.proxy.ssl";
	private static final String PREFS_PROXY_SSL_PORT = "network.proxy.ssl_port";

	private static final String PREFS_PROXY_TYPE = "network.proxy.type";
	private static final String PREFS_PROXY_SOCKS = "network.proxy.socks";
	private static final String PREFS_PROXY_SOCKS_PORT = "network.proxy.socks_port";
	private static final String PREFS_PROXY_EXCEPTIONS = "network.proxy.no_proxies_on";
	private static final String PREFS_PROXY_AUTOCONFIG = "network.proxy.autoconfig_url";

	/**
	 * Describes one kind of Mozilla-based browser installation.
	 */
	static class MozillaInstallation
	{
		public final String _name;
		private final String _windows_registry_root;
		private final String _windows_profile_base;
		public final boolean _profile_struct;

		/**
		 * 
		 * @param name				The name of the browser
		 * @param registry_root		The registry key location of this browser
		 * @param profile_struct	True if the profile_base path's structure
		 * 							is [nnnnnn].slt\prefs.js.
		 * 							False if the structure is [nnnnnn]\prefs.js.
		 * @param profile_base		The profile root, relative to the Windows
		 * 							application data folder.
		 */
		MozillaInstallation(String name, String registry_root, boolean profile_struct, String profile_base)
		{
			_name = name;
			_windows_registry_root = registry_root;
			_profile_struct = profile_struct;
			_windows_profile_base = profile_base;
		}

		public void discoverWindowsInstallations(Collection<Mozilla> results) throws IOException
		{
			// Figure out how much of the registry tree we can see
			ArrayList views = new ArrayList();
			iSystem sys = SystemFactory.getInstance().getSystem();
			if (sys instanceof XPSystem)
			{
				// 512 and 256 are the Windows KEY_WOW64_32KEY and KEY_WOW64_64KEY flags, ORed into
				// the access mask to choose the registry view. Systems other than XPSystem use 0,
				// the default view.
				views.add(new Integer(512));	// 32-bit registry view
				views.add(new Integer(256));	// 64-bit registry view
			}
			else
				views.add(new Integer(0));

			// A single Windows machine may have both 32-bit & 64-bit installations
			for (Iterator vi = views.iterator(); vi.hasNext();)
			{
				int view = ((Integer)(vi.next())).intValue();

				// Look at the installation details
				RegistryKey rk_mozilla = null;
				try
				{
					// 8 = enumerate sub-keys
					rk_mozilla = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(_windows_registry_root,
						8 | view);
				}
				catch (NoSuchElementException e)
				{
					continue;		// Not installed under this viewpoint
				}

				try
				{
					// Use the display name (display_name variable) so the user knows which Mozilla
					// version is being used
					// HKLM\SOFTWARE\mozilla.org\Mozilla\1.7.13 (en-US)\Main
					//   "Install Directory"="C:\\Program Files\\Mozilla.org\\Mozilla\\"
					//   "Install Success"="SUCCESSFUL DOWNLOAD"
					//   "Install Time"="0x40BD6016,0x00B3D347,0x000000DF,0x0000008B"
					//   "PathToExe"="C:\\Program Files\\Mozilla.org\\Mozilla\\mozilla.exe"
					// HKLM\SOFTWARE\Netscape\Netscape 6\6.2.3 (en-US)\Main
					//   "Install Directory"="C:\\Program Files\\Netscape\\Netscape 6\\"
					//   "Install Success"="SUCCESSFUL DOWNLOAD"
					//   "Install Time"="0x405AACDC,0x006259FC,0x000000BC,0x00000228"
					//   "PathToExe"="C:\\Program Files\\Netscape\\Netscape 6\\Netscp6.exe"
					// Seen in a Windows Server 2003 image (new installation):
					//   \..mozilla.org\Mozilla\1.7\Main
					//     "PathToExe"="C:\\Program Files\\mozilla.org\\Mozilla\\mozilla.exe"
					//     "Install Directory"="C:\\Program Files\\mozilla.org\\Mozilla\\"
					//   \..mozilla.org\Mozilla\1.7.13 (en-US)\Main
					//     "PathToExe"="C:\\Program Files\\mozilla.org\\Mozilla\\mozilla.exe"
					//     "Install Directory"="C:\\Program Files\\mozilla.org\\Mozilla\\"
					//   \..mozilla.org\Mozilla\old-1.7.13 (en-US)
					// So, looking at the SOFTWARE\\mozilla.org\\Mozilla\\.*\\Main
					// keys instead.

					// See if there are multiple sub-keys
					for (String subkey_name : rk_mozilla.getAvailableSubKeys())
					{
						try
						{
							// 1 = query values
							RegistryKey rk_subkey = rk_mozilla.openSubKey(subkey_name + "\\Main",
								1 | view);
							String exe = null;
							try
							{
								exe = rk_subkey.resolveStringValue("PathToExe");
							}
							catch (NoSuchElementException nsee)
							{
							}
							finally
							{
								rk_subkey.close();
							}
							// A key is used only if its PathToExe names an existing file.
							if ((exe != null) && (new File(exe).exists()))
							{
								String arch = "";
								// Only the 64-bit view gets a suffix, e.g. "Firefox (64-bit)";
								// 32-bit and default-view entries have none.
								if (view == 256)
									arch = " (64-bit)";

								// The sub-key name serves as the browser version
								discoverWindowsInstallations(results, exe, subkey_name, arch);
							}
						}
						catch (NoSuchElementException missing)
						{
							// No Main sub-key (e.g. an old-version key); go on with the next one
						}
						catch (IOException ioe)
						{
							Debug.log.out("Mozilla.findInstallationsWindows() - error reading key " +
								_windows_registry_root + '\\' + subkey_name + "\\Main", ioe);
						}
					}
				}
				finally
				{
					rk_mozilla.close();
				}
			}
		}

		/**
		 * Depending on the version of Windows (perhaps on the installation type),
		 * the root of the Mozilla profiles is in one of two possible locations.
		 */
		private File getWindowsProfilePath()
		{
			String app_data = System.getenv("APPDATA");
			if (app_data == null)
			{
				String home = System.getProperty("user.home");
				app_data = home + File.separatorChar + "Application Data";
			}
			return new File(app_data, _windows_profile_base);
		}

		/**
		 * 
		 * @param results			List of Mozilla installation objects built so far.
		 * @param path				The path of the browser
		 * @param version			The version of the browser
		 * @param arch				The architecture of the version of this browser (32-bit,
		 * 							64-bit; empty string if not supported or not known)
		 */
		private void discoverWindowsInstallations(Collection<Mozilla> results, String path, String version, String arch)
		{
			Collection paths = Mozilla.findProfileFolders(getWindowsProfilePath(), _profile_struct);
			for (Iterator i = paths.iterator(); i.hasNext();)
			{
				File f = (File)(i.next());
				String display_name = _name;
				if (_profile_struct)
				{
					// Use the "profile #" to differentiate between
					// multiple apparent installations
					display_name = _name + " (" +
						f.getParentFile().getName() + ")";
				}
				String profile_path = f.getAbsolutePath();

				// The profile location can be overridden in the system properties
				if (SystemProperties.getInstance().getMozillaPrefsLocation() != null)
					profile_path = SystemProperties.getInstance().getMozillaPrefsLocation();

				if (Mozilla._debug_discovery)
				{
					Debug.log.out("Found Mozilla installation (" + version + ") at " + path);
					Debug.log.out("  profile path is " + profile_path);
				}
				Mozilla mozilla = new Mozilla(display_name + arch, version, path);
				mozilla.setProfilePath(profile_path);
				mozilla.setPrefsFilename(MOZ_PREFS_FILENAME);

				// Verify that the prefs.js file is something we can use and can read
				boolean valid = false;
				try
				{
					valid = mozilla.readPreferenceFile();
				}
				catch (Throwable t)
				{
					Debug.log.out("WARNING: Mozilla.findInstallationsWindows() - " + 
						"unable to read Mozilla preferences file located at: " + profile_path);
				}

				if (valid)
					results.add(mozilla);
				else if (Mozilla._debug_discovery)
					Debug.log.out("  ...invalid :(");
			}
		}
	}
}
