package com.dalvinia.coreole.reporting;

import com.aldelix.util.Debug;
import com.dalvinia.com.server.Dispatch;
import com.dalvinia.com.server.InternetSecurityManager;
import com.dalvinia.coreole.controls.BrowserControlWithDocHostUI;
import com.dalvinia.report.Report2;
import com.dalvinia.report.builder.ReportContentResource;

import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;

class OleReportControl extends BrowserControlWithDocHostUI {

	public OleReportControl(Composite parent, int style) {
		super(parent, style);

		// ambient download control flags (DISPID_AMBIENT_DLCONTROL)
		setSiteProperty(-5512, new Variant(368));
		doVerb(OLE.OLEIVERB_INPLACEACTIVATE);
	}

	/**
	 * Displays the specified report content by navigating to its URL.
	 * 
	 * @param compound_report the report that the specified section gets content
	 * from.
	 * @param content the content to display.
	 */
	public void display(Report2 compound_report, ReportContentResource content) {
		if (DEBUG_BROWSER_EVENTS) {
			Debug.log.out("OleReportControl.display - displaying content for " + content.getName()); //$NON-NLS-1$
		}
		
		setUrl(content.getFullUrl());
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.coreole.controls.BrowserControlWithDocHostUI#createSecurityManager()
	 */
	@Override
	protected InternetSecurityManager createSecurityManager() {
		return new ReportSecurityManager();
	}

	private ReportJSCallback _external = null;

	@Override
	public Dispatch GetExternal() {
		// Created once on first request; the AddRef keeps it alive while handed out, balanced by
		// the Release in releaseObjectInterfaces.
		if (_external == null) {
			_external = new ReportJSCallback();
			_external.getUnknownTarget().AddRef();
		}
		return _external;
	}

	@Override
	protected void releaseObjectInterfaces() {
		// Releases the extra reference before the superclass tears down, and clears the field so a
		// later GetExternal builds a new object.
		if (_external != null) {
			_external.getUnknownTarget().Release();
			_external = null;
		}
		super.releaseObjectInterfaces();
	}

}
