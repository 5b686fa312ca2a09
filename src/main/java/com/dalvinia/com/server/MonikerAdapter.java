/*
 * Forwards IMoniker calls from native argument arrays to a Java Moniker client, on top of the
 * persist-stream slots of its parent adapter. Incoming pointers are wrapped or copied into Java
 * values. Java objects returned by the client, such as an enumerator or inverse moniker, are
 * exposed by writing their vtable pointer through the caller's out-pointer. Times, hashes and
 * strings are converted to their native layouts before they are stored.
 */
package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;
import com.dalvinia.com.client.IBindCtx;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IMoniker;
import org.eclipse.swt.internal.win32.OS;

public class MonikerAdapter<O extends Moniker> extends PersistStreamAdapter<O> {

	public MonikerAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}
	/**
	 * Address 0 maps to null instead of a wrapper around a null pointer.
	 */
	protected static IMoniker convertToMoniker(final int p){
		if(p == 0) return null;
		return new IMoniker(p);
	}
	public final int method8(final int[] ia){
		// The requested interface GUID is passed to the client and also types the out-pointer that
		// receives the result.
		final GUID guid = convertToGuid(ia[2]);
		return _object.BindToObject(//
				IBindCtx.convert(ia[0]),
				convertToMoniker(ia[1]),
				guid,
				PUnknown.convert(ia[3], guid));
	}
	public final int method9(final int[] ia){
		final GUID guid = convertToGuid(ia[2]);
		return _object.BindToStorage(//
				IBindCtx.convert(ia[0]),
				convertToMoniker(ia[1]),
				guid,
				PUnknown.convert(ia[3], guid));
	}
	public final int method10(final int[] ia){
		return _object.Reduce(//
				IBindCtx.convert(ia[0]),
				ia[1] /*dwReduceHowFar*/,
				PMoniker.convert(ia[2])/*ppmkToLeft*/,
				PMoniker.convert(ia[3])/*ppmkReduced*/
				);
	}
	public final int method11(final int[] ia){
		return _object.ComposeWith(//
				convertToMoniker(ia[0]) /*pmkRight*/,
				convertToBoolean(ia[1]) /*fOnlyIfNotGeneric*/,
				PMoniker.convert(ia[2])/*ppmkComposite*/
				);
	}
	public final int method12(final int[] ia){
		// The enumerator's vtable is written to ia[1]. Address 0 is written if the client returns
		// no enumerator or it has no EnumMoniker view, and S_OK is returned either way.
		final EnumMoniker em = _object.Enum(convertToBoolean(ia[0]));
		int p = 0;
		if(em != null){
			final MethodTable mt = em.QueryInterface(EnumMoniker.DEFINITION);
			if(mt != null) p = mt.getVtbl();
		}
		COM.MoveMemory(ia[1], new int[]{p}, OS.PTR_SIZEOF);
		return COM.S_OK;
	}
	public final int method13(final int[] ia){
		return booleanToComCode(_object.IsEqual(
				convertToMoniker(ia[0])
				));
	}
	public final int method14(final int[] ia){
		// The hash is stored as a 4-byte value.
		final int dw = _object.Hash();
		COM.MoveMemory(ia[0], new int[]{dw}, 4);
		return COM.S_OK;
	}
	public final int method15(final int[] ia){
		return booleanToComCode(_object.IsRunning(
				IBindCtx.convert(ia[0]),
				convertToMoniker(ia[1])/*pmkToLeft*/,
				convertToMoniker(ia[2])/*pmkNewlyRunning*/
				));
	}
	public final int method16(final int[] ia){
		// The client gives milliseconds since 1970. A positive value is shifted by the
		// 1601-to-1970 offset and scaled to 100 ns units. For example, 1000 ms gives (1000 +
		// 11644473600000) * 10000 = 116444736010000000. Zero and negative values store
		// Long.MAX_VALUE and return two different failure codes.
		final long gmt = _object.GetTimeOfLastChange(IBindCtx.convert(ia[0]), convertToMoniker(ia[1]));
		final int iSuccess;
		final long ll;
		if (gmt > 0) {
			// milliseconds since 1970 to 100ns intervals since 1601 (FILETIME)
			ll = (gmt + 11644473600000L) * 10000;
			iSuccess = COM.S_OK;
		} else if (gmt == 0) {
			ll = Long.MAX_VALUE;
			iSuccess = -2147221024;
		} else /*< 0*/{
			ll = Long.MAX_VALUE;
			iSuccess = -2147221021;
		}
		// The 64-bit result is written as the low 32 bits followed by the high 32 bits.
		COM.MoveMemory(ia[2], new int[]{(int)ll, (int)(ll >>> 32)}, 8);
		return iSuccess;
	}
	public final int method17(final int[] ia){
		final Moniker client = _object.Inverse();
		MethodTable<?> mt = null;
		int p = 0;
		// MK_E_NOINVERSE is kept, with 0 written, unless the client returns a moniker that has a
		// Moniker view.
		int iSuccess = -2147221012; // MK_E_NOINVERSE
		if (client != null) {
			mt = client.QueryInterface(Moniker.DEFINITION);
			if (mt != null) {
				p = mt.getVtbl();
				iSuccess = COM.S_OK;
			}
		}
		COM.MoveMemory(ia[0], new int[]{p}, OS.PTR_SIZEOF);
		return iSuccess;
	}
	public final int method18(final int[] ia){
		return _object.CommonPrefixWidth(convertToMoniker(ia[0]), PMoniker.convert(ia[1]));
	}
	public final int method19(final int[] ia) {
		return _object.RelativePathTo(convertToMoniker(ia[0]), PMoniker.convert(ia[1]));
	}
	public final int method20(final int[] ia){
		int iSuccess;
		
		// When the name is null or memory runs out, buf stays 0, so a null pointer is written to
		// ia[2] together with the error code.
		final String name = _object.GetDisplayName(IBindCtx.convert(ia[0]), convertToMoniker(ia[1]));
		final int[] buf = new int[1];
		try {
			if (name == null) {
				iSuccess = COM.E_NOTIMPL;
			} else {
				buf[0] = OleTools.toLPOLESTR(name);
				iSuccess = COM.S_OK;
			}
		}catch(final OutOfMemoryError e){
			iSuccess = COM.E_OUTOFMEMORY;
		}
		COM.MoveMemory(ia[2], buf, OS.PTR_SIZEOF);
		return iSuccess;
	}
	public final int method21(final int[] ia){
		return _object.ParseDisplayName(//
				IBindCtx.convert(ia[0]),
				convertToMoniker(ia[1])/*pmkToLeft*/,
				convertToString(ia[2])/*pszDisplayName*/,
				LPLONG.convert(ia[3])/*pchEaten*/,
				PMoniker.convert(ia[4])/*ppmkOut*/
				);
	}
	public final int method22(final int[] ia){
		// The value is written to ia[0] as-is, and booleanToComCode turns whether it is nonzero
		// into the return code.
		final int dw = _object.IsSystemMoniker();
		COM.MoveMemory(ia[0], new int[]{dw}, 4);
		return booleanToComCode(dw != 0);
	}
}
