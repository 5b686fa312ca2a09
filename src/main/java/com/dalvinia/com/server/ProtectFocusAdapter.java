/*
 * Answers the focus query by writing the Java object's AllowFocusChange result to the caller's
 * 4-byte output as 1 or 0, and always returns S_OK.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;

public class ProtectFocusAdapter<O extends ProtectFocus> extends COMAdapter<O> {
	public ProtectFocusAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}

	public final int  method3(int[] arg0) {
		boolean preventChange = _object.AllowFocusChange();
		COM.MoveMemory(arg0[0], new int[]{ preventChange ? 1 : 0 }, 4);
		return S_OK;
	}
}
