package com.dalvinia.coreole;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.ComException;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the Windows OLE viewers ("com.dalvinia.coreole"): its shared instance
 * gives the preferences and log, and its static helpers check HRESULTs and convert GUIDs and
 * strings for the COM calls made through SWT.
 */
public class CoreOlePlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.dalvinia.coreole"; //$NON-NLS-1$

	/** The native library holding the project's own COM entry points (the native methods). */
	public static final String NATIVE_LIBRARY = "coreole"; //$NON-NLS-1$

	/** true to log COM reference counting, adapters and interface queries */
	public static final boolean DEBUG_COM = DebugProperties.getDebugState("CoreOle.Debug_COM"); //$NON-NLS-1$

	/** The GUID of all zeros, the only riid IDispatch::Invoke accepts. */
	public static final GUID IID_NULL = new GUID();

	public CoreOlePlugin()
	{
		_instance = this;
	}

	/**
	 * @return the shared instance, set when the plug-in is created
	 */
	public static CoreOlePlugin getInstance()
	{
		return _instance;
	}

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		_instance = this;
		initializeDefaults(getPreferenceStore());
		try
		{
			System.loadLibrary(NATIVE_LIBRARY);
		}
		catch (UnsatisfiedLinkError e)
		{
			Debug.log.out("CoreOlePlugin.start - native library " + NATIVE_LIBRARY + " not loaded", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Sets the default values of the viewers' preferences.
	 */
	private static void initializeDefaults(IPreferenceStore store)
	{
		// Active content is allowed unless the user turns it off.
		store.setDefault("ContentViewer.AllowActiveX", true); //$NON-NLS-1$
		store.setDefault("ContentViewer.AllowScripts", true); //$NON-NLS-1$
		store.setDefault("ContentViewer.ClickToConfigure", true); //$NON-NLS-1$
		store.setDefault("RenderedCompare.MinViewerTimeout", "2 SECONDS"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("RenderedCompare.MaxViewerTimeout", "30 SECONDS"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true for a success HRESULT (S_OK, S_FALSE and the other non-negative codes)
	 */
	public static boolean isSuccess(int hresult)
	{
		return hresult >= 0;
	}

	/**
	 * Throws a ComException for a failing HRESULT; success codes pass.
	 */
	public static void expectSuccess(int hresult) throws ComException
	{
		if (!isSuccess(hresult))
		{
			throw new ComException(hresult);
		}
	}

	/**
	 * Names an HRESULT by the constant of COM that holds it, followed by its hex value, e.g.
	 * "E_NOINTERFACE (0x80004002)"; an unnamed code gives the hex value alone.
	 */
	public static CharSequence lookupComError(int hresult)
	{
		final String hex = "0x" + Integer.toHexString(hresult); //$NON-NLS-1$
		for (Field field : COM.class.getDeclaredFields())
		{
			final String name = field.getName();
			// public static final int, named as a result code
			if ((field.getModifiers() & 0x19) == 0x19 && field.getType() == int.class
				&& (name.startsWith("S_") || name.contains("_E_") || name.startsWith("E_"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				try
				{
					if (field.getInt(null) == hresult)
					{
						return name + " (" + hex + ')'; //$NON-NLS-1$
					}
				}
				catch (IllegalAccessException exc)
				{
					Debug.log.out("CoreOlePlugin.lookupComError", exc); //$NON-NLS-1$
				}
			}
		}
		return hex;
	}

	/**
	 * @return the characters of source followed by a null terminator, or null for null
	 */
	public static char[] toCharArray(String source)
	{
		if (source == null)
		{
			return null;
		}
		final char[] result = new char[source.length() + 1];
		source.getChars(0, source.length(), result, 0);
		return result;
	}

	/**
	 * Parses a registry-format GUID, "{3050f4b0-98b5-11cf-bb82-00aa00bdce0b}", braces optional.
	 * 
	 * @return the GUID, or null when the text is not one
	 */
	public static GUID stringToGuid(String text)
	{
		if (text == null)
		{
			return null;
		}
		String s = text.trim();
		if (s.startsWith("{") && s.endsWith("}")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			s = s.substring(1, s.length() - 1);
		}
		if (s.length() != 36 || s.charAt(8) != '-' || s.charAt(13) != '-' || s.charAt(18) != '-' || s.charAt(23) != '-')
		{
			return null;
		}
		try
		{
			final GUID guid = new GUID();
			guid.Data1 = (int)Long.parseLong(s.substring(0, 8), 16);
			guid.Data2 = (short)Integer.parseInt(s.substring(9, 13), 16);
			guid.Data3 = (short)Integer.parseInt(s.substring(14, 18), 16);
			final String data4 = s.substring(19, 23) + s.substring(24);
			for (int i = 0; i < 8; i++)
			{
				guid.Data4[i] = (byte)Integer.parseInt(data4.substring(i * 2, i * 2 + 2), 16);
			}
			return guid;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * @return the GUID in registry format, upper case and in braces
	 */
	public static CharSequence guidToString(GUID guid)
	{
		final StringBuilder sb = new StringBuilder(38);
		appendGuid(sb, guid);
		return sb;
	}

	/**
	 * Appends the GUID in registry format, e.g. {42149CE8-637A-4E03-8639-164DD65F0036}.
	 */
	public static void appendGuid(StringBuilder sb, GUID guid)
	{
		sb.append('{');
		appendHex(sb, guid.Data1 & 0xffffffffL, 8);
		sb.append('-');
		appendHex(sb, guid.Data2 & 0xffff, 4);
		sb.append('-');
		appendHex(sb, guid.Data3 & 0xffff, 4);
		sb.append('-');
		for (int i = 0; i < 8; i++)
		{
			if (i == 2)
			{
				sb.append('-');
			}
			appendHex(sb, guid.Data4[i] & 0xff, 2);
		}
		sb.append('}');
	}

	private static void appendHex(StringBuilder sb, long value, int digits)
	{
		final String hex = Long.toHexString(value).toUpperCase();
		for (int i = hex.length(); i < digits; i++)
		{
			sb.append('0');
		}
		sb.append(hex);
	}

	private static CoreOlePlugin _instance;
}
