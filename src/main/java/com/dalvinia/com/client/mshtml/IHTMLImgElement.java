/*
 * Wraps a raw COM interface pointer for an image element and reads or writes its attributes
 * through numbered vtable calls. String setters allocate a BSTR, pass it and free it in a finally
 * block, returning the unchecked status. String getters pass a one-element out array, check the
 * status with CoreOlePlugin.expectSuccess, convert the result and free it in finally. Integer
 * properties use the same slots without conversion, and flag getters turn the returned word into a
 * boolean. Instances come from the constructor with a known address, or from the static cast
 * helpers, which query an IUnknown for IID_IHTMLImgElement.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLImgElement extends IDispatch {
    public IHTMLImgElement(final int dispatch) {
        super(dispatch);
    }

    /**
     * @brief getIsMap
     * Image is a server-side image map.
     */
    public boolean getIsMap() throws ComException {
        // Only a zero word yields false; a returned -1 or 1 both yield true.
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(8,
                getAddress(), pRetVal));
        return (pRetVal[0] != 0);
    }

    public int setUseMap(final String v) {
        // Each property's setter and getter sit in adjacent slots, setter first, as with 9 and 10
        // here.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(9, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getUseMap() throws ComException {
        // The out array starts at 0, so on a failed call the finally block frees a null string,
        // which SysFreeString ignores.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(10,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getMimeType() throws ComException {
        // Read-only properties like this one have no setter; the text is converted before the
        // finally block frees the native string.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(11,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getFileSize() throws ComException {
        // The size comes back as a string, not a number, so callers that need arithmetic must
        // parse it themselves.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(12,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getFileCreatedDate() throws ComException {
        // The created, modified and updated dates in slots 13 to 15 all come back as strings in
        // whatever form the object produces; nothing here parses them.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(13,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getFileModifiedDate() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(14,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getFileUpdatedDate() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(15,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getProtocol() throws ComException {
        // The finally block runs only after fromBSTR has returned or thrown, so the BSTR is still
        // valid while it is read.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(16,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getHref() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(17,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getNameProp() throws ComException {
        // If expectSuccess throws, control still reaches the finally block, which frees whatever
        // pointer was written, or 0.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(18,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setVspace(final int v) {
        // The int goes straight to slot 21 with no range check, so a negative value reaches the
        // object unchanged.
        return COM.VtblCall(21, this.getAddress(), v);
    }

    public int getVspace() throws ComException {
        // The spacing value is returned exactly as written to the out array.
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(22,
                getAddress(), pRetVal));
        return pRetVal[0];
    }

    public int setHspace(final int v) {
        // Slots 23 and 24 mirror 21 and 22 for horizontal spacing.
        return COM.VtblCall(23, this.getAddress(), v);
    }

    public int getHspace() throws ComException {
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(24,
                getAddress(), pRetVal));
        return pRetVal[0];
    }

    public int setAlt(final String v) {
        // If toBSTR throws, the try is never entered and nothing is freed.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(25, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getAlt() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(26,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setSrc(final String v) {
        // The string is freed after the call whether slot 27 succeeds or not; only the returned
        // status tells the caller whether the source was accepted.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(27, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getSrc() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(28,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setLowsrc(final String v) {
        // The lowsrc, vrml and dynsrc setters at slots 29, 31 and 33 follow the same allocate,
        // call, free sequence.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(29, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getLowsrc() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(30,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setVrml(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(31, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getVrml() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(32,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setDynsrc(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(33, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getDynsrc() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(34,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public String getReadyState() throws ComException {
        // This is a read-only state string handled like the other getters: a failing status leaves
        // 0 in the array, and freeing 0 has no effect.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(35,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public boolean getComplete() throws ComException {
        // Uses the same mapping as getIsMap: nonzero means true.
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(36,
                getAddress(), pRetVal));
        return (pRetVal[0] != 0);
    }

    public int setAlign(final String v) {
        // Slots 37 and 38 are not wrapped; align uses 39 and 40.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(39, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getAlign() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(40,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setName(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            // Name sits apart from the other strings at 47 and 48. VtblCall calls by index, not by
            // name, so a wrong number would invoke a different method.
            return COM.VtblCall(47, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getName() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(48,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setWidth(final int v) {
        // Width and height are plain ints passed by value into slots 49 and 51.
        return COM.VtblCall(49, this.getAddress(), v);
    }

    public int getWidth() throws ComException {
        // A failing status stops the method in expectSuccess before the value is read.
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(50,
                getAddress(), pRetVal));
        return pRetVal[0];
    }

    public int setHeight(final int v) {
        return COM.VtblCall(51, this.getAddress(), v);
    }

    public int getHeight() throws ComException {
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(52,
                getAddress(), pRetVal));
        return pRetVal[0];
    }

    public int setStart(final String v) {
        // Unlike width and height, start is a string property, at 53 and 54.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(53, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getStart() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(54,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    /**
     * Parsed once at class initialization and reused by both cast helpers.
     */
    final static public GUID IID_IHTMLImgElement =
        CoreOlePlugin.stringToGuid("{3050f240-98b5-11cf-bb82-00aa00bdce0b}");

    static public IHTMLImgElement attemptCast(IUnknown unk) throws ComException {
        // A zero result from OleTools.attemptCast becomes null; any other address is wrapped
        // without a further query.
        final int cast = OleTools.attemptCast(unk, IID_IHTMLImgElement);
        return (cast != 0) ? new IHTMLImgElement(cast) : null;
    }

    static public IHTMLImgElement cast(IUnknown unk) throws ComException {
        // Returning early avoids calling QueryInterface on a null receiver.
        if (unk == null)
            return null;
        int[] pRetVal = new int[1];
        // Under COM rules, a successful QueryInterface returns a counted reference, so whoever
        // holds the wrapper must release it when done.
        CoreOlePlugin.expectSuccess(unk.QueryInterface(IID_IHTMLImgElement, pRetVal));
        return (pRetVal[0] != 0) ? new IHTMLImgElement(pRetVal[0]) : null;
    }
}
