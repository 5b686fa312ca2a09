package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLStyle interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLStyle extends IDispatch
{
	public IHTMLStyle(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLStyle = CoreOlePlugin.stringToGuid("{3050f25e-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLStyle attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLStyle);
		return instance != 0 ? new IHTMLStyle(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLStyle cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLStyle, rc));
		return rc[0] != 0 ? new IHTMLStyle(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setFontFamily(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(7, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getFontFamily() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), rc));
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
	public int setFontStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(9, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getFontStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), rc));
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
	public int setFontVariant(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(11, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getFontVariant() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), rc));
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
	public int setFontWeight(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(13, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getFontWeight() throws ComException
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

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setFont(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(17, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getFont() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(18, getAddress(), rc));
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
	public int setBackground(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(21, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBackground() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(22, getAddress(), rc));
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
	public int setBackgroundImage(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(25, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBackgroundImage() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(26, getAddress(), rc));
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
	public int setBackgroundRepeat(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(27, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBackgroundRepeat() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(28, getAddress(), rc));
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
	public int setBackgroundAttachment(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(29, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBackgroundAttachment() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(30, getAddress(), rc));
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
	public int setBackgroundPosition(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(31, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBackgroundPosition() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(32, getAddress(), rc));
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
	public int setTextDecoration(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(41, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getTextDecoration() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(42, getAddress(), rc));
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
	public int setTextTransform(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(55, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getTextTransform() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(56, getAddress(), rc));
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
	public int setTextAlign(String v)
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

	public String getTextAlign() throws ComException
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
	public int setMargin(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(71, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getMargin() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(72, getAddress(), rc));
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
	public int setPadding(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(81, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getPadding() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(82, getAddress(), rc));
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
	public int setBorder(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(83, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorder() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(84, getAddress(), rc));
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
	public int setBorderTop(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(85, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderTop() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(86, getAddress(), rc));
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
	public int setBorderRight(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(87, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderRight() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(88, getAddress(), rc));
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
	public int setBorderBottom(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(89, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderBottom() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(90, getAddress(), rc));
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
	public int setBorderLeft(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(91, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderLeft() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(92, getAddress(), rc));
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
	public int setBorderColor(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(93, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderColor() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(94, getAddress(), rc));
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
	public int setBorderWidth(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(103, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderWidth() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(104, getAddress(), rc));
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
	public int setBorderStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(113, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(114, getAddress(), rc));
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
	public int setBorderTopStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(115, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderTopStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(116, getAddress(), rc));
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
	public int setBorderRightStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(117, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderRightStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(118, getAddress(), rc));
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
	public int setBorderBottomStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(119, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderBottomStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(120, getAddress(), rc));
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
	public int setBorderLeftStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(121, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getBorderLeftStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(122, getAddress(), rc));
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
	public int setStyleFloat(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(127, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getStyleFloat() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(128, getAddress(), rc));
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
	public int setClear(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(129, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getClear() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(130, getAddress(), rc));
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
	public int setDisplay(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(131, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getDisplay() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(132, getAddress(), rc));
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
	public int setVisibility(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(133, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getVisibility() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(134, getAddress(), rc));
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
	public int setListStyleType(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(135, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getListStyleType() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(136, getAddress(), rc));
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
	public int setListStylePosition(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(137, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getListStylePosition() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(138, getAddress(), rc));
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
	public int setListStyleImage(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(139, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getListStyleImage() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(140, getAddress(), rc));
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
	public int setListStyle(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(141, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getListStyle() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(142, getAddress(), rc));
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
	public int setWhiteSpace(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(143, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getWhiteSpace() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(144, getAddress(), rc));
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
	public int setOverflow(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(152, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getOverflow() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(153, getAddress(), rc));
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
	public int setPageBreakBefore(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(154, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getPageBreakBefore() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(155, getAddress(), rc));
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
	public int setPageBreakAfter(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(156, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getPageBreakAfter() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(157, getAddress(), rc));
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
	public int setCssText(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(158, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getCssText() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(159, getAddress(), rc));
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
	public int setCursor(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(176, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getCursor() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(177, getAddress(), rc));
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
	public int setClip(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(178, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getClip() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(179, getAddress(), rc));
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
	public int setFilter(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(180, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getFilter() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(181, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public boolean getTextDecorationNone() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(44, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	public boolean getTextDecorationUnderline() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(46, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	public boolean getTextDecorationOverline() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(48, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	public boolean getTextDecorationLineThrough() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(50, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	public boolean getTextDecorationBlink() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(52, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	public String getPosition() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(149, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String TOSTRING() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(185, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}
}
