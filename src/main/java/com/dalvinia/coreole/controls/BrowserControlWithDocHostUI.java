/*
 * Adds a DocHostUIHandler to the browser site, whose callbacks hand every decision back to the
 * control. Context menu and UI requests get S_FALSE, the remaining hooks give E_NOTIMPL or null.
 * The handler adapter is created in createCOMInterfaces right after the parent's interfaces, and
 * subclasses override single callbacks to change hosting.
 */
package com.dalvinia.coreole.controls;

import com.dalvinia.com.server.Dispatch;
import com.dalvinia.com.server.DocHostUIHandler;
import com.dalvinia.com.server.DocHostUIHandlerAdapter;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDataObject;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IOleCommandTarget;
import org.eclipse.swt.internal.ole.win32.IOleInPlaceActiveObject;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.internal.win32.RECT;
import org.eclipse.swt.widgets.Composite;

public abstract class BrowserControlWithDocHostUI extends BrowserControl implements DocHostUIHandler {

	//--------------------------------------------------------------------------

	public BrowserControlWithDocHostUI(Composite parent, int style) {

		super(parent, style);

	}

	/**
	 * Protected so a subclass can register a different adapter; this object is passed to it as the
	 * handler.
	 */
	protected void createDocHostUiAdapter() {

		new DocHostUIHandlerAdapter<BrowserControlWithDocHostUI>(DocHostUIHandler.DEFINITION, this);

	}

	//--------------------------------------------------------------------------

	protected void createCOMInterfaces() {

		super.createCOMInterfaces();
		// Runs after the superclass's interfaces, including BrowserControl's service-provider
		// adapter.
		createDocHostUiAdapter();

	}

	//--------------------------------------------------------------------------

	public int ShowContextMenu(int dwID, POINT ppt, IUnknown pcmdtReserved, IDispatch pdispReserved) {

		return COM.S_FALSE;	// show default menu
	}

	public int ShowUI(int dwID, IOleInPlaceActiveObject pActiveObject, IOleCommandTarget pCommandTarget, IUnknown pFrame, IUnknown pDoc) {

		return COM.S_FALSE;	// show default toolbar
	}

	public int HideUI() {

		// E_NOTIMPL reports the hook as not implemented, which leaves this event and the ones
		// below it to the control.
		return COM.E_NOTIMPL;
	}

	public int UpdateUI() {

		return COM.E_NOTIMPL;
	}

	public int EnableModeless(boolean fEnable) {

		return COM.E_NOTIMPL;
	}

	public int OnDocWindowActivate(boolean fActivate) {

		return COM.E_NOTIMPL;
	}

	public int OnFrameWindowActivate(boolean fActivate) {

		return COM.E_NOTIMPL;
	}

	public int ResizeBorder(RECT prcBorder, IUnknown pUIWindow, boolean fRameWindow) {

		return COM.E_NOTIMPL;
	}

	public int TranslateAccelerator(MSG lpMsg, GUID pguidCmdGroup, int nCmdID) {

		return COM.E_NOTIMPL;
	}

	public String GetOptionKeyPath() {

		return null;	// use default registry key
	}

	public Dispatch GetExternal() {

		// Null gives page scripts no host object through window.external.
		return null;
	}

	public String TranslateUrl(String pchURLIn) {

		return null;	// no change
	}

	public IDataObject FilterDataObject(IDataObject pDO) {

		return null;	// no filtering
	}

}
