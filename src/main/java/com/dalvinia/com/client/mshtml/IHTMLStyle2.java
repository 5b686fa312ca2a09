/*
 * Wraps a COM interface pointer so Java code can read and write string style properties by calling
 * numbered slots in the interface's vtable. Each setter turns its argument into a BSTR, passes it
 * to its slot and frees it, then hands back the raw HRESULT. Each getter passes a one-element int
 * array as the out parameter, turns a failing HRESULT into a ComException, copies the BSTR into a
 * Java String and frees it. The static cast helpers are how a caller gets an instance from any
 * IUnknown, by asking for the interface ID declared near the end. The only state is the pointer
 * inherited from IDispatch.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Every call below passes getAddress() as the object whose vtable slot is invoked, so an instance
 * is only usable while that COM pointer is still alive.
 */
public class IHTMLStyle2 extends IDispatch {
    /**
     * Stores the raw interface pointer as an int address; both cast helpers only call this with a
     * nonzero pointer.
     */
    public IHTMLStyle2(int address) {
        super(address);
    }

    // method setTableLayout
    public int setTableLayout(String pTableLayout) {
        // Slot 7 is the first slot after the seven methods of IUnknown and IDispatch (slots 0 to
        // 6). The HRESULT is returned unchecked, so the caller must test it; a negative value
        // means the call failed.
        int ret;
        int pTableLayoutAddress = OleTools.toBSTR(pTableLayout);
        try {
            // COM input strings stay owned by the caller, so the callee does not free this BSTR
            // and the finally block must.
            ret = COM.VtblCall(7, this.getAddress(), pTableLayoutAddress);
        } finally {
            COM.SysFreeString(pTableLayoutAddress);
        }
        return ret;
    }

    // method getTableLayout
    public String getTableLayout() throws ComException {
        String pTableLayout;
        // The callee writes a BSTR pointer into slot 0 of this array; it starts as 0, so if the
        // call writes nothing the finally block frees a null BSTR, which SysFreeString ignores.
        int[] pTableLayoutData = new int[1];
        try {
            int ret = COM.VtblCall(8, this.getAddress(), pTableLayoutData);
            // expectSuccess throws ComException on a failing HRESULT, so a String is only built
            // after the call reports success.
            CoreOlePlugin.expectSuccess(ret);
            // The text must be copied into a Java String here, before the finally block frees the
            // BSTR it came from.
            pTableLayout = OleTools.fromBSTR(pTableLayoutData[0]);
        } finally {
            // The caller owns a BSTR returned through an out parameter, so it is freed on both the
            // normal and the exception path.
            COM.SysFreeString(pTableLayoutData[0]);
        }
        return pTableLayout;
    }

    // method setBorderCollapse
    public int setBorderCollapse(String pBorderCollapse) {
        int ret;
        int pBorderCollapseAddress = OleTools.toBSTR(pBorderCollapse);
        try {
            // Setter and getter for one property sit in adjacent slots, setter at n and getter at
            // n+1 (here 9 and 10); every pair in this class keeps that layout.
            ret = COM.VtblCall(9, this.getAddress(), pBorderCollapseAddress);
        } finally {
            COM.SysFreeString(pBorderCollapseAddress);
        }
        return ret;
    }

    // method getBorderCollapse
    public String getBorderCollapse() throws ComException {
        String pBorderCollapse;
        int[] pBorderCollapseData = new int[1];
        try {
            // Same out-parameter pattern as getTableLayout, using the slot right after
            // setBorderCollapse.
            int ret = COM.VtblCall(10, this.getAddress(), pBorderCollapseData);
            CoreOlePlugin.expectSuccess(ret);
            pBorderCollapse = OleTools.fromBSTR(pBorderCollapseData[0]);
        } finally {
            COM.SysFreeString(pBorderCollapseData[0]);
        }
        return pBorderCollapse;
    }

    // method setDirection
    public int setDirection(String pDirection) {
        int ret;
        int pDirectionAddress = OleTools.toBSTR(pDirection);
        try {
            // Only the BSTR this method created is freed; the String argument itself is not
            // touched.
            ret = COM.VtblCall(11, this.getAddress(), pDirectionAddress);
        } finally {
            COM.SysFreeString(pDirectionAddress);
        }
        return ret;
    }

    // method getDirection
    public String getDirection() throws ComException {
        String pDirection;
        int[] pDirectionData = new int[1];
        try {
            int ret = COM.VtblCall(12, this.getAddress(), pDirectionData);
            CoreOlePlugin.expectSuccess(ret);
            pDirection = OleTools.fromBSTR(pDirectionData[0]);
        } finally {
            COM.SysFreeString(pDirectionData[0]);
        }
        return pDirection;
    }

    // method setBehavior
    public int setBehavior(String pBehavior) {
        int ret;
        int pBehaviorAddress = OleTools.toBSTR(pBehavior);
        try {
            // The slot number alone selects the native method, so a wrong number calls a different
            // method with the same argument shape.
            ret = COM.VtblCall(13, this.getAddress(), pBehaviorAddress);
        } finally {
            COM.SysFreeString(pBehaviorAddress);
        }
        return ret;
    }

    // method getBehavior
    public String getBehavior() throws ComException {
        String pBehavior;
        int[] pBehaviorData = new int[1];
        try {
            // A ComException raised here leaves no partial result; the finally block still
            // releases whatever pointer the call wrote.
            int ret = COM.VtblCall(14, this.getAddress(), pBehaviorData);
            CoreOlePlugin.expectSuccess(ret);
            pBehavior = OleTools.fromBSTR(pBehaviorData[0]);
        } finally {
            COM.SysFreeString(pBehaviorData[0]);
        }
        return pBehavior;
    }

    // method removeExpression
    public boolean removeExpression(String pbstrPropertyName) throws ComException {
        // Unlike the setters, this call checks its HRESULT and also reads a boolean result back
        // through pfSuccessData.
        int pfSuccessData[] = new int[1];
        int pbstrPropertyNameAddress = OleTools.toBSTR(pbstrPropertyName);
        try {
            // Slot 17 takes two arguments after the object pointer: the property name BSTR and the
            // address of the result int.
            int ret = COM.VtblCall(17, this.getAddress(), pbstrPropertyNameAddress, pfSuccessData);
            // If this throws, the finally block still frees the name BSTR and the method returns
            // nothing.
            CoreOlePlugin.expectSuccess(ret);
        } finally {
            COM.SysFreeString(pbstrPropertyNameAddress);
        }
        // A COM VARIANT_BOOL is -1 for true and 0 for false, so any nonzero value counts as true:
        // -1 gives true, 0 gives false.
        return pfSuccessData[0] != 0;
    }

    // method setPosition
    public int setPosition(String pPosition) {
        int ret;
        int pPositionAddress = OleTools.toBSTR(pPosition);
        try {
            // Slot numbers follow each method's position in the native vtable, not the order of
            // methods in this class, so the numbering here jumps from 17 to 18 after skipping 15
            // and 16.
            ret = COM.VtblCall(18, this.getAddress(), pPositionAddress);
        } finally {
            COM.SysFreeString(pPositionAddress);
        }
        return ret;
    }

    // method getPosition
    public String getPosition() throws ComException {
        String pPosition;
        int[] pPositionData = new int[1];
        try {
            // Any HRESULT failure surfaces as ComException rather than an error code, unlike
            // setPosition, which returns the code.
            int ret = COM.VtblCall(19, this.getAddress(), pPositionData);
            CoreOlePlugin.expectSuccess(ret);
            pPosition = OleTools.fromBSTR(pPositionData[0]);
        } finally {
            COM.SysFreeString(pPositionData[0]);
        }
        return pPosition;
    }

    // method setUnicodeBidi
    public int setUnicodeBidi(String pUnicodeBidi) {
        int ret;
        int pUnicodeBidiAddress = OleTools.toBSTR(pUnicodeBidi);
        try {
            // A setter's return value reaches the caller unchanged; e.g. a caller comparing it to
            // 0 treats only S_OK as success.
            ret = COM.VtblCall(20, this.getAddress(), pUnicodeBidiAddress);
        } finally {
            COM.SysFreeString(pUnicodeBidiAddress);
        }
        return ret;
    }

    // method getUnicodeBidi
    public String getUnicodeBidi() throws ComException {
        String pUnicodeBidi;
        int[] pUnicodeBidiData = new int[1];
        try {
            int ret = COM.VtblCall(21, this.getAddress(), pUnicodeBidiData);
            CoreOlePlugin.expectSuccess(ret);
            pUnicodeBidi = OleTools.fromBSTR(pUnicodeBidiData[0]);
        } finally {
            COM.SysFreeString(pUnicodeBidiData[0]);
        }
        return pUnicodeBidi;
    }

    // method setImeMode
    public int setImeMode(String pImeMode) {
        int ret;
        int pImeModeAddress = OleTools.toBSTR(pImeMode);
        try {
            // The numbering jumps from 21 to 34 here; the call is built exactly as in the setters
            // above, only the slot differs.
            ret = COM.VtblCall(34, this.getAddress(), pImeModeAddress);
        } finally {
            COM.SysFreeString(pImeModeAddress);
        }
        return ret;
    }

    // method getImeMode
    public String getImeMode() throws ComException {
        String pImeMode;
        int[] pImeModeData = new int[1];
        try {
            // Reads from slot 35, one past the setImeMode slot, following the n, n+1 pairing.
            int ret = COM.VtblCall(35, this.getAddress(), pImeModeData);
            CoreOlePlugin.expectSuccess(ret);
            pImeMode = OleTools.fromBSTR(pImeModeData[0]);
        } finally {
            COM.SysFreeString(pImeModeData[0]);
        }
        return pImeMode;
    }

    // method setRubyAlign
    public int setRubyAlign(String pRubyAlign) {
        int ret;
        int pRubyAlignAddress = OleTools.toBSTR(pRubyAlign);
        try {
            // Another setter that frees its BSTR in finally, so an exception from VtblCall cannot
            // leak it.
            ret = COM.VtblCall(36, this.getAddress(), pRubyAlignAddress);
        } finally {
            COM.SysFreeString(pRubyAlignAddress);
        }
        return ret;
    }

    // method getRubyAlign
    public String getRubyAlign() throws ComException {
        String pRubyAlign;
        int[] pRubyAlignData = new int[1];
        try {
            int ret = COM.VtblCall(37, this.getAddress(), pRubyAlignData);
            CoreOlePlugin.expectSuccess(ret);
            pRubyAlign = OleTools.fromBSTR(pRubyAlignData[0]);
        } finally {
            COM.SysFreeString(pRubyAlignData[0]);
        }
        return pRubyAlign;
    }

    // method setRubyPosition
    public int setRubyPosition(String pRubyPosition) {
        int ret;
        int pRubyPositionAddress = OleTools.toBSTR(pRubyPosition);
        try {
            // Slot 38 is the setter of a pair whose getter is slot 39.
            ret = COM.VtblCall(38, this.getAddress(), pRubyPositionAddress);
        } finally {
            COM.SysFreeString(pRubyPositionAddress);
        }
        return ret;
    }

    // method getRubyPosition
    public String getRubyPosition() throws ComException {
        String pRubyPosition;
        int[] pRubyPositionData = new int[1];
        try {
            int ret = COM.VtblCall(39, this.getAddress(), pRubyPositionData);
            CoreOlePlugin.expectSuccess(ret);
            // The returned String is a Java copy and stays valid after the BSTR is freed below.
            pRubyPosition = OleTools.fromBSTR(pRubyPositionData[0]);
        } finally {
            COM.SysFreeString(pRubyPositionData[0]);
        }
        return pRubyPosition;
    }

    // method setRubyOverhang
    public int setRubyOverhang(String pRubyOverhang) {
        int ret;
        int pRubyOverhangAddress = OleTools.toBSTR(pRubyOverhang);
        try {
            ret = COM.VtblCall(40, this.getAddress(), pRubyOverhangAddress);
        } finally {
            COM.SysFreeString(pRubyOverhangAddress);
        }
        return ret;
    }

    // method getRubyOverhang
    public String getRubyOverhang() throws ComException {
        String pRubyOverhang;
        int[] pRubyOverhangData = new int[1];
        try {
            int ret = COM.VtblCall(41, this.getAddress(), pRubyOverhangData);
            CoreOlePlugin.expectSuccess(ret);
            pRubyOverhang = OleTools.fromBSTR(pRubyOverhangData[0]);
        } finally {
            COM.SysFreeString(pRubyOverhangData[0]);
        }
        return pRubyOverhang;
    }

    // method setLayoutGridMode
    public int setLayoutGridMode(String pLayoutGridMode) {
        int ret;
        int pLayoutGridModeAddress = OleTools.toBSTR(pLayoutGridMode);
        try {
            // The numbering resumes at 46 after 41; the pairing stays 46 for the setter and 47 for
            // the getter.
            ret = COM.VtblCall(46, this.getAddress(), pLayoutGridModeAddress);
        } finally {
            COM.SysFreeString(pLayoutGridModeAddress);
        }
        return ret;
    }

    // method getLayoutGridMode
    public String getLayoutGridMode() throws ComException {
        String pLayoutGridMode;
        int[] pLayoutGridModeData = new int[1];
        try {
            int ret = COM.VtblCall(47, this.getAddress(), pLayoutGridModeData);
            CoreOlePlugin.expectSuccess(ret);
            pLayoutGridMode = OleTools.fromBSTR(pLayoutGridModeData[0]);
        } finally {
            COM.SysFreeString(pLayoutGridModeData[0]);
        }
        return pLayoutGridMode;
    }

    // method setLayoutGridType
    public int setLayoutGridType(String pLayoutGridType) {
        int ret;
        int pLayoutGridTypeAddress = OleTools.toBSTR(pLayoutGridType);
        try {
            ret = COM.VtblCall(48, this.getAddress(), pLayoutGridTypeAddress);
        } finally {
            COM.SysFreeString(pLayoutGridTypeAddress);
        }
        return ret;
    }

    // method getLayoutGridType
    public String getLayoutGridType() throws ComException {
        String pLayoutGridType;
        int[] pLayoutGridTypeData = new int[1];
        try {
            // expectSuccess runs before fromBSTR, so the out slot is only converted after the call
            // succeeded.
            int ret = COM.VtblCall(49, this.getAddress(), pLayoutGridTypeData);
            CoreOlePlugin.expectSuccess(ret);
            pLayoutGridType = OleTools.fromBSTR(pLayoutGridTypeData[0]);
        } finally {
            COM.SysFreeString(pLayoutGridTypeData[0]);
        }
        return pLayoutGridType;
    }

    // method setLayoutGrid
    public int setLayoutGrid(String pLayoutGrid) {
        int ret;
        int pLayoutGridAddress = OleTools.toBSTR(pLayoutGrid);
        try {
            ret = COM.VtblCall(50, this.getAddress(), pLayoutGridAddress);
        } finally {
            COM.SysFreeString(pLayoutGridAddress);
        }
        return ret;
    }

    // method getLayoutGrid
    public String getLayoutGrid() throws ComException {
        String pLayoutGrid;
        int[] pLayoutGridData = new int[1];
        try {
            int ret = COM.VtblCall(51, this.getAddress(), pLayoutGridData);
            CoreOlePlugin.expectSuccess(ret);
            pLayoutGrid = OleTools.fromBSTR(pLayoutGridData[0]);
        } finally {
            COM.SysFreeString(pLayoutGridData[0]);
        }
        return pLayoutGrid;
    }

    // method setWordBreak
    public int setWordBreak(String pWordBreak) {
        int ret;
        int pWordBreakAddress = OleTools.toBSTR(pWordBreak);
        try {
            // Like every setter here, this returns the HRESULT instead of throwing.
            ret = COM.VtblCall(52, this.getAddress(), pWordBreakAddress);
        } finally {
            COM.SysFreeString(pWordBreakAddress);
        }
        return ret;
    }

    // method getWordBreak
    public String getWordBreak() throws ComException {
        String pWordBreak;
        int[] pWordBreakData = new int[1];
        try {
            int ret = COM.VtblCall(53, this.getAddress(), pWordBreakData);
            CoreOlePlugin.expectSuccess(ret);
            pWordBreak = OleTools.fromBSTR(pWordBreakData[0]);
        } finally {
            COM.SysFreeString(pWordBreakData[0]);
        }
        return pWordBreak;
    }

    // method setLineBreak
    public int setLineBreak(String pLineBreak) {
        int ret;
        int pLineBreakAddress = OleTools.toBSTR(pLineBreak);
        try {
            ret = COM.VtblCall(54, this.getAddress(), pLineBreakAddress);
        } finally {
            COM.SysFreeString(pLineBreakAddress);
        }
        return ret;
    }

    // method getLineBreak
    public String getLineBreak() throws ComException {
        String pLineBreak;
        int[] pLineBreakData = new int[1];
        try {
            // The out array holds the single BSTR the callee allocates; this method frees it in
            // finally.
            int ret = COM.VtblCall(55, this.getAddress(), pLineBreakData);
            CoreOlePlugin.expectSuccess(ret);
            pLineBreak = OleTools.fromBSTR(pLineBreakData[0]);
        } finally {
            COM.SysFreeString(pLineBreakData[0]);
        }
        return pLineBreak;
    }

    // method setTextJustify
    public int setTextJustify(String pTextJustify) {
        int ret;
        int pTextJustifyAddress = OleTools.toBSTR(pTextJustify);
        try {
            ret = COM.VtblCall(56, this.getAddress(), pTextJustifyAddress);
        } finally {
            COM.SysFreeString(pTextJustifyAddress);
        }
        return ret;
    }

    // method getTextJustify
    public String getTextJustify() throws ComException {
        String pTextJustify;
        int[] pTextJustifyData = new int[1];
        try {
            int ret = COM.VtblCall(57, this.getAddress(), pTextJustifyData);
            CoreOlePlugin.expectSuccess(ret);
            pTextJustify = OleTools.fromBSTR(pTextJustifyData[0]);
        } finally {
            COM.SysFreeString(pTextJustifyData[0]);
        }
        return pTextJustify;
    }

    // method setTextJustifyTrim
    public int setTextJustifyTrim(String pTextJustifyTrim) {
        int ret;
        int pTextJustifyTrimAddress = OleTools.toBSTR(pTextJustifyTrim);
        try {
            // Slot 58 sets and slot 59 reads the same property.
            ret = COM.VtblCall(58, this.getAddress(), pTextJustifyTrimAddress);
        } finally {
            COM.SysFreeString(pTextJustifyTrimAddress);
        }
        return ret;
    }

    // method getTextJustifyTrim
    public String getTextJustifyTrim() throws ComException {
        String pTextJustifyTrim;
        int[] pTextJustifyTrimData = new int[1];
        try {
            int ret = COM.VtblCall(59, this.getAddress(), pTextJustifyTrimData);
            CoreOlePlugin.expectSuccess(ret);
            pTextJustifyTrim = OleTools.fromBSTR(pTextJustifyTrimData[0]);
        } finally {
            COM.SysFreeString(pTextJustifyTrimData[0]);
        }
        return pTextJustifyTrim;
    }

    // method setTextAutospace
    public int setTextAutospace(String pTextAutospace) {
        int ret;
        int pTextAutospaceAddress = OleTools.toBSTR(pTextAutospace);
        try {
            // The numbering jumps from 59 to 62; as elsewhere, each wrapper is tied to one vtable
            // position.
            ret = COM.VtblCall(62, this.getAddress(), pTextAutospaceAddress);
        } finally {
            COM.SysFreeString(pTextAutospaceAddress);
        }
        return ret;
    }

    // method getTextAutospace
    public String getTextAutospace() throws ComException {
        String pTextAutospace;
        int[] pTextAutospaceData = new int[1];
        try {
            int ret = COM.VtblCall(63, this.getAddress(), pTextAutospaceData);
            CoreOlePlugin.expectSuccess(ret);
            pTextAutospace = OleTools.fromBSTR(pTextAutospaceData[0]);
        } finally {
            COM.SysFreeString(pTextAutospaceData[0]);
        }
        return pTextAutospace;
    }

    // method setOverflowX
    public int setOverflowX(String pOverflowX) {
        int ret;
        int pOverflowXAddress = OleTools.toBSTR(pOverflowX);
        try {
            // Slots 64 to 67 hold two separate set/get pairs, X then Y.
            ret = COM.VtblCall(64, this.getAddress(), pOverflowXAddress);
        } finally {
            COM.SysFreeString(pOverflowXAddress);
        }
        return ret;
    }

    // method getOverflowX
    public String getOverflowX() throws ComException {
        String pOverflowX;
        int[] pOverflowXData = new int[1];
        try {
            int ret = COM.VtblCall(65, this.getAddress(), pOverflowXData);
            CoreOlePlugin.expectSuccess(ret);
            pOverflowX = OleTools.fromBSTR(pOverflowXData[0]);
        } finally {
            COM.SysFreeString(pOverflowXData[0]);
        }
        return pOverflowX;
    }

    // method setOverflowY
    public int setOverflowY(String pOverflowY) {
        int ret;
        int pOverflowYAddress = OleTools.toBSTR(pOverflowY);
        try {
            ret = COM.VtblCall(66, this.getAddress(), pOverflowYAddress);
        } finally {
            COM.SysFreeString(pOverflowYAddress);
        }
        return ret;
    }

    // method getOverflowY
    public String getOverflowY() throws ComException {
        String pOverflowY;
        int[] pOverflowYData = new int[1];
        try {
            // Reads slot 67, paired with setOverflowY at 66.
            int ret = COM.VtblCall(67, this.getAddress(), pOverflowYData);
            CoreOlePlugin.expectSuccess(ret);
            pOverflowY = OleTools.fromBSTR(pOverflowYData[0]);
        } finally {
            COM.SysFreeString(pOverflowYData[0]);
        }
        return pOverflowY;
    }

    // method setAccelerator
    public int setAccelerator(String pAccelerator) {
        int ret;
        int pAcceleratorAddress = OleTools.toBSTR(pAccelerator);
        try {
            // Slots 68 and 69 are the highest slots this class calls.
            ret = COM.VtblCall(68, this.getAddress(), pAcceleratorAddress);
        } finally {
            COM.SysFreeString(pAcceleratorAddress);
        }
        return ret;
    }

    // method getAccelerator
    public String getAccelerator() throws ComException {
        String pAccelerator;
        int[] pAcceleratorData = new int[1];
        try {
            // Same checked read pattern as the other getters.
            int ret = COM.VtblCall(69, this.getAddress(), pAcceleratorData);
            CoreOlePlugin.expectSuccess(ret);
            pAccelerator = OleTools.fromBSTR(pAcceleratorData[0]);
        } finally {
            COM.SysFreeString(pAcceleratorData[0]);
        }
        return pAccelerator;
    }

    /**
     * The interface ID is parsed once when the class loads, and both cast helpers ask for exactly
     * this ID. It must match the interface whose slot layout the methods above assume.
     */
    public static final GUID IID_IHTMLStyle2 = CoreOlePlugin.stringToGuid("{3050f4a2-98b5-11cf-bb82-00aa00bdce0b}");

    /**
     * Delegates to OleTools.attemptCast and maps a zero result to null, so a caller never gets a
     * wrapper around address 0. Whether an unsupported interface makes the helper throw or return
     * 0 is up to OleTools.
     */
    public static IHTMLStyle2 attemptCast(IUnknown iUnknown) throws ComException {
        int newAddress = OleTools.attemptCast(iUnknown, IID_IHTMLStyle2);
        return (newAddress != 0) ? new IHTMLStyle2(newAddress) : null;
    }

    /**
     * Stricter than attemptCast: null input gives null, but a failed QueryInterface throws
     * ComException via expectSuccess. A successful QueryInterface adds a reference to the pointer
     * it returns, which the new wrapper then holds.
     */
    public static IHTMLStyle2 cast(IUnknown iUnknown) throws ComException {
        if (iUnknown == null)
            return null;
        int[] ppvObjectData = new int[1];
        int queryInterfaceRet = iUnknown.QueryInterface(IID_IHTMLStyle2, ppvObjectData);
        CoreOlePlugin.expectSuccess(queryInterfaceRet);
        // Covers a success code that comes with a null pointer by returning null instead of
        // wrapping address 0.
        return (ppvObjectData[0] != 0) ? new IHTMLStyle2(ppvObjectData[0]) : null;
    }
}
