/*
 * Base for adapters that expose a Java COM object's interface; it passes the object and its
 * getUnknownTarget to UnknownAdapter and keeps a typed reference in _object for subclasses. The
 * static helpers turn raw native values into Java ones, mapping 0 to null, or to false for
 * booleans.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Base class for hand-written adapters that expose an interface of a
 * COM object implemented in Java.
 *
 * @param <O> This is the hand-written COM object itself
 */
public class COMAdapter<O extends Unknown>
    extends UnknownAdapter<O>
{
    public COMAdapter(
        final InterfaceDefinition<O> id,
        final O obj)
    {
        super(id, obj, obj.getUnknownTarget());
        _object = obj;
    }

    protected static int booleanToComCode(final boolean result)
    {
        // True maps to S_OK and false to S_FALSE, both success codes, so a yes/no answer never
        // reads as failure.
        return result ? COM.S_OK : COM.S_FALSE;
    }

    public static IUnknown convertToUnknown(final int ptr)
    {
        return  ptr == 0 ? null : new IUnknown(ptr);
    }

    public static IDispatch convertToDispatch(final int ptr)
    {
        return  ptr == 0 ? null : new IDispatch(ptr);
    }

    public static GUID convertToGuid(final int ptr)
    {
        if (ptr == 0)
        {
            return null;
        }
        else
        {
            final GUID guid = new GUID();
            COM.MoveMemory(guid, ptr, GUID.sizeof);
            return guid;
        }
    }

    public static String convertToString(final int ptr)
    {
        if (ptr == 0)
        {
            return null;
        }
        else
        {
            // wcslen counts UTF-16 units without the terminator, and each unit is 2 bytes, so a
            // 5-character string copies 10 bytes.
            final char[] chars = new char[COM.wcslen(ptr)];
            COM.MoveMemory(chars, ptr, chars.length * 2);
            return new String(chars);
        }
    }

    public static boolean convertToBoolean(final int ptr)
    {
        // Tests the value itself; no memory is read.
        return ptr != 0;
    }
    
    public static int[] convertToPointerArray(final int ptr, final int size)
    {
    	if (ptr == 0)
    	{
    		return null;
    	}
    	else
    	{
    		final int[] result = new int[size];
    		// Copies size pointer-sized entries; with 4-byte pointers, a size of 3 copies 12
    		// bytes.
    		COM.MoveMemory(result, ptr, size * COM.PTR_SIZEOF);
    		return result;
    	}
    }

    protected final O _object;
}
