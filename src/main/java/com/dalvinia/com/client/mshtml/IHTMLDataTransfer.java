/*
 * Wraps a native data-transfer interface pointer. It clears a data format and reads or sets the
 * drop effect and the allowed effects, each passed as a string. Setters turn the value into a
 * BSTR, call the vtable slot, free the BSTR and return the raw HRESULT. Getters check the HRESULT
 * and copy the returned BSTR into a Java String before freeing it.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDataTransfer extends IDispatch
{
	public IHTMLDataTransfer(int address)
	{
		super(address);
	}

	/**
	 * Only the input BSTR is freed here, because the result is a plain int. That result is a
	 * VARIANT_BOOL whose true value is -1, hence the test against zero.
	 */
	public boolean clearData(String format) throws ComException
	{
		int[] result = new int[1];
		int ptrFormat = OleTools.toBSTR(format);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), ptrFormat, result));
			return result[0] != 0;
		}
		finally
		{
			COM.SysFreeString(ptrFormat);
		}
	}

	public int setDropEffect(String value)
	{
		int ptrValue = OleTools.toBSTR(value);
		try
		{
			return COM.VtblCall(10, getAddress(), ptrValue);
		}
		finally
		{
			COM.SysFreeString(ptrValue);
		}
	}

	/**
	 * The finally block frees the callee's BSTR after fromBSTR has copied it, and it still runs
	 * when expectSuccess throws.
	 */
	public String getDropEffect() throws ComException
	{
		int[] result = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), result));
			return OleTools.fromBSTR(result[0]);
		}
		finally
		{
			COM.SysFreeString(result[0]);
		}
	}

	public int setEffectAllowed(String value)
	{
		int ptrValue = OleTools.toBSTR(value);
		try
		{
			return COM.VtblCall(12, getAddress(), ptrValue);
		}
		finally
		{
			COM.SysFreeString(ptrValue);
		}
	}

	public String getEffectAllowed() throws ComException
	{
		int[] result = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), result));
			return OleTools.fromBSTR(result[0]);
		}
		finally
		{
			COM.SysFreeString(result[0]);
		}
	}

	public static final GUID IID_IHTMLDataTransfer = CoreOlePlugin.stringToGuid("{3050f4b3-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLDataTransfer attemptCast(IUnknown unknown) throws ComException
	{
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLDataTransfer);
		return (ptr != 0) ? new IHTMLDataTransfer(ptr) : null;
	}
	
	public static IHTMLDataTransfer cast(IUnknown unknown) throws ComException
	{
		if (unknown == null)
			return null;
		int[] pptrQueriedInterface = new int[1];
		int hr = unknown.QueryInterface(IID_IHTMLDataTransfer, pptrQueriedInterface);
		CoreOlePlugin.expectSuccess(hr);
		return (pptrQueriedInterface[0] != 0) ? new IHTMLDataTransfer(pptrQueriedInterface[0]) : null;
	}
}
