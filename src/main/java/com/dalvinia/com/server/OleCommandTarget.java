package com.dalvinia.com.server;

import com.aldelix.util.DebugProperties;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.ole.win32.Variant;

/**
 * IOleCommandTarget implemented in Java.
 */
public interface OleCommandTarget extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{b722bccb-4e68-101b-a2bc-00aa00404770}", 4, 5); //$NON-NLS-1$

	int OLECMDEXECOPT_DODEFAULT = 0;
	int OLECMDEXECOPT_PROMPTUSER = 1;
	int OLECMDEXECOPT_DONTPROMPTUSER = 2;
	int OLECMDEXECOPT_SHOWHELP = 3;

	int QueryStatus(GUID pguidCmdGroup);

	int Exec(GUID pguidCmdGroup, int nCmdID, int nCmdexecopt, Variant pvaIn, Variant pvaOut);

	/** true to log the commands queried and executed */
	boolean DEBUG_COMMANDS = CoreOlePlugin.DEBUG_COM || DebugProperties.getDebugState("CoreOle.Debug_Commands"); //$NON-NLS-1$
}
