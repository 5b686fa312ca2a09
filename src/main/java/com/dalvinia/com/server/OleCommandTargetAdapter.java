/*
 * Forwards raw-argument calls to a Java OleCommandTarget. QueryStatus gets the first argument as a
 * GUID. Exec gets native VARIANT pointers wrapped as Variants, and zero pointers are passed as
 * null.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.ole.win32.Variant;

public class OleCommandTargetAdapter<O extends OleCommandTarget> extends COMAdapter<O> {

	public OleCommandTargetAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}

	public final int  method3(int[] arg0) {
		return _object.QueryStatus(convertToGuid(arg0[0]));
	}

	public final int  method4(int[] arg0) {
		Variant in = null;
		if(arg0[3] != 0){
			in = Variant.win32_new(arg0[3]);
		}
		Variant out = null;
		if(arg0[4] != 0){
			out = Variant.win32_new(arg0[4]);
		}
		try{
			int result = _object.Exec(convertToGuid(arg0[0]), arg0[1], arg0[2], in, out);
			// The output is copied back only when Exec returns normally; the finally block
			// disposes both wrappers either way.
			if(out != null){ Variant.win32_copy(arg0[4], out); }
			return result;
		}
		finally{
			if(in != null){ in.dispose(); }
			if(out != null){ out.dispose(); }
		}
	}
}
