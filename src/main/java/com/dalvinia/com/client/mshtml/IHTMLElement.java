package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLElement interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLElement extends IDispatch
{
	public IHTMLElement(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLElement = CoreOlePlugin.stringToGuid("{3050f1ff-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLElement attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLElement);
		return instance != 0 ? new IHTMLElement(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLElement cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLElement, rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setClassName(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(10, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getClassName() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setId(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(12, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getId() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getTagName() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public IHTMLElement getParentElement() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(15, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	public IHTMLStyle getStyle() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(16, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLStyle(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setTitle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(40, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getTitle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(41, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setLanguage(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(42, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getLanguage() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(43, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public int getSourceIndex() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(48, getAddress(), rc));
		return rc[0];
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setLang(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(50, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getLang() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(51, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public int getOffsetLeft() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(52, getAddress(), rc));
		return rc[0];
	}

	public int getOffsetTop() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(53, getAddress(), rc));
		return rc[0];
	}

	public int getOffsetWidth() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(54, getAddress(), rc));
		return rc[0];
	}

	public int getOffsetHeight() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(55, getAddress(), rc));
		return rc[0];
	}

	public IHTMLElement getOffsetParent() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(56, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setInnerHTML(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(57, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getInnerHTML() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(58, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setInnerText(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(59, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getInnerText() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(60, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setOuterHTML(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(61, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getOuterHTML() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(62, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setOuterText(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(63, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getOuterText() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(64, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int insertAdjacentHTML(String where, String html)
	{
		int bstr1 = OleTools.toBSTR(where);
		try
		{
			int bstr2 = OleTools.toBSTR(html);
			try
			{
				return COM.VtblCall(65, getAddress(), bstr1, bstr2);
			}
			finally
			{
				COM.SysFreeString(bstr2);
			}
		}
		finally
		{
			COM.SysFreeString(bstr1);
		}
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int insertAdjacentText(String where, String text)
	{
		int bstr1 = OleTools.toBSTR(where);
		try
		{
			int bstr2 = OleTools.toBSTR(text);
			try
			{
				return COM.VtblCall(66, getAddress(), bstr1, bstr2);
			}
			finally
			{
				COM.SysFreeString(bstr2);
			}
		}
		finally
		{
			COM.SysFreeString(bstr1);
		}
	}

	public IHTMLElement getParentTextEdit() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(67, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	public boolean getIsTextEdit() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(68, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int click()
	{
		return COM.VtblCall(69, getAddress());
	}

	public String TOSTRING() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(73, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public IDispatch getChildren() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(92, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public IDispatch getAll() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(93, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	/**
	 * @return true when pChild lies within this element
	 */
	public boolean contains(IHTMLElement pChild) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(47, getAddress(), pChild == null ? 0 : pChild.getAddress(), rc));
		return (rc[0] & 0xffff) != 0;
	}
}
