package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;

import org.eclipse.swt.internal.win32.POINT;

/**
 * IDocHostShowUI: lets the host show the messages and help of the browser.
 */
public interface DocHostShowUI extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{C4D244B0-D43E-11CF-893B-00AA00BDCE1A}", 7, 7); //$NON-NLS-1$

	int ShowMessage(int hwnd, String lpstrText, String lpstrCaption, int dwType, String lpstrHelpFile, int dwHelpContext, LPLONG plResult);

	int ShowHelp(int hwnd, String pszHelpFile, int uCommand, int dwData, POINT ptMouse, PUnknown pDispatchObjectHit);
}
