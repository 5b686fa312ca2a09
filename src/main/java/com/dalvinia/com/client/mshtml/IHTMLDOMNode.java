/*
 * Wraps a COM pointer for a DOM node and exposes tree navigation and editing through fixed vtable
 * slots called with COM.VtblCall. Every method fills an int[1] out slot, hands the status to
 * CoreOlePlugin.expectSuccess and only then reads the slot, turning a zero pointer into null and a
 * nonzero one into a new wrapper. Node arguments cross as raw addresses, and the node name crosses
 * as a BSTR freed in a finally block. The IID constant drives the cast helpers, which can narrow
 * the generic IDispatch results returned by other wrappers.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMNode extends IDispatch
{

	public IHTMLDOMNode(int address)
	{
		super(address);
	}

	public int getNodeType() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), rc));
		return rc[0];
	}

	public IHTMLDOMNode getParentNode() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), rc));
		// Parent and child pointers are wrapped directly as IHTMLDOMNode. By COM convention each
		// returned pointer carries a reference the caller must release.
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public boolean hasChildNodes() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), rc));
		return rc[0] != 0;
	}

	public IDispatch getChildNodes() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), rc));
		// Returned as a plain IDispatch, which can be passed to
		// IHTMLDOMChildrenCollection.attemptCast or cast to try to reach length and item.
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public IDispatch getAttributes() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public IHTMLDOMNode removeChild(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		// A null node becomes a zero pointer argument. Slot 12 and slots 14 to 16 are not wrapped,
		// so the indices jump here.
		CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode swapNode(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(17, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode replaceNode(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(18, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode appendChild(IHTMLDOMNode node) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(19, getAddress(), node != null ? node.getAddress() : 0, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public String getNodeName() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(20, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// Runs even if expectSuccess throws. rc[0] is then still 0 unless the call wrote it,
			// and SysFreeString ignores a null pointer.
			COM.SysFreeString(rc[0]);
		}
	}

	public IHTMLDOMNode getFirstChild() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(23, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode getLastChild() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(24, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode getPreviousSibling() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMNode getNextSibling() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(26, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public static final GUID IID_IHTMLDOMNode = CoreOlePlugin.stringToGuid("{3050f5da-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMNode.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMNode attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMNode);
		return instance != 0 ? new IHTMLDOMNode(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMNode.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMNode cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		// A failing QueryInterface status goes through expectSuccess instead of giving null as
		// attemptCast does.
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMNode, rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}
}
