package com.dalvinia.com.client;

import com.dalvinia.com.ComException;
import com.dalvinia.com.server.MethodTable;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IInternetSession interface pointer, through which pluggable protocols are
 * registered for the process. Slots: IUnknown 0-2, RegisterNameSpace 3, UnregisterNameSpace 4,
 * RegisterMimeFilter 5, UnregisterMimeFilter 6.
 */
public class IInternetSession extends IUnknown
{
	public IInternetSession(int address)
	{
		super(address);
	}

	/**
	 * @return the session of this process, which the caller releases
	 * @throws IllegalStateException when there is none
	 */
	public static IInternetSession getSession()
	{
		final int[] ppSession = new int[1];
		final int hr = CoInternetGetSession(0, ppSession, 0);
		if (!CoreOlePlugin.isSuccess(hr) || ppSession[0] == 0)
		{
			throw new IllegalStateException("CoInternetGetSession", new ComException(hr)); //$NON-NLS-1$
		}
		return new IInternetSession(ppSession[0]);
	}

	/**
	 * Registers the class factory as the handler of a protocol (name space) in this process.
	 * 
	 * @param cf the IClassFactory of the handler
	 * @param rclsid the address of the handler's CLSID
	 * @param pwzProtocol the protocol name, e.g. "http"
	 * @param patterns the patterns of the name space, or null for all
	 * @return the HRESULT
	 */
	public int RegisterNameSpace(MethodTable<?> cf, int rclsid, String pwzProtocol, String[] patterns)
	{
		final int protocol = OleTools.toLPOLESTR(pwzProtocol);
		final int count = patterns == null ? 0 : patterns.length;
		final int[] pattern_ptrs = new int[count];
		int ppwzPatterns = 0;
		try
		{
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					pattern_ptrs[i] = OleTools.toLPOLESTR(patterns[i]);
				}
				ppwzPatterns = OleTools.SafeCoTaskMemAlloc(count * COM.PTR_SIZEOF);
				COM.MoveMemory(ppwzPatterns, pattern_ptrs, count * COM.PTR_SIZEOF);
			}
			return COM.VtblCall(3, getAddress(), cf == null ? 0 : cf.getVtbl(), rclsid, protocol, count, ppwzPatterns, 0);
		}
		finally
		{
			for (int ptr : pattern_ptrs)
			{
				COM.CoTaskMemFree(ptr);
			}
			COM.CoTaskMemFree(ppwzPatterns);
			COM.CoTaskMemFree(protocol);
		}
	}

	/**
	 * @return the HRESULT
	 */
	public int UnregisterNameSpace(MethodTable<?> cf, String pszProtocol)
	{
		final int protocol = OleTools.toLPOLESTR(pszProtocol);
		try
		{
			return COM.VtblCall(4, getAddress(), cf == null ? 0 : cf.getVtbl(), protocol);
		}
		finally
		{
			COM.CoTaskMemFree(protocol);
		}
	}

	/** urlmon CoInternetGetSession(dwSessionMode, ppIInternetSession, dwReserved) */
	private static native int CoInternetGetSession(int dwSessionMode, int[] ppIInternetSession, int dwReserved);
}
