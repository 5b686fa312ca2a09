package com.dalvinia.coreole.controls;

import org.eclipse.swt.internal.ole.win32.IDispatch;

/**
 * A command run on the document of a browser control once the browser has one; see
 * BrowserControl.stopAndExecute.
 */
public interface DocumentCommand
{
	/**
	 * @param dispatchObj the document; the reference stays the caller's
	 */
	void execute(IDispatch dispatchObj);
}
