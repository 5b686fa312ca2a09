package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;

/**
 * An adapter that passes calls from IROTData to a 
 * java object implementing {@link ROTData}.
 *
 * @param <O> The Java interface derived from IROTData being implemented.
 */
public class ROTAdapter<O extends ROTData> extends COMAdapter<O> {

	public ROTAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}

	//GetComparisonData
	public final int  method3(int[] arg0) {
		// arg0[1] is the caller's buffer size and is passed on to the implementation.
		byte[] data = _object.GetComparisonData(arg0[1]);
		// Data longer than the buffer fails with nothing written; for example, 20 bytes into a
		// 16-byte buffer.
		if(data == null){ 
			return E_NOTIMPL; 
		}
		else if(data.length > arg0[1]){
			// E_OUTOFMEMORY: the caller's buffer is too small
			return -2147024882;
		}
		else{
			COM.MoveMemory(arg0[0], data, data.length);
			int[] pcbdata = new int[] { data.length };
			// The byte count is written only after the data, as 4 bytes.
			COM.MoveMemory(arg0[2], pcbdata, 4);
			return S_OK;
		}
	}
}
