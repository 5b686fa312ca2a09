/*
 * Holds a display-mode setting where each setter stores its value and also sets that setting's bit
 * in _fields, so _fields records which values were given. The DM_ constants are single-bit masks,
 * and the five display masks are the only ones the setters use.
 */
package com.dalvinia.windows.ui.devicecontext;

public final class DeviceMode 
{
	/**
	 * Each setter ORs in its bit, so calling it again keeps the bit set and only overwrites the
	 * value; no method here ever clears a bit.
	 */
	public void setBitDepth(int val) { _bitsPerPel = val; _fields |= DM_BITSPERPEL; }
	public void setWidthPixels(int val) { _pelsWidth = val; _fields |= DM_PELSWIDTH; }
	public void setHeightPixels(int val) { _pelsHeight = val; _fields |= DM_PELSHEIGHT; }
	public void setDisplayFlags(int val) { _displayFlags = val; _fields |= DM_DISPLAYFLAGS; }
	public void setDisplayFrequency(int val) { _displayFrequency = val; _fields |= DM_DISPLAYFREQUENCY; }
	
	/**
	 * Bit set of the masks below for the values that have been set; it starts at 0, so a field
	 * left at its default of zero can be told apart from one set to zero.
	 */
	private int _fields = 0;
	private int _bitsPerPel;
	private int _pelsWidth;
	private int _pelsHeight;
	private int _displayFlags;
	private int _displayFrequency;
	
	
    /**
     * Each mask is a distinct single bit from 0x1 up to 0x20000000, so masks can be ORed together
     * and tested one by one.
     */
    private static final int DM_ORIENTATION        = 0x00000001;
    private static final int DM_PAPERSIZE          = 0x00000002;
    private static final int DM_PAPERLENGTH        = 0x00000004;
    private static final int DM_PAPERWIDTH         = 0x00000008;
    private static final int DM_SCALE              = 0x00000010;
    private static final int DM_POSITION           = 0x00000020;
    private static final int DM_NUP                = 0x00000040;
	
    private static final int DM_DISPLAYORIENTATION = 0x00000080;
    
    private static final int DM_COPIES             = 0x00000100;
    private static final int DM_DEFAULTSOURCE      = 0x00000200;
    private static final int DM_PRINTQUALITY       = 0x00000400;
    private static final int DM_COLOR              = 0x00000800;
    private static final int DM_DUPLEX             = 0x00001000;
    private static final int DM_YRESOLUTION        = 0x00002000;
    private static final int DM_TTOPTION           = 0x00004000;
    private static final int DM_COLLATE            = 0x00008000;
    private static final int DM_FORMNAME           = 0x00010000;
    private static final int DM_LOGPIXELS          = 0x00020000;
    /**
     * For example, setBitDepth(32) then setWidthPixels(1024) leaves _fields at 0x00040000 |
     * 0x00080000 = 0x000C0000.
     */
    private static final int DM_BITSPERPEL         = 0x00040000;
    private static final int DM_PELSWIDTH          = 0x00080000;
    private static final int DM_PELSHEIGHT         = 0x00100000;
    private static final int DM_DISPLAYFLAGS       = 0x00200000;
    private static final int DM_DISPLAYFREQUENCY   = 0x00400000;
    private static final int DM_ICMMETHOD          = 0x00800000;
    private static final int DM_ICMINTENT          = 0x01000000;
    private static final int DM_MEDIATYPE          = 0x02000000;
    private static final int DM_DITHERTYPE         = 0x04000000;
    private static final int DM_PANNINGWIDTH       = 0x08000000;
    private static final int DM_PANNINGHEIGHT      = 0x10000000;
    private static final int DM_DISPLAYFIXEDOUTPUT = 0x20000000;
}
