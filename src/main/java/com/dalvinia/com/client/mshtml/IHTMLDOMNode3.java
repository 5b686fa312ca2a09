/*
 * Wraps a COM pointer for a third node interface that offers node comparison and child insertion
 * or removal through fixed vtable slots. Each method passes its argument node as a raw address,
 * zero for null, and checks the status with CoreOlePlugin.expectSuccess. It then reads the out
 * slot as a boolean or as a new IHTMLDOMNode. The static IID backs the cast helpers used to reach
 * this interface from other node wrappers.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMNode3 extends IDispatch
{

	public IHTMLDOMNode3(int address)
	{
		super(address);
	}

	public boolean isEqualNode(IHTMLDOMNode3 node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), node != null ? node.getAddress() : 0, rc));
		// Any nonzero out value, such as the -1 of a true VARIANT_BOOL, counts as equal.
		return rc[0] != 0;
	}

	public IHTMLDOMNode appendChild(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		// This method takes and returns IHTMLDOMNode wrappers, while the comparisons take
		// IHTMLDOMNode3, so callers convert between the types with the cast helpers.
		CoreOlePlugin.expectSuccess(COM.VtblCall(17, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode removeChild(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(19, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public boolean isSameNode(IHTMLDOMNode3 node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(21, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0;
	}

	public static final GUID IID_IHTMLDOMNode3 = CoreOlePlugin.stringToGuid("{305106e0-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMNode3.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMNode3 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMNode3);
		return instance != 0 ? new IHTMLDOMNode3(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMNode3.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMNode3 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMNode3, rc));
		return rc[0] != 0 ? new IHTMLDOMNode3(rc[0]) : null;
	}
}
