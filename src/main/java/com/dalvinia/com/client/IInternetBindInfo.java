package com.dalvinia.com.client;

import com.dalvinia.com.server.Internet;
import com.dalvinia.coreole.OleTools;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IInternetBindInfo interface pointer, which gives a pluggable protocol the bind
 * flags of its request. Slots: IUnknown 0-2, GetBindInfo 3, GetBindString 4.
 */
public class IInternetBindInfo extends IUnknown
{
	public static final int BINDF_ASYNCHRONOUS = Internet.BINDF_ASYNCHRONOUS;
	public static final int BINDF_ASYNCSTORAGE = Internet.BINDF_ASYNCSTORAGE;
	public static final int BINDF_NOPROGRESSIVERENDERING = Internet.BINDF_NOPROGRESSIVERENDERING;
	public static final int BINDF_OFFLINEOPERATION = Internet.BINDF_OFFLINEOPERATION;
	public static final int BINDF_GETNEWESTVERSION = Internet.BINDF_GETNEWESTVERSION;
	public static final int BINDF_NOWRITECACHE = Internet.BINDF_NOWRITECACHE;
	public static final int BINDF_NEEDFILE = Internet.BINDF_NEEDFILE;
	public static final int BINDF_PULLDATA = Internet.BINDF_PULLDATA;
	public static final int BINDF_IGNORESECURITYPROBLEM = Internet.BINDF_IGNORESECURITYPROBLEM;
	public static final int BINDF_RESYNCHRONIZE = Internet.BINDF_RESYNCHRONIZE;
	public static final int BINDF_HYPERLINK = Internet.BINDF_HYPERLINK;
	public static final int BINDF_NO_UI = Internet.BINDF_NO_UI;
	public static final int BINDF_SILENTOPERATION = Internet.BINDF_SILENTOPERATION;
	public static final int BINDF_PRAGMA_NO_CACHE = Internet.BINDF_PRAGMA_NO_CACHE;
	public static final int BINDF_GETCLASSOBJECT = Internet.BINDF_GETCLASSOBJECT;
	public static final int BINDF_FROMURLMON = Internet.BINDF_FROMURLMON;
	public static final int BINDF_FWD_BACK = Internet.BINDF_FWD_BACK;
	public static final int BINDF_PREFERDEFAULTHANDLER = Internet.BINDF_PREFERDEFAULTHANDLER;
	public static final int BINDF_ENFORCERESTRICTED = Internet.BINDF_ENFORCERESTRICTED;

	/** sizeof(BINDINFO) on 32-bit Windows */
	private static final int BINDINFO_SIZEOF = 84;

	public IInternetBindInfo(int address)
	{
		super(address);
	}

	/**
	 * Gets the bind flags of the request into grfBINDF; the rest of the BINDINFO is released.
	 * 
	 * @return the HRESULT
	 */
	public int GetBindInfo(AtomicInteger grfBINDF)
	{
		final int pbindinfo = OleTools.SafeCoTaskMemAlloc(BINDINFO_SIZEOF);
		final int pgrf = OleTools.SafeCoTaskMemAlloc(4);
		try
		{
			COM.MoveMemory(pbindinfo, new byte[BINDINFO_SIZEOF], BINDINFO_SIZEOF);
			COM.MoveMemory(pbindinfo, new int[] { BINDINFO_SIZEOF }, 4); // cbSize
			COM.MoveMemory(pgrf, new int[1], 4);
			final int hr = COM.VtblCall(3, getAddress(), pgrf, pbindinfo);
			if (hr == COM.S_OK)
			{
				final int[] grf = new int[1];
				COM.MoveMemory(grf, pgrf, 4);
				grfBINDF.set(grf[0]);
				releaseBindInfo(pbindinfo);
			}
			return hr;
		}
		finally
		{
			COM.CoTaskMemFree(pgrf);
			COM.CoTaskMemFree(pbindinfo);
		}
	}

	/**
	 * Frees what the BINDINFO at pbindinfo holds, as urlmon's ReleaseBindInfo does: the extra info
	 * and custom verb strings, the data medium and the IUnknown.
	 */
	private static void releaseBindInfo(int pbindinfo)
	{
		final int[] words = new int[BINDINFO_SIZEOF / 4];
		COM.MoveMemory(words, pbindinfo, BINDINFO_SIZEOF);
		COM.CoTaskMemFree(words[1]); // szExtraInfo
		COM.ReleaseStgMedium(pbindinfo + 8); // stgmedData
		COM.CoTaskMemFree(words[7]); // szCustomVerb
		if (words[19] != 0) // pUnk
		{
			COM.VtblCall(2, words[19]);
		}
	}
}
