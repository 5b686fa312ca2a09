package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDataObject;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IOleCommandTarget;
import org.eclipse.swt.internal.ole.win32.IOleInPlaceActiveObject;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.internal.win32.RECT;

/**
 * IDocHostUIHandler: lets the host customize the user interface of the browser.
 */
public interface DocHostUIHandler extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{BD3F23C0-D43E-11CF-893B-00AA00BDCE1A}", 4, 1, 5, 0, 0, 1, 1, 1, 3, 3, 2, 2, 1, 3, 2); //$NON-NLS-1$

	int ShowContextMenu(int dwID, POINT ppt, IUnknown pcmdtReserved, IDispatch pdispReserved);

	int ShowUI(int dwID, IOleInPlaceActiveObject pActiveObject, IOleCommandTarget pCommandTarget, IUnknown pFrame, IUnknown pDoc);

	int HideUI();

	int UpdateUI();

	int EnableModeless(boolean fEnable);

	int OnDocWindowActivate(boolean fActivate);

	int OnFrameWindowActivate(boolean fActivate);

	int ResizeBorder(RECT prcBorder, IUnknown pUIWindow, boolean fRameWindow);

	int TranslateAccelerator(MSG lpMsg, GUID pguidCmdGroup, int nCmdID);

	/**
	 * @return the registry key path of the options, or null for the default
	 */
	String GetOptionKeyPath();

	/**
	 * @return the object scripts reach as window.external, or null for none
	 */
	Dispatch GetExternal();

	/**
	 * @return the URL to load instead of pchURLIn, or null to keep it
	 */
	String TranslateUrl(String pchURLIn);

	/**
	 * @return the data object to use instead of pDO, or null to keep it
	 */
	IDataObject FilterDataObject(IDataObject pDO);
}
