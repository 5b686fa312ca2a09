/*
 * Wraps a COM interface pointer for an attribute object and reaches each of its methods by a fixed
 * vtable slot through COM.VtblCall. Every getter has the same shape: it fills an int[1] out slot,
 * has CoreOlePlugin.expectSuccess check the status, then returns the out value as a string,
 * boolean, int or new wrapper, with a zero pointer mapped to null. String values cross as BSTRs
 * that the wrapper frees itself. The static IID feeds the two cast helpers, which turn an IUnknown
 * into this wrapper.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMAttribute2 extends IDispatch
{

	public IHTMLDOMAttribute2(int address)
	{
		super(address);
	}

	public String getName() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			// Slot 7 is the first slot after the seven IUnknown and IDispatch methods. Each index
			// here must match the interface's vtable order, since a wrong one calls another method
			// with the same arguments.
			CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the call's raw status code instead of passing it to expectSuccess, so the caller has
	 * to check it.
	 */
	public int setValue(String value)
	{
		// toBSTR allocates a string from the Java value, and the finally block frees it after the
		// call whether or not the call succeeds.
		int bstr = OleTools.toBSTR(value);
		try
		{
			return COM.VtblCall(8, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getValue() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			COM.SysFreeString(rc[0]);
		}
	}

	public boolean getExpando() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), rc));
		// Any nonzero value, such as the -1 of a true VARIANT_BOOL, reads as true.
		return rc[0] != 0;
	}

	public int getNodeType() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), rc));
		return rc[0];
	}

	public IHTMLDOMNode getParentNode() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), rc));
		// A zero pointer becomes null. A nonzero one is wrapped with no further QueryInterface,
		// and by COM convention the caller owns that reference and must release it.
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IDispatch getChildNodes() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public IHTMLDOMNode getFirstChild() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode getLastChild() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(15, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode getPreviousSibling() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(16, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode getNextSibling() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(17, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IDispatch getAttributes() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(18, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public IDispatch getOwnerDocument() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(19, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public IHTMLDOMNode removeChild(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		// A null node is sent as a zero pointer. Slots 20 and 21, between getOwnerDocument and
		// this call, are not wrapped here.
		CoreOlePlugin.expectSuccess(COM.VtblCall(22, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode appendChild(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(23, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public boolean hasChildNodes() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(24, getAddress(), rc));
		return rc[0] != 0;
	}

	public static final GUID IID_IHTMLDOMAttribute2 = CoreOlePlugin.stringToGuid("{3050f810-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMAttribute2.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMAttribute2 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMAttribute2);
		return instance != 0 ? new IHTMLDOMAttribute2(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMAttribute2.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMAttribute2 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMAttribute2, rc));
		return rc[0] != 0 ? new IHTMLDOMAttribute2(rc[0]) : null;
	}
}
