/*
 * Wraps the pointer of MSHTML's second event-object interface, which, unlike the first, also has
 * writable properties. Most properties come as a put/get pair on adjacent slots: the setter sits
 * on an even index and its getter on the next odd one. Getters share the out-buffer pattern (call,
 * status through CoreOlePlugin.expectSuccess, convert out[0]). Setters pass the value straight
 * through COM.VtblCall and return its status unchecked. String setters build a temporary BSTR and
 * free it afterwards, and string getters free the BSTR they receive.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLEventObj2 extends IDispatch {
    /**
     * The address must point to this interface; all slot numbers below are relative to its vtable.
     */
    public IHTMLEventObj2(int address) {
        super(address);
    }
//     Wrapper for the MSHTML IHTMLEventObj2 interface.
//     The number after each method is the vtable index it calls.
    public int setPropertyName(String name) {//10
        int bstr = OleTools.toBSTR(name);
        try{
            return COM.VtblCall(10, getAddress(), bstr);
        }finally{
            COM.SysFreeString(bstr);
        }
    }
    /**
     * The received BSTR is freed in finally even if expectSuccess fails; out[0] may then still be
     * 0, which SysFreeString ignores.
     */
    public String getPropertyName() throws ComException {//11
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    /**
     * A null collection is sent as a zero pointer rather than failing in Java, and the status of
     * the call is returned unchecked.
     */
    public int bookmarks(IHTMLBookmarkCollection col) {//12
        return COM.VtblCall(12, getAddress(), col==null?0:col.getAddress());
    }
    /**
     * Reads the property that slot 12 writes; a zero pointer comes back as null.
     */
    public IHTMLBookmarkCollection getBookmarks() throws ComException {//13
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(),out));
        return out[0]!=0?new IHTMLBookmarkCollection(out[0]):null;
    }
    /**
     * Same null-to-zero rule as bookmarks; the dispatch pointer is passed as given.
     */
    public int recordset(IDispatch disp) {//14
        return COM.VtblCall(14, getAddress(), disp==null?0:disp.getAddress());
    }
    public IDispatch getRecordset() throws ComException {//15
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(15, getAddress(),out));
        return out[0]!=0?new IDispatch(out[0]):null;
    }
    /**
     * Same BSTR ownership as setPropertyName: allocated here, freed after the call returns.
     */
    public int setDataFld(String value) {//16
        int bstr = OleTools.toBSTR(value);
        try {
            return COM.VtblCall(16, getAddress(), bstr);
        } finally {
            COM.SysFreeString(bstr);
        }
    }
    public String getDataFld() throws ComException {//17
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(17, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    /**
     * A null collection becomes a zero pointer; slot 18 writes the property that slot 19 reads.
     */
    public int boundElements(IHTMLElementCollection col) {//18
        return COM.VtblCall(18, getAddress(), col==null?0:col.getAddress());
    }
    public IHTMLElementCollection getBoundElements() throws ComException {//19
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(19, getAddress(),out));
        return out[0]!=0?new IHTMLElementCollection(out[0]):null;
    }
    /**
     * Any nonzero value maps to true. This property is read only here, so it has no setter.
     */
    public boolean getRepeat() throws ComException {//21
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(21, getAddress(),out));
        return (out[0]!=0);
    }
    public int setSrcUrn(String value) {//22
        int bstr = OleTools.toBSTR(value);
        try {
            return COM.VtblCall(22, getAddress(), bstr);
        } finally {
            COM.SysFreeString(bstr);
        }
    }
    public String getSrcUrn() throws ComException {//23
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(23, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    /**
     * A null element becomes a zero pointer before the call.
     */
    public int srcElement(IHTMLElement el) {//24
        return COM.VtblCall(24, getAddress(), el==null?0:el.getAddress());
    }
    public IHTMLElement getSrcElement() throws ComException {//25
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(),out));
        return out[0]!=0?new IHTMLElement(out[0]):null;
    }
    /**
     * The key-flag getters use odd slots 27, 29 and 31 and have no setters in this class; any
     * nonzero value maps to true.
     */
    public boolean getAltKey() throws ComException {//27
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(27, getAddress(),out));
        return (out[0]!=0);
    }
    public boolean getCtrlKey() throws ComException {//29
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(29, getAddress(),out));
        return (out[0]!=0);
    }
    public boolean getShiftKey() throws ComException {//31
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(31, getAddress(), out));
        return (out[0] != 0);
    }
    /**
     * Element setters share the null-to-zero rule; slots 32/33 and 34/35 follow the even-set,
     * odd-get layout.
     */
    public int fromElement(IHTMLElement el) {//32
        return COM.VtblCall(32, getAddress(), el==null?0:el.getAddress());
    }
    public IHTMLElement getFromElement() throws ComException {//33
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(33, getAddress(),out));
        return out[0]!=0?new IHTMLElement(out[0]):null;
    }
    public int toElement(IHTMLElement el) {//34
        return COM.VtblCall(34, getAddress(), el==null?0:el.getAddress());
    }
    public IHTMLElement getToElement() throws ComException {//35
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(35, getAddress(),out));
        return out[0]!=0?new IHTMLElement(out[0]):null;
    }
    /**
     * Integer setters pass the value as the slot's single argument. For example, setButton(2)
     * issues VtblCall(36, address, 2) and returns that HRESULT, which the caller must check.
     */
    public int setButton(int value) {//36
        return COM.VtblCall(36, getAddress(), value);
    }
    public int getButton() throws ComException {//37
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(37, getAddress(),out));
        return out[0];
    }
    /**
     * The temporary BSTR is freed after the call; the value read back through getType at slot 39
     * comes from a new BSTR.
     */
    public int setType(String value) {//38
        int bstr = OleTools.toBSTR(value);
        try {
            return COM.VtblCall(38, getAddress(), bstr);
        } finally {
            COM.SysFreeString(bstr);
        }
    }
    public String getType() throws ComException {//39
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(39, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    public int setQualifier(String value) {//40
        int bstr = OleTools.toBSTR(value);
        try {
            return COM.VtblCall(40, getAddress(), bstr);
        } finally {
            COM.SysFreeString(bstr);
        }
    }
    public String getQualifier() throws ComException {//41
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(41, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    /**
     * Each integer setter from here through setScreenY uses an even slot directly below its
     * getter, for example setX at 44 and getX at 45.
     */
    public int setReason(int value) {//42
        return COM.VtblCall(42, getAddress(), value);
    }
    public int getReason() throws ComException {//43
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(43, getAddress(),out));
        return out[0];
    }
    public int setX(int value) {//44
        return COM.VtblCall(44, getAddress(), value);
    }
    /**
     * Returned as the raw signed int; the matching setter writes the same property through slot
     * 44.
     */
    public int getX() throws ComException {//45
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(45, getAddress(),out));
        return out[0];
    }
    public int setY(int value) {//46
        return COM.VtblCall(46, getAddress(), value);
    }
    public int getY() throws ComException {//47
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(47, getAddress(),out));
        return out[0];
    }
    public int setClientX(int value) {//48
        return COM.VtblCall(48, getAddress(), value);
    }
    public int getClientX() throws ComException {//49
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(49, getAddress(),out));
        return out[0];
    }
    public int setClientY(int value) {//50
        return COM.VtblCall(50, getAddress(), value);
    }
    public int getClientY() throws ComException {//51
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(51, getAddress(),out));
        return out[0];
    }
    public int setOffsetX(int value) {//52
        return COM.VtblCall(52, getAddress(), value);
    }
    public int getOffsetX() throws ComException {//53
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(53, getAddress(),out));
        return out[0];
    }
    public int setOffsetY(int value) {//54
        return COM.VtblCall(54, getAddress(), value);
    }
    public int getOffsetY() throws ComException {//55
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(55, getAddress(),out));
        return out[0];
    }
    public int setScreenX(int value) {//56
        return COM.VtblCall(56, getAddress(), value);
    }
    public int getScreenX() throws ComException {//57
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(57, getAddress(),out));
        return out[0];
    }
    public int setScreenY(int value) {//58
        return COM.VtblCall(58, getAddress(), value);
    }
    public int getScreenY() throws ComException {//59
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(59, getAddress(),out));
        return out[0];
    }
    /**
     * A null filter becomes a zero pointer; the getter on slot 61 wraps whatever pointer is
     * returned as a plain IDispatch.
     */
    public int srcFilter(IDispatch disp) {//60
        return COM.VtblCall(60, getAddress(), disp==null?0:disp.getAddress());
    }
    public IDispatch getSrcFilter() throws ComException {//61
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(61, getAddress(),out));
        return out[0]!=0?new IDispatch(out[0]):null;
    }
    /**
     * Slot 62 has only a getter here; a zero pointer yields null instead of an IHTMLDataTransfer.
     */
    public IHTMLDataTransfer getDataTransfer() throws ComException {//62
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(62, getAddress(),out));
        return out[0]!=0?new IHTMLDataTransfer(out[0]):null;
    }

    // Static part
    public static final GUID IID_IHTMLEventObj2 = CoreOlePlugin.stringToGuid("{3050f48B-98b5-11cf-bb82-00aa00bdce0b}");
    /**
     * Hands the query to OleTools.attemptCast and returns null when it yields a zero address.
     */
    public static IHTMLEventObj2 attemptCast(IUnknown unknown) throws ComException{
        int address = OleTools.attemptCast(unknown, IID_IHTMLEventObj2);
        return address!=0?new IHTMLEventObj2(address):null;
    }
    /**
     * A null input returns null at once. Otherwise the QueryInterface status goes through
     * expectSuccess before a zero pointer maps to null.
     */
    public static IHTMLEventObj2 cast(IUnknown unknown) throws ComException{
        if(null==unknown) return null;
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLEventObj2,out));
        return out[0]!=0?new IHTMLEventObj2(out[0]):null;
    }
}
