package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps an IHTMLRect pointer. Puts are at odd slots and gets at the following even slot: left 7
 * and 8, top 9 and 10, right 11 and 12, bottom 13 and 14.
 */
public class IHTMLRect extends IDispatch {

	public IHTMLRect(int pUnknown) {
		super(pUnknown);
	}

	/**
	 * Contains the x-coordinate of the upper-left corner of a rectangle.
	 * 
	 * @param v
	 * 
	 * @VsProperty left
	 * @UnmanagedProperty put_left
	 * @UnmanagedInterface IHTMLRect
	 */
	public int setLeft(int v) {
		// The coordinate goes by value and the raw HRESULT is returned, so callers must check it.
		return COM.VtblCall(7, this.getAddress(), v);
	}

	/**
	 * Contains the x-coordinate of the upper-left corner of a rectangle.
	 * 
	 * @retval The x-coordinate of the upper-left corner of a rectangle.
	 * 
	 * @VsProperty left
	 * @UnmanagedProperty get_left
	 * @UnmanagedInterface IHTMLRect
	 */
	public int getLeft() throws ComException {
		// Starts at 0, and expectSuccess checks the HRESULT before the coordinate is returned.
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, this.getAddress(), rc));
		return rc[0];
	}

	/**
	 * Contains the y-coordinate of the upper-left corner of a rectangle .
	 * 
	 * @param v
	 * 
	 * @VsProperty top
	 * @UnmanagedProperty put_top
	 * @UnmanagedInterface IHTMLRect
	 */
	public int setTop(int v) {
		return COM.VtblCall(9, this.getAddress(), v);
	}

	/**
	 * Contains the y-coordinate of the upper-left corner of a rectangle .
	 * 
	 * @retval The y-coordinate of the upper-left corner of a rectangle .
	 * 
	 * @VsProperty top
	 * @UnmanagedProperty get_top
	 * @UnmanagedInterface IHTMLRect
	 */
	public int getTop() throws ComException {
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, this.getAddress(), rc));
		return rc[0];
	}

	/**
	 * Contains the x-coordinate for the right edge of a rectangle.
	 * 
	 * @param v
	 * 
	 * @VsProperty right
	 * @UnmanagedProperty put_right
	 * @UnmanagedInterface IHTMLRect
	 */
	public int setRight(int v) {
		return COM.VtblCall(11, this.getAddress(), v);
	}

	/**
	 * Contains the x-coordinate for the right edge of a rectangle.
	 * 
	 * @retval The x-coordinate for the right edge of a rectangle.
	 * 
	 * @VsProperty right
	 * @UnmanagedProperty get_right
	 * @UnmanagedInterface IHTMLRect
	 */
	public int getRight() throws ComException {
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(12, this.getAddress(), rc));
		return rc[0];
	}

	/**
	 * Contains the y-coordinate for the bottom edge of the rectangle.
	 * 
	 * @param v
	 * 
	 * @VsProperty bottom
	 * @UnmanagedProperty put_bottom
	 * @UnmanagedInterface IHTMLRect
	 */
	public int setBottom(int v) {
		return COM.VtblCall(13, this.getAddress(), v);
	}

	/**
	 * Contains the y-coordinate for the bottom edge of the rectangle.
	 * 
	 * @retval The y-coordinate for the bottom edge of the rectangle.
	 * 
	 * @VsProperty bottom
	 * @UnmanagedProperty get_bottom
	 * @UnmanagedInterface IHTMLRect
	 */
	public int getBottom() throws ComException {
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(14, this.getAddress(), rc));
		return rc[0];
	}

	
	/**
	 * Parsed once, at class initialization.
	 */
	public final static GUID IID_IHTMLRect = CoreOlePlugin.stringToGuid("{3050f4a3-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLRect attemptCast(IUnknown unknown) throws ComException {
		// A zero pointer becomes null instead of a wrapper around address 0.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLRect);
		return pUnknown != 0 ? new IHTMLRect(pUnknown) : null;
	}
	
	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLRect cast(IUnknown unknown) throws ComException {

		// A null input yields null with no COM call.
		if(unknown == null) {
			return null;
		}
		
		final int[] ret = new int[1];	// for OUT values
		// A failing QueryInterface HRESULT is handed to expectSuccess.
		CoreOlePlugin.expectSuccess( unknown.QueryInterface(IID_IHTMLRect, ret) );

		return ret[0] != 0 ? new IHTMLRect(ret[0]) : null;
	}
}
