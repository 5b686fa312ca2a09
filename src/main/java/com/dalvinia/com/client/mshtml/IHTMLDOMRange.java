/*
 * Wraps a native DOM range interface pointer so Java code can read and change the range through
 * vtable calls. Each method hands getAddress() and its arguments to COM.VtblCall by slot index.
 * Getters take their value through a one-element int array used as an out parameter, check the
 * HRESULT with expectSuccess, and wrap a non-zero pointer in a new wrapper. Mutators return the
 * raw HRESULT instead.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMRange extends IDispatch
{
	/**
	 * No QueryInterface happens here, so the address must already refer to this interface; the
	 * cast helpers below ensure that.
	 */
	public IHTMLDOMRange(int address)
	{
		super(address);
	}

	/**
	 * A zero out pointer becomes null. A non-zero one is, under COM out-parameter rules, a
	 * reference the caller must release.
	 */
	public IHTMLDOMNode getStartContainer() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), result));
		return (result[0] != 0) ? new IHTMLDOMNode(result[0]) : null;
	}
	
	public int getStartOffset() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), result));
		return result[0];
	}
	
	public IHTMLDOMNode getEndContainer() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), result));
		return (result[0] != 0) ? new IHTMLDOMNode(result[0]) : null;
	}
	
	public int getEndOffset() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), result));
		return result[0];
	}
	
	/**
	 * The native value is a VARIANT_BOOL, where true is -1, so the test is against zero rather
	 * than against 1.
	 */
	public boolean getCollapsed() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), result));
		return result[0] != 0;
	}

	public IHTMLDOMNode getCommonAncestorContainer() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), result));
		return (result[0] != 0) ? new IHTMLDOMNode(result[0]) : null;
	}

	/**
	 * The HRESULT is returned unchecked rather than thrown, so callers must test it. A null node
	 * is sent as a zero pointer; the setters below do the same.
	 */
	public int setStart(IDispatch startNode, int startOffset)
	{
		return COM.VtblCall(13, getAddress(), (startNode != null) ? startNode.getAddress() : 0, startOffset);
	}

	public int setEnd(IDispatch end, int endOffset)
	{
		return COM.VtblCall(14, getAddress(), (end != null) ? end.getAddress() : 0, endOffset);
	}

	public int setStartBefore(IDispatch before)
	{
		return COM.VtblCall(15, getAddress(), (before != null) ? before.getAddress() : 0);
	}

	public int setStartAfter(IDispatch after)
	{
		return COM.VtblCall(16, getAddress(), (after != null) ? after.getAddress() : 0);
	}

	public int setEndBefore(IDispatch before)
	{
		return COM.VtblCall(17, getAddress(), (before != null) ? before.getAddress() : 0);
	}

	public int setEndAfter(IDispatch after)
	{
		return COM.VtblCall(18, getAddress(), (after != null) ? after.getAddress() : 0);
	}

	public int selectNode(IDispatch parent)
	{
		return COM.VtblCall(20, getAddress(), (parent != null) ? parent.getAddress() : 0);
	}

	public int selectNodeContents(IDispatch node)
	{
		return COM.VtblCall(21, getAddress(), (node != null) ? node.getAddress() : 0);
	}

	public int deleteContents()
	{
		return COM.VtblCall(23, getAddress());
	}

	/**
	 * The removed content comes back as a plain IDispatch because its concrete interface is not
	 * known here. Use a cast helper to get a typed wrapper.
	 */
	public IDispatch extractContents() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(24, getAddress(), result));
		return (result[0] != 0) ? new IDispatch(result[0]) : null;
	}
	
	public IDispatch cloneContents() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(), result));
		return (result[0] != 0) ? new IDispatch(result[0]) : null;
	}
	
	public int insertNode(IDispatch node)
	{
		return COM.VtblCall(26, getAddress(), (node != null) ? node.getAddress() : 0);
	}

	public int surroundContents(IDispatch parent)
	{
		return COM.VtblCall(27, getAddress(), (parent != null) ? parent.getAddress() : 0);
	}

	public IHTMLDOMRange cloneRange() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(28, getAddress(), result));
		return (result[0] != 0) ? new IHTMLDOMRange(result[0]) : null;
	}

	/**
	 * The callee allocates the BSTR, so it is copied into a Java String before the finally block
	 * frees it. The free also runs when expectSuccess throws, and SysFreeString ignores a zero
	 * pointer.
	 */
	public String TOSTRING() throws ComException
	{
		int[] result = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(29, getAddress(), result));
			return OleTools.fromBSTR(result[0]);
		}
		finally
		{
			COM.SysFreeString(result[0]);
		}
	}

	public int detach()
	{
		return COM.VtblCall(30, getAddress());
	}
	
	public IHTMLRectCollection getClientRects() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(31, getAddress(), result));
		return (result[0] != 0) ? new IHTMLRectCollection(result[0]) : null;
	}

	public IHTMLRect getBoundingClientRect() throws ComException
	{
		int[] result = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(32, getAddress(), result));
		return (result[0] != 0) ? new IHTMLRect(result[0]) : null;
	}

	public static final GUID IID_IHTMLDOMRange = CoreOlePlugin.stringToGuid("{305104ae-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * A zero pointer from OleTools.attemptCast is mapped to null, so a missing interface is not an
	 * error here.
	 */
	public static IHTMLDOMRange attemptCast(IUnknown unknown) throws ComException
	{
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLDOMRange);
		return (ptr != 0) ? new IHTMLDOMRange(ptr) : null;
	}
	
	/**
	 * Unlike attemptCast, the QueryInterface HRESULT goes through expectSuccess before the out
	 * pointer is read. A null argument returns null without any call.
	 */
	public static IHTMLDOMRange cast(IUnknown unknown) throws ComException
	{
		if (unknown == null)
			return null;
		int[] pptrQueriedInterface = new int[1];
		int hr = unknown.QueryInterface(IID_IHTMLDOMRange, pptrQueriedInterface);
		CoreOlePlugin.expectSuccess(hr);
		return (pptrQueriedInterface[0] != 0) ? new IHTMLDOMRange(pptrQueriedInterface[0]) : null;
	}
}
