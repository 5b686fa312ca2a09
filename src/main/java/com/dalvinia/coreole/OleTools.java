/*
 * Static helpers that move data between Java and raw COM memory and interfaces. The allocation
 * helpers return native addresses from the COM task allocator or SysAllocString and throw
 * OutOfMemoryError instead of returning 0. The caller owns each address it gets back;
 * QueryInterface shows the pairing by freeing both of its buffers in finally blocks. lookupRIID
 * turns an interface id into a readable name, first from SWT's COM constants and then from a
 * lazily built, shared set of server interface classes that findExactServerInterface prunes as it
 * goes. attemptCast and getJavaValue adapt SWT IUnknown and Variant values to plain Java results.
 */
package com.dalvinia.coreole;

import com.aldelix.util.Debug;
import com.dalvinia.com.ComException;
import com.dalvinia.com.server.ClassFactory;
import com.dalvinia.com.server.Dispatch;
import com.dalvinia.com.server.DocHostShowUI;
import com.dalvinia.com.server.DocHostUIHandler;
import com.dalvinia.com.server.DocHostUIHandler2;
import com.dalvinia.com.server.EnumMoniker;
import com.dalvinia.com.server.InterfaceDefinition;
import com.dalvinia.com.server.Internet;
import com.dalvinia.com.server.InternetProtocol;
import com.dalvinia.com.server.InternetProtocolEx;
import com.dalvinia.com.server.InternetProtocolInfo;
import com.dalvinia.com.server.InternetProtocolRoot;
import com.dalvinia.com.server.Moniker;
import com.dalvinia.com.server.OleCommandTarget;
import com.dalvinia.com.server.Persist;
import com.dalvinia.com.server.PersistMoniker;
import com.dalvinia.com.server.PersistStream;
import com.dalvinia.com.server.ProtectFocus;
import com.dalvinia.com.server.ROTData;
import com.dalvinia.com.server.ServiceProvider;
import com.dalvinia.com.server.Stream;
import com.dalvinia.com.server.Unknown;
import com.dalvinia.com.server.UnknownTarget;
import com.dalvinia.com.server.WinInetHttpInfo;
import com.dalvinia.com.server.WinInetInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.ole.win32.Variant;

public class OleTools {
    /**
     * Built on first use by getServerInterfaces and then wrapped as a synchronized set. After that
     * the only change in this class is removal by findExactServerInterface, so the set can only
     * shrink.
     */
    static private Set<Class<? extends Unknown>> SERVER_INTERFACES = null;

    /**
     * The method lock makes the null check and the fill happen once. Other code reads the field
     * only through this method, so no caller sees the set half filled.
     */
    static private synchronized Set<Class<? extends Unknown>> getServerInterfaces() {
        if (SERVER_INTERFACES == null) {
            SERVER_INTERFACES = new HashSet<Class<? extends Unknown>>(25);
            SERVER_INTERFACES.add(Unknown.class);
            SERVER_INTERFACES.add(ClassFactory.class);
            SERVER_INTERFACES.add(Dispatch.class);
            SERVER_INTERFACES.add(DocHostShowUI.class);
            SERVER_INTERFACES.add(DocHostUIHandler.class);
            SERVER_INTERFACES.add(DocHostUIHandler2.class);
            SERVER_INTERFACES.add(EnumMoniker.class);
            SERVER_INTERFACES.add(Internet.class);
            SERVER_INTERFACES.add(InternetProtocol.class);
            SERVER_INTERFACES.add(InternetProtocolEx.class);
            SERVER_INTERFACES.add(InternetProtocolInfo.class);
            SERVER_INTERFACES.add(InternetProtocolRoot.class);
            SERVER_INTERFACES.add(Moniker.class);
            SERVER_INTERFACES.add(OleCommandTarget.class);
            SERVER_INTERFACES.add(Persist.class);
            SERVER_INTERFACES.add(PersistMoniker.class);
            SERVER_INTERFACES.add(PersistStream.class);
            SERVER_INTERFACES.add(ProtectFocus.class);
            SERVER_INTERFACES.add(ROTData.class);
            SERVER_INTERFACES.add(ServiceProvider.class);
            SERVER_INTERFACES.add(Stream.class);
            SERVER_INTERFACES.add(WinInetInfo.class);
            SERVER_INTERFACES.add(WinInetHttpInfo.class);
            SERVER_INTERFACES = Collections.synchronizedSet(SERVER_INTERFACES);
        }
        return SERVER_INTERFACES;
    }

    static public CharSequence lookupRIID(GUID riid) {
        if (riid == null) {
            return "null";
        } else {
            // SWT's COM class is scanned first, so a GUID constant declared there wins over a
            // server interface with the same id and is reported under its field name.
            for (Field field : COM.class.getDeclaredFields()) {
                // public static final
                if ((field.getModifiers() & 0x19) == 0x19 &&
                    field.getType() == GUID.class) {
                    try {
                        if (COM.IsEqualGUID((GUID)field.get(null), riid)) {
                            return field.getName();
                        }
                    } catch (IllegalAccessException exc) {
                        // An unreadable field is logged and skipped, and the scan goes on with the
                        // next field.
                        Debug.log.out("CoreOlePlugin.lookupRIID", exc);
                    }
                }
            }
            Class<? extends Unknown> exact = findExactServerInterface(riid);
            if (exact != null) {
                // For example Dispatch.class gives "IDispatch"; a char plus a String concatenates
                // rather than adds. An id matching nothing falls back to the textual GUID form.
                return 'I' + exact.getSimpleName();
            }
            return CoreOlePlugin.guidToString(riid);
        }
    }

    /**
     * Returns the first server interface whose static DEFINITION carries this riid, or null. A
     * class that lacks the field, or whose DEFINITION can't be read, is logged and removed from
     * the shared set, so later calls don't try it again.
     */
    static private Class<? extends Unknown> findExactServerInterface(GUID riid) {
        if (riid == null) {
            return null;
        } else {
            Set<Class<? extends Unknown>> serverInterfaces = getServerInterfaces();
            // Iterating a synchronized set needs its lock held by hand, and holding it also keeps
            // iter.remove from racing other callers of this method.
            synchronized (serverInterfaces) {
                for (Iterator<Class<? extends Unknown>> iter = serverInterfaces.iterator(); iter.hasNext(); ) {
                    Class<? extends Unknown> intrf = iter.next();
                    try {
                        Field field = intrf.getDeclaredField("DEFINITION");
                        try {
                            // field.get(null) throws NullPointerException when DEFINITION is an
                            // instance field, and definition._riid throws it when the field holds
                            // null. Both become IllegalAccessException, so the catch below removes
                            // the class.
                            InterfaceDefinition definition = (InterfaceDefinition)field.get(null);
                            // A definition with a null _riid stays in the set but never matches.
                            if (definition._riid != null &&
                                COM.IsEqualGUID(definition._riid, riid)) {
                                return intrf;
                            }
                        } catch (NullPointerException npe) {
                            IllegalAccessException exc = new IllegalAccessException();
                            exc.initCause(npe);
                            throw exc;
                        }
                    } catch (NoSuchFieldException exc) {
                        Debug.log.out("CoreOlePlugin.findExactServerInterface: missing definition for " + intrf, exc);
                        iter.remove();
                    } catch (IllegalAccessException exc) {
                        Debug.log.out("CoreOlePlugin.findExactServerInterface: inaccessible DEFINITION in class " + intrf, exc);
                        iter.remove();
                    }
                }
                return null;
            }
        }
    }

    /**
     * The riid is copied into task memory and a one-pointer buffer receives the result of the raw
     * call. On S_OK the pointer is copied into ppvObject[0]; on any other result ppvObject is left
     * untouched and the HRESULT is returned as it is.
     */
    static public int QueryInterface(UnknownTarget unknown, GUID riid, int[] ppvObject) {
        // Arguments are checked before anything is allocated, so a rejected call leaks nothing. A
        // null ppvObject fails on its length.
        if (riid == null) {
            throw new NullPointerException("riid");
        } else if (ppvObject.length < 1) {
            throw new ArrayIndexOutOfBoundsException(0);
        }
        int ppvObjectRef = SafeCoTaskMemAlloc(COM.PTR_SIZEOF);
        try {
            int riidRef = createRefClsId(riid);
            try {
                int result = unknown.QueryInterface(riidRef, ppvObjectRef);
                if (result == COM.S_OK) {
                    COM.MoveMemory(ppvObject, ppvObjectRef, COM.PTR_SIZEOF);
                }
                return result;
            } finally {
                // Runs before the outer finally. If createRefClsId itself throws, only the outer
                // finally runs and frees the result buffer.
                COM.CoTaskMemFree(riidRef);
            }
        } finally {
            COM.CoTaskMemFree(ppvObjectRef);
        }
    }

    static public native int StringCchLengthA(int pch, int cchMax);

    static public native int VtblCall(int fnNumber, int arg0, int arg1, int arg2);

    /**
     * Copies GUID.sizeof bytes into fresh task memory, which the caller frees with CoTaskMemFree,
     * as QueryInterface does. A null riid gives 0 and allocates nothing.
     */
    static public int createRefClsId(GUID riid) {
        if (riid == null) {
            return 0;
        } else {
            int riidRef = SafeCoTaskMemAlloc(GUID.sizeof);
            COM.MoveMemory(riidRef, riid, GUID.sizeof);
            return riidRef;
        }
    }

    /**
     * Two bytes per char, so "abc" gets a 6-byte block. Any terminator comes only from what
     * toCharArray returns. The caller frees the block with CoTaskMemFree; null input gives 0.
     */
    static public int toLPOLESTR(String source) {
        char[] value = CoreOlePlugin.toCharArray(source);
        if (value == null) {
            return 0;
        } else {
            int ptr = SafeCoTaskMemAlloc(value.length * 2);
            COM.MoveMemory(ptr, value, value.length * 2);
            return ptr;
        }
    }

    static public int toBSTR(String source) {
        char[] value = CoreOlePlugin.toCharArray(source);
        if (value == null) {
            return 0;
        } else {
            // The returned BSTR belongs to the caller and is released with SysFreeString, not
            // CoTaskMemFree.
            int ptr = COM.SysAllocString(value);
            if (ptr == 0) {
                throw new OutOfMemoryError("SysAllocString(" + value.length + ")");
            } else {
                return ptr;
            }
        }
    }

    static public String fromBSTR(int bstr) {
        // A 0 handle gives null rather than an empty string.
        if (bstr == 0) {
            return null;
        } else {
            // SysStringByteLen counts bytes, and rounding up to whole chars keeps an odd count
            // fitting: 7 bytes gives a 4-char array, while 6 bytes gives exactly 3.
            int length = COM.SysStringByteLen(bstr);
            char[] chars = new char[(length + 1) / 2];
            COM.MoveMemory(chars, bstr, length);
            return new String(chars);
        }
    }

    /**
     * Turns the allocator's 0 result into an OutOfMemoryError that names the requested size, so
     * the callers here use the address without checking it.
     */
    static public int SafeCoTaskMemAlloc(int cb) {
        int ptr = COM.CoTaskMemAlloc(cb);
        if (ptr == 0) {
            throw new OutOfMemoryError("CoTaskMemAlloc(" + cb + ")");
        } else {
            return ptr;
        }
    }

    /**
     * On S_OK returns the raw pointer, which carries the reference QueryInterface added. Returns 0
     * when the object is null or lacks the interface, and throws ComException for any other
     * HRESULT.
     */
    static public int attemptCast(IUnknown object, GUID riid) throws ComException {
        if (object == null) {
            return 0;
        } else {
            int ppvObject[] = new int[1];
            int result = object.QueryInterface(riid, ppvObject);
            switch (result) {
                case COM.S_OK:
                    return ppvObject[0];
                case COM.E_NOINTERFACE:
                    return 0;
                default:
                    throw new ComException(result);
            }
        }
    }

    /**
     * The small integer types and VT_BOOL become boxed Java values and VT_EMPTY becomes null.
     * Every other type is returned as the string from getString.
     */
    static public Object getJavaValue(Variant value) {
        switch (value.getType()) {
            case COM.VT_EMPTY:
                return null;
            case COM.VT_I1:
                return (byte)value.getByte();
            case COM.VT_I2:
                return (short)value.getShort();
            case COM.VT_I4:
                return (int)value.getInt();
            case COM.VT_I8:
                return (long)value.getLong();
            case COM.VT_BOOL:
                return (boolean)value.getBoolean();
            default:
                return value.getString();
        }
    }
}
