package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLStyle;
import com.dalvinia.com.client.mshtml.IHTMLStyle2;
import com.dalvinia.com.client.mshtml.IHTMLStyle3;
import com.dalvinia.com.client.mshtml.IHTMLStyle4;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wraps one style object and reaches its members two ways. String members use the typed IHTMLStyle
 * to IHTMLStyle4 interfaces. Variant and boolean-set members use automation calls by dispatch id.
 * Only one typed interface is set at construction; the others are cast from _dispatch when first
 * needed, and dispose releases whichever ones were obtained.
 */
public class HTMLStyle extends AutomationObject {
	 /**
	  * Each non-null field is released once in dispose and given one extra AddRef in clone.
	  */
	 private IHTMLStyle _htmlstyle;
	 private IHTMLStyle2 _htmlstyle2;
	 private IHTMLStyle3 _htmlstyle3;
	 private IHTMLStyle4 _htmlstyle4;

	/**
	 * Will release the passed in dispatch interface and return a new HTMLStyle interface for it if it has
	 * one, otherwise will return null.
	 *
	 * @param d The IDispatch interface to create the HTMLStyle interface from.
	 * @return an HTMLStyle interface or null.
	 */
	public static HTMLStyle attemptCastAndRelease(IDispatch d) throws ComException {
		// A null dispatch gives null without any Release.
		if (d == null) {return null;}
		try {
			IHTMLStyle interf = IHTMLStyle.attemptCast(d);
			// A non-null cast result is wrapped, and the constructor adds its own reference to it,
			// which dispose later releases.
			return interf != null ? new HTMLStyle(interf) : null;
		} finally {
			// This runs whether the cast succeeds, returns null or throws, so the reference in d
			// is always given up here. Callers must not use or release d after this call.
			d.Release();
		}
	}

	/**
	 * Will return a new HTMLStyle interface for the passed in Automation object if the IDispatch interface it contains
	 * attempts to QueryInterface for and HTMLStyle interface and null if it doesn't.
	 *
	 * @param o The automation object who's internal IDispatch interface is to be used to attempt an IHTMLStyle cast.
	 * @return an HTMLStyle interface or null.
	 */
	public static HTMLStyle attemptCast(AutomationObject o) throws ComException {
		// A null object gives null, and no dispatch is fetched.
		if (o == null) {return null;}
		// The dispatch taken from o is released inside attemptCastAndRelease once the cast has
		// been tried, whatever the outcome, so it must not be released again here.
		return attemptCastAndRelease(o.getDispatch());
	}

	
	/**
	 * Creates this object from the given interface and adds a reference to it.
	 *
	 * @param htmlstyle The ref counted IHTMLStyle interface that is used to make this object.
	 */
	protected HTMLStyle(IHTMLStyle htmlstyle) {
		// The interface is handed to the superclass as the base object, and the other three fields
		// stay null until their getters cast them.
		super(htmlstyle);
		_htmlstyle = htmlstyle;
		// This reference is the one released by dispose. Without it, that Release would drop a
		// reference this object never took.
		_htmlstyle.AddRef();

	}

	/**
	 * returns an IHTMLStyle interface for this object, calls IHTMLStyle.cast on the base interface if it
	 * has not been previously called.
	 *
	 * @return the IHTMLStyle interface for this object.
	 */
	IHTMLStyle getHTMLStyle() throws ComException {
			// The cast is done once and the result kept until dispose releases it. If the cast
			// throws, the field stays null and the next call tries again.
			if(_htmlstyle == null) { _htmlstyle = IHTMLStyle.cast(_dispatch); }
			return _htmlstyle;
	}

	/**
	 * Sets the value of the fontFamily property 
	 *
	 * @param v the new value of the fontFamily attribute.
	 */	
	public int	setFontFamily(String v) throws ComException {
	// The typed setter's result is cast to int and returned unchanged. A ComException from the
	// lazy cast or the call reaches the caller.
	return (int)getHTMLStyle().setFontFamily(v);
	}

	/**
	 * Gets the value of the fontFamily property 
	 *  
	 * @return the value of the fontFamily attribute
	 */	
	public String	getFontFamily() throws ComException {
	// The typed getter's result is cast to String and returned unchanged.
	return (String)getHTMLStyle().getFontFamily();
	}

	/**
	 * Sets the value of the fontStyle property 
	 *
	 * @param v the new value of the fontStyle attribute.
	 */	
	public int	setFontStyle(String v) throws ComException {
	return (int)getHTMLStyle().setFontStyle(v);
	}

	/**
	 * Gets the value of the fontStyle property 
	 *  
	 * @return the value of the fontStyle attribute
	 */	
	public String	getFontStyle() throws ComException {
	return (String)getHTMLStyle().getFontStyle();
	}

	/**
	 * Sets the value of the fontVariant property 
	 *
	 * @param v the new value of the fontVariant attribute.
	 */	
	public int	setFontVariant(String v) throws ComException {
	return (int)getHTMLStyle().setFontVariant(v);
	}

	/**
	 * Gets the value of the fontVariant property 
	 *  
	 * @return the value of the fontVariant attribute
	 */	
	public String	getFontVariant() throws ComException {
	return (String)getHTMLStyle().getFontVariant();
	}

	/**
	 * Sets the value of the fontWeight property 
	 *
	 * @param v the new value of the fontWeight attribute.
	 */	
	public int	setFontWeight(String v) throws ComException {
	return (int)getHTMLStyle().setFontWeight(v);
	}

	/**
	 * Gets the value of the fontWeight property 
	 *  
	 * @return the value of the fontWeight attribute
	 */	
	public String	getFontWeight() throws ComException {
	return (String)getHTMLStyle().getFontWeight();
	}

	/**
	 * Sets the value of the fontSize property 
	 *
	 * @param v the new value of the fontSize attribute.
	 */	
	public void setFontSize(Variant v) {
	// Variant-typed properties are written through automation by dispatch id rather than through
	// the typed interface. getFontSize must use the same id. The caller's Variant is not disposed
	// here.
	getAutomation().setProperty(-2147413093,v);
	}

	/**
	 * Gets the value of the fontSize property 
	 *  
	 * @return the value of the fontSize attribute
	 */	
	public Variant	getFontSize() {
	// The Variant from getProperty is returned as is, and disposing it is left to the caller.
	return (Variant)getAutomation().getProperty(-2147413093);
	}

	/**
	 * Sets the value of the font property 
	 *
	 * @param v the new value of the font attribute.
	 */	
	public int	setFont(String v) throws ComException {
	return (int)getHTMLStyle().setFont(v);
	}

	/**
	 * Gets the value of the font property 
	 *  
	 * @return the value of the font attribute
	 */	
	public String	getFont() throws ComException {
	return (String)getHTMLStyle().getFont();
	}

	/**
	 * Sets the value of the color property 
	 *
	 * @param v the new value of the color attribute.
	 */	
	public void setColor(Variant v) {
	// Setter and getColor share this dispatch id, and changing one without the other would make
	// them address different properties.
	getAutomation().setProperty(-2147413110,v);
	}

	/**
	 * Gets the value of the color property 
	 *  
	 * @return the value of the color attribute
	 */	
	public Variant	getColor() {
	return (Variant)getAutomation().getProperty(-2147413110);
	}

	/**
	 * Sets the value of the background property 
	 *
	 * @param v the new value of the background attribute.
	 */	
	public int	setBackground(String v) throws ComException {
	return (int)getHTMLStyle().setBackground(v);
	}

	/**
	 * Gets the value of the background property 
	 *  
	 * @return the value of the background attribute
	 */	
	public String	getBackground() throws ComException {
	return (String)getHTMLStyle().getBackground();
	}

	/**
	 * Sets the value of the backgroundColor property 
	 *
	 * @param v the new value of the backgroundColor attribute.
	 */	
	public void setBackgroundColor(Variant v) {
	getAutomation().setProperty(-501,v);
	}

	/**
	 * Gets the value of the backgroundColor property 
	 *  
	 * @return the value of the backgroundColor attribute
	 */	
	public Variant	getBackgroundColor() {
	return (Variant)getAutomation().getProperty(-501);
	}

	/**
	 * Sets the value of the backgroundImage property 
	 *
	 * @param v the new value of the backgroundImage attribute.
	 */	
	public int	setBackgroundImage(String v) throws ComException {
	return (int)getHTMLStyle().setBackgroundImage(v);
	}

	/**
	 * Gets the value of the backgroundImage property 
	 *  
	 * @return the value of the backgroundImage attribute
	 */	
	public String	getBackgroundImage() throws ComException {
	return (String)getHTMLStyle().getBackgroundImage();
	}

	/**
	 * Sets the value of the backgroundRepeat property 
	 *
	 * @param v the new value of the backgroundRepeat attribute.
	 */	
	public int	setBackgroundRepeat(String v) throws ComException {
	return (int)getHTMLStyle().setBackgroundRepeat(v);
	}

	/**
	 * Gets the value of the backgroundRepeat property 
	 *  
	 * @return the value of the backgroundRepeat attribute
	 */	
	public String	getBackgroundRepeat() throws ComException {
	return (String)getHTMLStyle().getBackgroundRepeat();
	}

	/**
	 * Sets the value of the backgroundAttachment property 
	 *
	 * @param v the new value of the backgroundAttachment attribute.
	 */	
	public int	setBackgroundAttachment(String v) throws ComException {
	return (int)getHTMLStyle().setBackgroundAttachment(v);
	}

	/**
	 * Gets the value of the backgroundAttachment property 
	 *  
	 * @return the value of the backgroundAttachment attribute
	 */	
	public String	getBackgroundAttachment() throws ComException {
	return (String)getHTMLStyle().getBackgroundAttachment();
	}

	/**
	 * Sets the value of the backgroundPosition property 
	 *
	 * @param v the new value of the backgroundPosition attribute.
	 */	
	public int	setBackgroundPosition(String v) throws ComException {
	return (int)getHTMLStyle().setBackgroundPosition(v);
	}

	/**
	 * Gets the value of the backgroundPosition property 
	 *  
	 * @return the value of the backgroundPosition attribute
	 */	
	public String	getBackgroundPosition() throws ComException {
	return (String)getHTMLStyle().getBackgroundPosition();
	}

	/**
	 * Sets the value of the backgroundPositionX property 
	 *
	 * @param v the new value of the backgroundPositionX attribute.
	 */	
	public void setBackgroundPositionX(Variant v) {
	getAutomation().setProperty(-2147413079,v);
	}

	/**
	 * Gets the value of the backgroundPositionX property 
	 *  
	 * @return the value of the backgroundPositionX attribute
	 */	
	public Variant	getBackgroundPositionX() {
	return (Variant)getAutomation().getProperty(-2147413079);
	}

	/**
	 * Sets the value of the backgroundPositionY property 
	 *
	 * @param v the new value of the backgroundPositionY attribute.
	 */	
	public void setBackgroundPositionY(Variant v) {
	getAutomation().setProperty(-2147413078,v);
	}

	/**
	 * Gets the value of the backgroundPositionY property 
	 *  
	 * @return the value of the backgroundPositionY attribute
	 */	
	public Variant	getBackgroundPositionY() {
	return (Variant)getAutomation().getProperty(-2147413078);
	}

	/**
	 * Sets the value of the wordSpacing property 
	 *
	 * @param v the new value of the wordSpacing attribute.
	 */	
	public void setWordSpacing(Variant v) {
	getAutomation().setProperty(-2147413065,v);
	}

	/**
	 * Gets the value of the wordSpacing property 
	 *  
	 * @return the value of the wordSpacing attribute
	 */	
	public Variant	getWordSpacing() {
	return (Variant)getAutomation().getProperty(-2147413065);
	}

	/**
	 * Sets the value of the letterSpacing property 
	 *
	 * @param v the new value of the letterSpacing attribute.
	 */	
	public void setLetterSpacing(Variant v) {
	getAutomation().setProperty(-2147413104,v);
	}

	/**
	 * Gets the value of the letterSpacing property 
	 *  
	 * @return the value of the letterSpacing attribute
	 */	
	public Variant	getLetterSpacing() {
	return (Variant)getAutomation().getProperty(-2147413104);
	}

	/**
	 * Sets the value of the textDecoration property 
	 *
	 * @param v the new value of the textDecoration attribute.
	 */	
	public int	setTextDecoration(String v) throws ComException {
	return (int)getHTMLStyle().setTextDecoration(v);
	}

	/**
	 * Gets the value of the textDecoration property 
	 *  
	 * @return the value of the textDecoration attribute
	 */	
	public String	getTextDecoration() throws ComException {
	return (String)getHTMLStyle().getTextDecoration();
	}

	/**
	 * Sets the value of the textDecorationNone property 
	 *
	 * @param v the new value of the textDecorationNone attribute.
	 */	
	public void setTextDecorationNone(boolean v) {
		// This Variant is created here, so it is disposed here in the finally block even if
		// setProperty throws. Variants passed into the other automation setters belong to the
		// caller and are not disposed by them.
		Variant tV = new Variant(v);
	try {
	getAutomation().setProperty(-2147413089,tV);
	} finally {
	tV.dispose();}
	}

	/**
	 * Gets the value of the textDecorationNone property 
	 *  
	 * @return the value of the textDecorationNone attribute
	 */	
	public boolean	getTextDecorationNone() throws ComException {
	// The flag is read through the typed IHTMLStyle interface, while setTextDecorationNone writes
	// it through automation by dispatch id. Only this getter can throw ComException from the cast.
	return getHTMLStyle().getTextDecorationNone();
	}

	/**
	 * Sets the value of the textDecorationUnderline property 
	 *
	 * @param v the new value of the textDecorationUnderline attribute.
	 */	
	public void setTextDecorationUnderline(boolean v) {
		// Same pattern as setTextDecorationNone: a boolean Variant made and disposed here, written
		// by dispatch id.
		Variant tV = new Variant(v);
	try {
	getAutomation().setProperty(-2147413091,tV);
	} finally {
	tV.dispose();}
	}

	/**
	 * Gets the value of the textDecorationUnderline property 
	 *  
	 * @return the value of the textDecorationUnderline attribute
	 */	
	public boolean	getTextDecorationUnderline() throws ComException {
	// Read through IHTMLStyle, while the setter writes by dispatch id through automation.
	return getHTMLStyle().getTextDecorationUnderline();
	}

	/**
	 * Sets the value of the textDecorationOverline property 
	 *
	 * @param v the new value of the textDecorationOverline attribute.
	 */	
	public void setTextDecorationOverline(boolean v) {
		Variant tV = new Variant(v);
	try {
	getAutomation().setProperty(-2147413043,tV);
	} finally {
	tV.dispose();}
	}

	/**
	 * Gets the value of the textDecorationOverline property 
	 *  
	 * @return the value of the textDecorationOverline attribute
	 */	
	public boolean	getTextDecorationOverline() throws ComException {
	return getHTMLStyle().getTextDecorationOverline();
	}

	/**
	 * Sets the value of the textDecorationLineThrough property 
	 *
	 * @param v the new value of the textDecorationLineThrough attribute.
	 */	
	public void setTextDecorationLineThrough(boolean v) {
		Variant tV = new Variant(v);
	try {
	getAutomation().setProperty(-2147413092,tV);
	} finally {
	tV.dispose();}
	}

	/**
	 * Gets the value of the textDecorationLineThrough property 
	 *  
	 * @return the value of the textDecorationLineThrough attribute
	 */	
	public boolean	getTextDecorationLineThrough() throws ComException {
	return getHTMLStyle().getTextDecorationLineThrough();
	}

	/**
	 * Sets the value of the textDecorationBlink property 
	 *
	 * @param v the new value of the textDecorationBlink attribute.
	 */	
	public void setTextDecorationBlink(boolean v) {
		Variant tV = new Variant(v);
	try {
	getAutomation().setProperty(-2147413090,tV);
	} finally {
	tV.dispose();}
	}

	/**
	 * Gets the value of the textDecorationBlink property 
	 *  
	 * @return the value of the textDecorationBlink attribute
	 */	
	public boolean	getTextDecorationBlink() throws ComException {
	return getHTMLStyle().getTextDecorationBlink();
	}

	/**
	 * Sets the value of the verticalAlign property 
	 *
	 * @param v the new value of the verticalAlign attribute.
	 */	
	public void setVerticalAlign(Variant v) {
	getAutomation().setProperty(-2147413064,v);
	}

	/**
	 * Gets the value of the verticalAlign property 
	 *  
	 * @return the value of the verticalAlign attribute
	 */	
	public Variant	getVerticalAlign() {
	return (Variant)getAutomation().getProperty(-2147413064);
	}

	/**
	 * Sets the value of the textTransform property 
	 *
	 * @param v the new value of the textTransform attribute.
	 */	
	public int	setTextTransform(String v) throws ComException {
	return (int)getHTMLStyle().setTextTransform(v);
	}

	/**
	 * Gets the value of the textTransform property 
	 *  
	 * @return the value of the textTransform attribute
	 */	
	public String	getTextTransform() throws ComException {
	return (String)getHTMLStyle().getTextTransform();
	}

	/**
	 * Sets the value of the textAlign property 
	 *
	 * @param v the new value of the textAlign attribute.
	 */	
	public int	setTextAlign(String v) throws ComException {
	return (int)getHTMLStyle().setTextAlign(v);
	}

	/**
	 * Gets the value of the textAlign property 
	 *  
	 * @return the value of the textAlign attribute
	 */	
	public String	getTextAlign() throws ComException {
	return (String)getHTMLStyle().getTextAlign();
	}

	/**
	 * Sets the value of the textIndent property 
	 *
	 * @param v the new value of the textIndent attribute.
	 */	
	public void setTextIndent(Variant v) {
	getAutomation().setProperty(-2147413105,v);
	}

	/**
	 * Gets the value of the textIndent property 
	 *  
	 * @return the value of the textIndent attribute
	 */	
	public Variant	getTextIndent() {
	return (Variant)getAutomation().getProperty(-2147413105);
	}

	/**
	 * Sets the value of the lineHeight property 
	 *
	 * @param v the new value of the lineHeight attribute.
	 */	
	public void setLineHeight(Variant v) {
	getAutomation().setProperty(-2147413106,v);
	}

	/**
	 * Gets the value of the lineHeight property 
	 *  
	 * @return the value of the lineHeight attribute
	 */	
	public Variant	getLineHeight() {
	return (Variant)getAutomation().getProperty(-2147413106);
	}

	/**
	 * Sets the value of the marginTop property 
	 *
	 * @param v the new value of the marginTop attribute.
	 */	
	public void setMarginTop(Variant v) {
	getAutomation().setProperty(-2147413075,v);
	}

	/**
	 * Gets the value of the marginTop property 
	 *  
	 * @return the value of the marginTop attribute
	 */	
	public Variant	getMarginTop() {
	return (Variant)getAutomation().getProperty(-2147413075);
	}

	/**
	 * Sets the value of the marginRight property 
	 *
	 * @param v the new value of the marginRight attribute.
	 */	
	public void setMarginRight(Variant v) {
	getAutomation().setProperty(-2147413074,v);
	}

	/**
	 * Gets the value of the marginRight property 
	 *  
	 * @return the value of the marginRight attribute
	 */	
	public Variant	getMarginRight() {
	return (Variant)getAutomation().getProperty(-2147413074);
	}

	/**
	 * Sets the value of the marginBottom property 
	 *
	 * @param v the new value of the marginBottom attribute.
	 */	
	public void setMarginBottom(Variant v) {
	getAutomation().setProperty(-2147413073,v);
	}

	/**
	 * Gets the value of the marginBottom property 
	 *  
	 * @return the value of the marginBottom attribute
	 */	
	public Variant	getMarginBottom() {
	return (Variant)getAutomation().getProperty(-2147413073);
	}

	/**
	 * Sets the value of the marginLeft property 
	 *
	 * @param v the new value of the marginLeft attribute.
	 */	
	public void setMarginLeft(Variant v) {
	getAutomation().setProperty(-2147413072,v);
	}

	/**
	 * Gets the value of the marginLeft property 
	 *  
	 * @return the value of the marginLeft attribute
	 */	
	public Variant	getMarginLeft() {
	return (Variant)getAutomation().getProperty(-2147413072);
	}

	/**
	 * Sets the value of the margin property 
	 *
	 * @param v the new value of the margin attribute.
	 */	
	public int	setMargin(String v) throws ComException {
	return (int)getHTMLStyle().setMargin(v);
	}

	/**
	 * Gets the value of the margin property 
	 *  
	 * @return the value of the margin attribute
	 */	
	public String	getMargin() throws ComException {
	return (String)getHTMLStyle().getMargin();
	}

	/**
	 * Sets the value of the paddingTop property 
	 *
	 * @param v the new value of the paddingTop attribute.
	 */	
	public void setPaddingTop(Variant v) {
	getAutomation().setProperty(-2147413100,v);
	}

	/**
	 * Gets the value of the paddingTop property 
	 *  
	 * @return the value of the paddingTop attribute
	 */	
	public Variant	getPaddingTop() {
	return (Variant)getAutomation().getProperty(-2147413100);
	}

	/**
	 * Sets the value of the paddingRight property 
	 *
	 * @param v the new value of the paddingRight attribute.
	 */	
	public void setPaddingRight(Variant v) {
	getAutomation().setProperty(-2147413099,v);
	}

	/**
	 * Gets the value of the paddingRight property 
	 *  
	 * @return the value of the paddingRight attribute
	 */	
	public Variant	getPaddingRight() {
	return (Variant)getAutomation().getProperty(-2147413099);
	}

	/**
	 * Sets the value of the paddingBottom property 
	 *
	 * @param v the new value of the paddingBottom attribute.
	 */	
	public void setPaddingBottom(Variant v) {
	getAutomation().setProperty(-2147413098,v);
	}

	/**
	 * Gets the value of the paddingBottom property 
	 *  
	 * @return the value of the paddingBottom attribute
	 */	
	public Variant	getPaddingBottom() {
	return (Variant)getAutomation().getProperty(-2147413098);
	}

	/**
	 * Sets the value of the paddingLeft property 
	 *
	 * @param v the new value of the paddingLeft attribute.
	 */	
	public void setPaddingLeft(Variant v) {
	getAutomation().setProperty(-2147413097,v);
	}

	/**
	 * Gets the value of the paddingLeft property 
	 *  
	 * @return the value of the paddingLeft attribute
	 */	
	public Variant	getPaddingLeft() {
	return (Variant)getAutomation().getProperty(-2147413097);
	}

	/**
	 * Sets the value of the padding property 
	 *
	 * @param v the new value of the padding attribute.
	 */	
	public int	setPadding(String v) throws ComException {
	return (int)getHTMLStyle().setPadding(v);
	}

	/**
	 * Gets the value of the padding property 
	 *  
	 * @return the value of the padding attribute
	 */	
	public String	getPadding() throws ComException {
	return (String)getHTMLStyle().getPadding();
	}

	/**
	 * Sets the value of the border property 
	 *
	 * @param v the new value of the border attribute.
	 */	
	public int	setBorder(String v) throws ComException {
	return (int)getHTMLStyle().setBorder(v);
	}

	/**
	 * Gets the value of the border property 
	 *  
	 * @return the value of the border attribute
	 */	
	public String	getBorder() throws ComException {
	return (String)getHTMLStyle().getBorder();
	}

	/**
	 * Sets the value of the borderTop property 
	 *
	 * @param v the new value of the borderTop attribute.
	 */	
	public int	setBorderTop(String v) throws ComException {
	return (int)getHTMLStyle().setBorderTop(v);
	}

	/**
	 * Gets the value of the borderTop property 
	 *  
	 * @return the value of the borderTop attribute
	 */	
	public String	getBorderTop() throws ComException {
	return (String)getHTMLStyle().getBorderTop();
	}

	/**
	 * Sets the value of the borderRight property 
	 *
	 * @param v the new value of the borderRight attribute.
	 */	
	public int	setBorderRight(String v) throws ComException {
	return (int)getHTMLStyle().setBorderRight(v);
	}

	/**
	 * Gets the value of the borderRight property 
	 *  
	 * @return the value of the borderRight attribute
	 */	
	public String	getBorderRight() throws ComException {
	return (String)getHTMLStyle().getBorderRight();
	}

	/**
	 * Sets the value of the borderBottom property 
	 *
	 * @param v the new value of the borderBottom attribute.
	 */	
	public int	setBorderBottom(String v) throws ComException {
	return (int)getHTMLStyle().setBorderBottom(v);
	}

	/**
	 * Gets the value of the borderBottom property 
	 *  
	 * @return the value of the borderBottom attribute
	 */	
	public String	getBorderBottom() throws ComException {
	return (String)getHTMLStyle().getBorderBottom();
	}

	/**
	 * Sets the value of the borderLeft property 
	 *
	 * @param v the new value of the borderLeft attribute.
	 */	
	public int	setBorderLeft(String v) throws ComException {
	return (int)getHTMLStyle().setBorderLeft(v);
	}

	/**
	 * Gets the value of the borderLeft property 
	 *  
	 * @return the value of the borderLeft attribute
	 */	
	public String	getBorderLeft() throws ComException {
	return (String)getHTMLStyle().getBorderLeft();
	}

	/**
	 * Sets the value of the borderColor property 
	 *
	 * @param v the new value of the borderColor attribute.
	 */	
	public int	setBorderColor(String v) throws ComException {
	return (int)getHTMLStyle().setBorderColor(v);
	}

	/**
	 * Gets the value of the borderColor property 
	 *  
	 * @return the value of the borderColor attribute
	 */	
	public String	getBorderColor() throws ComException {
	return (String)getHTMLStyle().getBorderColor();
	}

	/**
	 * Sets the value of the borderTopColor property 
	 *
	 * @param v the new value of the borderTopColor attribute.
	 */	
	public void setBorderTopColor(Variant v) {
	getAutomation().setProperty(-2147413057,v);
	}

	/**
	 * Gets the value of the borderTopColor property 
	 *  
	 * @return the value of the borderTopColor attribute
	 */	
	public Variant	getBorderTopColor() {
	return (Variant)getAutomation().getProperty(-2147413057);
	}

	/**
	 * Sets the value of the borderRightColor property 
	 *
	 * @param v the new value of the borderRightColor attribute.
	 */	
	public void setBorderRightColor(Variant v) {
	getAutomation().setProperty(-2147413056,v);
	}

	/**
	 * Gets the value of the borderRightColor property 
	 *  
	 * @return the value of the borderRightColor attribute
	 */	
	public Variant	getBorderRightColor() {
	return (Variant)getAutomation().getProperty(-2147413056);
	}

	/**
	 * Sets the value of the borderBottomColor property 
	 *
	 * @param v the new value of the borderBottomColor attribute.
	 */	
	public void setBorderBottomColor(Variant v) {
	getAutomation().setProperty(-2147413055,v);
	}

	/**
	 * Gets the value of the borderBottomColor property 
	 *  
	 * @return the value of the borderBottomColor attribute
	 */	
	public Variant	getBorderBottomColor() {
	return (Variant)getAutomation().getProperty(-2147413055);
	}

	/**
	 * Sets the value of the borderLeftColor property 
	 *
	 * @param v the new value of the borderLeftColor attribute.
	 */	
	public void setBorderLeftColor(Variant v) {
	getAutomation().setProperty(-2147413054,v);
	}

	/**
	 * Gets the value of the borderLeftColor property 
	 *  
	 * @return the value of the borderLeftColor attribute
	 */	
	public Variant	getBorderLeftColor() {
	return (Variant)getAutomation().getProperty(-2147413054);
	}

	/**
	 * Sets the value of the borderWidth property 
	 *
	 * @param v the new value of the borderWidth attribute.
	 */	
	public int	setBorderWidth(String v) throws ComException {
	return (int)getHTMLStyle().setBorderWidth(v);
	}

	/**
	 * Gets the value of the borderWidth property 
	 *  
	 * @return the value of the borderWidth attribute
	 */	
	public String	getBorderWidth() throws ComException {
	return (String)getHTMLStyle().getBorderWidth();
	}

	/**
	 * Sets the value of the borderTopWidth property 
	 *
	 * @param v the new value of the borderTopWidth attribute.
	 */	
	public void setBorderTopWidth(Variant v) {
	getAutomation().setProperty(-2147413052,v);
	}

	/**
	 * Gets the value of the borderTopWidth property 
	 *  
	 * @return the value of the borderTopWidth attribute
	 */	
	public Variant	getBorderTopWidth() {
	return (Variant)getAutomation().getProperty(-2147413052);
	}

	/**
	 * Sets the value of the borderRightWidth property 
	 *
	 * @param v the new value of the borderRightWidth attribute.
	 */	
	public void setBorderRightWidth(Variant v) {
	getAutomation().setProperty(-2147413051,v);
	}

	/**
	 * Gets the value of the borderRightWidth property 
	 *  
	 * @return the value of the borderRightWidth attribute
	 */	
	public Variant	getBorderRightWidth() {
	return (Variant)getAutomation().getProperty(-2147413051);
	}

	/**
	 * Sets the value of the borderBottomWidth property 
	 *
	 * @param v the new value of the borderBottomWidth attribute.
	 */	
	public void setBorderBottomWidth(Variant v) {
	getAutomation().setProperty(-2147413050,v);
	}

	/**
	 * Gets the value of the borderBottomWidth property 
	 *  
	 * @return the value of the borderBottomWidth attribute
	 */	
	public Variant	getBorderBottomWidth() {
	return (Variant)getAutomation().getProperty(-2147413050);
	}

	/**
	 * Sets the value of the borderLeftWidth property 
	 *
	 * @param v the new value of the borderLeftWidth attribute.
	 */	
	public void setBorderLeftWidth(Variant v) {
	getAutomation().setProperty(-2147413049,v);
	}

	/**
	 * Gets the value of the borderLeftWidth property 
	 *  
	 * @return the value of the borderLeftWidth attribute
	 */	
	public Variant	getBorderLeftWidth() {
	return (Variant)getAutomation().getProperty(-2147413049);
	}

	/**
	 * Sets the value of the borderStyle property 
	 *
	 * @param v the new value of the borderStyle attribute.
	 */	
	public int	setBorderStyle(String v) throws ComException {
	return (int)getHTMLStyle().setBorderStyle(v);
	}

	/**
	 * Gets the value of the borderStyle property 
	 *  
	 * @return the value of the borderStyle attribute
	 */	
	public String	getBorderStyle() throws ComException {
	return (String)getHTMLStyle().getBorderStyle();
	}

	/**
	 * Sets the value of the borderTopStyle property 
	 *
	 * @param v the new value of the borderTopStyle attribute.
	 */	
	public int	setBorderTopStyle(String v) throws ComException {
	return (int)getHTMLStyle().setBorderTopStyle(v);
	}

	/**
	 * Gets the value of the borderTopStyle property 
	 *  
	 * @return the value of the borderTopStyle attribute
	 */	
	public String	getBorderTopStyle() throws ComException {
	return (String)getHTMLStyle().getBorderTopStyle();
	}

	/**
	 * Sets the value of the borderRightStyle property 
	 *
	 * @param v the new value of the borderRightStyle attribute.
	 */	
	public int	setBorderRightStyle(String v) throws ComException {
	return (int)getHTMLStyle().setBorderRightStyle(v);
	}

	/**
	 * Gets the value of the borderRightStyle property 
	 *  
	 * @return the value of the borderRightStyle attribute
	 */	
	public String	getBorderRightStyle() throws ComException {
	return (String)getHTMLStyle().getBorderRightStyle();
	}

	/**
	 * Sets the value of the borderBottomStyle property 
	 *
	 * @param v the new value of the borderBottomStyle attribute.
	 */	
	public int	setBorderBottomStyle(String v) throws ComException {
	return (int)getHTMLStyle().setBorderBottomStyle(v);
	}

	/**
	 * Gets the value of the borderBottomStyle property 
	 *  
	 * @return the value of the borderBottomStyle attribute
	 */	
	public String	getBorderBottomStyle() throws ComException {
	return (String)getHTMLStyle().getBorderBottomStyle();
	}

	/**
	 * Sets the value of the borderLeftStyle property 
	 *
	 * @param v the new value of the borderLeftStyle attribute.
	 */	
	public int	setBorderLeftStyle(String v) throws ComException {
	return (int)getHTMLStyle().setBorderLeftStyle(v);
	}

	/**
	 * Gets the value of the borderLeftStyle property 
	 *  
	 * @return the value of the borderLeftStyle attribute
	 */	
	public String	getBorderLeftStyle() throws ComException {
	return (String)getHTMLStyle().getBorderLeftStyle();
	}

	/**
	 * Sets the value of the width property 
	 *
	 * @param v the new value of the width attribute.
	 */	
	public void setWidth(Variant v) {
	getAutomation().setProperty(-2147418107,v);
	}

	/**
	 * Gets the value of the width property 
	 *  
	 * @return the value of the width attribute
	 */	
	public Variant	getWidth() {
	return (Variant)getAutomation().getProperty(-2147418107);
	}

	/**
	 * Sets the value of the height property 
	 *
	 * @param v the new value of the height attribute.
	 */	
	public void setHeight(Variant v) {
	getAutomation().setProperty(-2147418106,v);
	}

	/**
	 * Gets the value of the height property 
	 *  
	 * @return the value of the height attribute
	 */	
	public Variant	getHeight() {
	return (Variant)getAutomation().getProperty(-2147418106);
	}

	/**
	 * Sets the value of the styleFloat property 
	 *
	 * @param v the new value of the styleFloat attribute.
	 */	
	public int	setStyleFloat(String v) throws ComException {
	return (int)getHTMLStyle().setStyleFloat(v);
	}

	/**
	 * Gets the value of the styleFloat property 
	 *  
	 * @return the value of the styleFloat attribute
	 */	
	public String	getStyleFloat() throws ComException {
	return (String)getHTMLStyle().getStyleFloat();
	}

	/**
	 * Sets the value of the clear property 
	 *
	 * @param v the new value of the clear attribute.
	 */	
	public int	setClear(String v) throws ComException {
	return (int)getHTMLStyle().setClear(v);
	}

	/**
	 * Gets the value of the clear property 
	 *  
	 * @return the value of the clear attribute
	 */	
	public String	getClear() throws ComException {
	return (String)getHTMLStyle().getClear();
	}

	/**
	 * Sets the value of the display property 
	 *
	 * @param v the new value of the display attribute.
	 */	
	public int	setDisplay(String v) throws ComException {
	return (int)getHTMLStyle().setDisplay(v);
	}

	/**
	 * Gets the value of the display property 
	 *  
	 * @return the value of the display attribute
	 */	
	public String	getDisplay() throws ComException {
	return (String)getHTMLStyle().getDisplay();
	}

	/**
	 * Sets the value of the visibility property 
	 *
	 * @param v the new value of the visibility attribute.
	 */	
	public int	setVisibility(String v) throws ComException {
	return (int)getHTMLStyle().setVisibility(v);
	}

	/**
	 * Gets the value of the visibility property 
	 *  
	 * @return the value of the visibility attribute
	 */	
	public String	getVisibility() throws ComException {
	return (String)getHTMLStyle().getVisibility();
	}

	/**
	 * Sets the value of the listStyleType property 
	 *
	 * @param v the new value of the listStyleType attribute.
	 */	
	public int	setListStyleType(String v) throws ComException {
	return (int)getHTMLStyle().setListStyleType(v);
	}

	/**
	 * Gets the value of the listStyleType property 
	 *  
	 * @return the value of the listStyleType attribute
	 */	
	public String	getListStyleType() throws ComException {
	return (String)getHTMLStyle().getListStyleType();
	}

	/**
	 * Sets the value of the listStylePosition property 
	 *
	 * @param v the new value of the listStylePosition attribute.
	 */	
	public int	setListStylePosition(String v) throws ComException {
	return (int)getHTMLStyle().setListStylePosition(v);
	}

	/**
	 * Gets the value of the listStylePosition property 
	 *  
	 * @return the value of the listStylePosition attribute
	 */	
	public String	getListStylePosition() throws ComException {
	return (String)getHTMLStyle().getListStylePosition();
	}

	/**
	 * Sets the value of the listStyleImage property 
	 *
	 * @param v the new value of the listStyleImage attribute.
	 */	
	public int	setListStyleImage(String v) throws ComException {
	return (int)getHTMLStyle().setListStyleImage(v);
	}

	/**
	 * Gets the value of the listStyleImage property 
	 *  
	 * @return the value of the listStyleImage attribute
	 */	
	public String	getListStyleImage() throws ComException {
	return (String)getHTMLStyle().getListStyleImage();
	}

	/**
	 * Sets the value of the listStyle property 
	 *
	 * @param v the new value of the listStyle attribute.
	 */	
	public int	setListStyle(String v) throws ComException {
	return (int)getHTMLStyle().setListStyle(v);
	}

	/**
	 * Gets the value of the listStyle property 
	 *  
	 * @return the value of the listStyle attribute
	 */	
	public String	getListStyle() throws ComException {
	return (String)getHTMLStyle().getListStyle();
	}

	/**
	 * Sets the value of the whiteSpace property 
	 *
	 * @param v the new value of the whiteSpace attribute.
	 */	
	public int	setWhiteSpace(String v) throws ComException {
	return (int)getHTMLStyle().setWhiteSpace(v);
	}

	/**
	 * Gets the value of the whiteSpace property 
	 *  
	 * @return the value of the whiteSpace attribute
	 */	
	public String	getWhiteSpace() throws ComException {
	return (String)getHTMLStyle().getWhiteSpace();
	}

	/**
	 * Sets the value of the top property 
	 *
	 * @param v the new value of the top attribute.
	 */	
	public void setTop(Variant v) {
	getAutomation().setProperty(-2147418108,v);
	}

	/**
	 * Gets the value of the top property 
	 *  
	 * @return the value of the top attribute
	 */	
	public Variant	getTop() {
	return (Variant)getAutomation().getProperty(-2147418108);
	}

	/**
	 * Sets the value of the left property 
	 *
	 * @param v the new value of the left attribute.
	 */	
	public void setLeft(Variant v) {
	getAutomation().setProperty(-2147418109,v);
	}

	/**
	 * Gets the value of the left property 
	 *  
	 * @return the value of the left attribute
	 */	
	public Variant	getLeft() {
	return (Variant)getAutomation().getProperty(-2147418109);
	}

	/**
	 * Gets the value of the position property 
	 *  
	 * @return the value of the position attribute
	 */	
	public String	getPosition() throws ComException {
	// This reads through IHTMLStyle, but the matching setter, setPosition, goes through
	// IHTMLStyle2.
	return (String)getHTMLStyle().getPosition();
	}

	/**
	 * Sets the value of the zIndex property 
	 *
	 * @param v the new value of the zIndex attribute.
	 */	
	public void setZIndex(Variant v) {
	getAutomation().setProperty(-2147413021,v);
	}

	/**
	 * Gets the value of the zIndex property 
	 *  
	 * @return the value of the zIndex attribute
	 */	
	public Variant	getZIndex() {
	return (Variant)getAutomation().getProperty(-2147413021);
	}

	/**
	 * Sets the value of the overflow property 
	 *
	 * @param v the new value of the overflow attribute.
	 */	
	public int	setOverflow(String v) throws ComException {
	return (int)getHTMLStyle().setOverflow(v);
	}

	/**
	 * Gets the value of the overflow property 
	 *  
	 * @return the value of the overflow attribute
	 */	
	public String	getOverflow() throws ComException {
	return (String)getHTMLStyle().getOverflow();
	}

	/**
	 * Sets the value of the pageBreakBefore property 
	 *
	 * @param v the new value of the pageBreakBefore attribute.
	 */	
	public int	setPageBreakBefore(String v) throws ComException {
	return (int)getHTMLStyle().setPageBreakBefore(v);
	}

	/**
	 * Gets the value of the pageBreakBefore property 
	 *  
	 * @return the value of the pageBreakBefore attribute
	 */	
	public String	getPageBreakBefore() throws ComException {
	return (String)getHTMLStyle().getPageBreakBefore();
	}

	/**
	 * Sets the value of the pageBreakAfter property 
	 *
	 * @param v the new value of the pageBreakAfter attribute.
	 */	
	public int	setPageBreakAfter(String v) throws ComException {
	return (int)getHTMLStyle().setPageBreakAfter(v);
	}

	/**
	 * Gets the value of the pageBreakAfter property 
	 *  
	 * @return the value of the pageBreakAfter attribute
	 */	
	public String	getPageBreakAfter() throws ComException {
	return (String)getHTMLStyle().getPageBreakAfter();
	}

	/**
	 * Sets the value of the cssText property 
	 *
	 * @param v the new value of the cssText attribute.
	 */	
	public int	setCssText(String v) throws ComException {
	return (int)getHTMLStyle().setCssText(v);
	}

	/**
	 * Gets the value of the cssText property 
	 *  
	 * @return the value of the cssText attribute
	 */	
	public String	getCssText() throws ComException {
	return (String)getHTMLStyle().getCssText();
	}

	/**
	 * Sets the value of the cursor property 
	 *
	 * @param v the new value of the cursor attribute.
	 */	
	public int	setCursor(String v) throws ComException {
	return (int)getHTMLStyle().setCursor(v);
	}

	/**
	 * Gets the value of the cursor property 
	 *  
	 * @return the value of the cursor attribute
	 */	
	public String	getCursor() throws ComException {
	return (String)getHTMLStyle().getCursor();
	}

	/**
	 * Sets the value of the clip property 
	 *
	 * @param v the new value of the clip attribute.
	 */	
	public int	setClip(String v) throws ComException {
	return (int)getHTMLStyle().setClip(v);
	}

	/**
	 * Gets the value of the clip property 
	 *  
	 * @return the value of the clip attribute
	 */	
	public String	getClip() throws ComException {
	return (String)getHTMLStyle().getClip();
	}

	/**
	 * Sets the value of the filter property 
	 *
	 * @param v the new value of the filter attribute.
	 */	
	public int	setFilter(String v) throws ComException {
	return (int)getHTMLStyle().setFilter(v);
	}

	/**
	 * Gets the value of the filter property 
	 *  
	 * @return the value of the filter attribute
	 */	
	public String	getFilter() throws ComException {
	return (String)getHTMLStyle().getFilter();
	}

	/**
	 * Calls the toString method of the underlying IHTMLStyle interface.
	 *
	 * @return the string returned by the interface.
	 */
	public String TOSTRING() throws ComException {
		// This forwards to the interface's own TOSTRING and returns its string unchanged.
		return getHTMLStyle().TOSTRING();
	}

	/**
	 * Creates this object from the given interface and adds a reference to it.
	 *
	 * @param htmlstyle2 The ref counted IHTMLStyle2 interface that is used to make this object.
	 */
	protected HTMLStyle(IHTMLStyle2 htmlstyle2) {
		// Only _htmlstyle2 is set here. IHTMLStyle members reach _htmlstyle through getHTMLStyle,
		// which casts from _dispatch.
		super(htmlstyle2);
		_htmlstyle2 = htmlstyle2;
		// This reference is paired with the Release of _htmlstyle2 in dispose.
		_htmlstyle2.AddRef();

	}

	/**
	 * returns an IHTMLStyle2 interface for this object, calls IHTMLStyle2.cast on the base interface if it
	 * has not been previously called.
	 *
	 * @return the IHTMLStyle2 interface for this object.
	 */
	IHTMLStyle2 getHTMLStyle2() throws ComException {
			// This is lazily cast from _dispatch on first use, even when the object was built from
			// another interface. A ComException from the cast leaves the field null.
			if(_htmlstyle2 == null) { _htmlstyle2 = IHTMLStyle2.cast(_dispatch); }
			return _htmlstyle2;
	}

	/**
	 * Sets the value of the tableLayout property 
	 *
	 * @param v the new value of the tableLayout attribute.
	 */	
	public int	setTableLayout(String v) throws ComException {
	// Members from here on use IHTMLStyle2, so they need the object to answer that cast.
	return (int)getHTMLStyle2().setTableLayout(v);
	}

	/**
	 * Gets the value of the tableLayout property 
	 *  
	 * @return the value of the tableLayout attribute
	 */	
	public String	getTableLayout() throws ComException {
	return (String)getHTMLStyle2().getTableLayout();
	}

	/**
	 * Sets the value of the borderCollapse property 
	 *
	 * @param v the new value of the borderCollapse attribute.
	 */	
	public int	setBorderCollapse(String v) throws ComException {
	return (int)getHTMLStyle2().setBorderCollapse(v);
	}

	/**
	 * Gets the value of the borderCollapse property 
	 *  
	 * @return the value of the borderCollapse attribute
	 */	
	public String	getBorderCollapse() throws ComException {
	return (String)getHTMLStyle2().getBorderCollapse();
	}

	/**
	 * Sets the value of the direction property 
	 *
	 * @param v the new value of the direction attribute.
	 */	
	public int	setDirection(String v) throws ComException {
	return (int)getHTMLStyle2().setDirection(v);
	}

	/**
	 * Gets the value of the direction property 
	 *  
	 * @return the value of the direction attribute
	 */	
	public String	getDirection() throws ComException {
	return (String)getHTMLStyle2().getDirection();
	}

	/**
	 * Sets the value of the behavior property 
	 *
	 * @param v the new value of the behavior attribute.
	 */	
	public int	setBehavior(String v) throws ComException {
	return (int)getHTMLStyle2().setBehavior(v);
	}

	/**
	 * Gets the value of the behavior property 
	 *  
	 * @return the value of the behavior attribute
	 */	
	public String	getBehavior() throws ComException {
	return (String)getHTMLStyle2().getBehavior();
	}

	/**Automation call to setExpression with the property name, expression and language.
	 * The temporary Variants are disposed after the call.
	 */
	public void setExpression(String propName, String expression, String language) {
		// Each Variant is disposed in its own finally block. If a later Variant constructor or the
		// invoke throws, the ones already built are still disposed, in reverse order of creation.
		Variant vPropName = new Variant(propName);
		try {
			Variant vExpression = new Variant(expression);
			try {
				Variant vLanguage = new Variant(language);
				try {
					// Arguments are passed in the order property name, expression, language, and
					// no reply value is read.
					getAutomation().invokeNoReply(-2147417608, new Variant[] {vPropName,vExpression,vLanguage});
				} finally {
					vLanguage.dispose();
				}
			} finally {
				vExpression.dispose();
			}
		} finally {
			vPropName.dispose();
		}
	}

	/**Automation call to getExpression for the given property name.
	 *
	 * @return the result of the automation call.
	 */
	public Variant getExpression(String propName) {
		Variant vPropName = new Variant(propName);
		try {
			// Only the argument Variant is disposed here. The Variant returned by invoke goes to
			// the caller undisposed.
			return getAutomation().invoke(-2147417607, new Variant[] {vPropName});
		} finally {
			vPropName.dispose();
		}
	}

	/**
	 * Removes the expression set on the given property.
	 */
	public boolean removeExpression(String propName) throws ComException {
		// The property name is passed straight to IHTMLStyle2, and its boolean result is returned
		// unchanged.
		return getHTMLStyle2().removeExpression(propName);
	}

	/**
	 * Sets the value of the position property 
	 *
	 * @param v the new value of the position attribute.
	 */	
	public int	setPosition(String v) throws ComException {
	// Unlike getPosition, which reads through IHTMLStyle, this writes through IHTMLStyle2. It
	// therefore needs the object to answer the IHTMLStyle2 cast.
	return (int)getHTMLStyle2().setPosition(v);
	}

	/**
	 * Sets the value of the unicodeBidi property 
	 *
	 * @param v the new value of the unicodeBidi attribute.
	 */	
	public int	setUnicodeBidi(String v) throws ComException {
	return (int)getHTMLStyle2().setUnicodeBidi(v);
	}

	/**
	 * Gets the value of the unicodeBidi property 
	 *  
	 * @return the value of the unicodeBidi attribute
	 */	
	public String	getUnicodeBidi() throws ComException {
	return (String)getHTMLStyle2().getUnicodeBidi();
	}

	/**
	 * Sets the value of the bottom property 
	 *
	 * @param v the new value of the bottom attribute.
	 */	
	public void setBottom(Variant v) {
	// This is set by dispatch id through automation, although it sits among the IHTMLStyle2
	// members. No IHTMLStyle2 cast is made.
	getAutomation().setProperty(-2147418034,v);
	}

	/**
	 * Gets the value of the bottom property 
	 *  
	 * @return the value of the bottom attribute
	 */	
	public Variant	getBottom() {
	return (Variant)getAutomation().getProperty(-2147418034);
	}

	/**
	 * Sets the value of the right property 
	 *
	 * @param v the new value of the right attribute.
	 */	
	public void setRight(Variant v) {
	getAutomation().setProperty(-2147418035,v);
	}

	/**
	 * Gets the value of the right property 
	 *  
	 * @return the value of the right attribute
	 */	
	public Variant	getRight() {
	return (Variant)getAutomation().getProperty(-2147418035);
	}

	/**
	 * Sets the value of the imeMode property 
	 *
	 * @param v the new value of the imeMode attribute.
	 */	
	public int	setImeMode(String v) throws ComException {
	return (int)getHTMLStyle2().setImeMode(v);
	}

	/**
	 * Gets the value of the imeMode property 
	 *  
	 * @return the value of the imeMode attribute
	 */	
	public String	getImeMode() throws ComException {
	return (String)getHTMLStyle2().getImeMode();
	}

	/**
	 * Sets the value of the rubyAlign property 
	 *
	 * @param v the new value of the rubyAlign attribute.
	 */	
	public int	setRubyAlign(String v) throws ComException {
	return (int)getHTMLStyle2().setRubyAlign(v);
	}

	/**
	 * Gets the value of the rubyAlign property 
	 *  
	 * @return the value of the rubyAlign attribute
	 */	
	public String	getRubyAlign() throws ComException {
	return (String)getHTMLStyle2().getRubyAlign();
	}

	/**
	 * Sets the value of the rubyPosition property 
	 *
	 * @param v the new value of the rubyPosition attribute.
	 */	
	public int	setRubyPosition(String v) throws ComException {
	return (int)getHTMLStyle2().setRubyPosition(v);
	}

	/**
	 * Gets the value of the rubyPosition property 
	 *  
	 * @return the value of the rubyPosition attribute
	 */	
	public String	getRubyPosition() throws ComException {
	return (String)getHTMLStyle2().getRubyPosition();
	}

	/**
	 * Sets the value of the rubyOverhang property 
	 *
	 * @param v the new value of the rubyOverhang attribute.
	 */	
	public int	setRubyOverhang(String v) throws ComException {
	return (int)getHTMLStyle2().setRubyOverhang(v);
	}

	/**
	 * Gets the value of the rubyOverhang property 
	 *  
	 * @return the value of the rubyOverhang attribute
	 */	
	public String	getRubyOverhang() throws ComException {
	return (String)getHTMLStyle2().getRubyOverhang();
	}

	/**
	 * Sets the value of the layoutGridChar property 
	 *
	 * @param v the new value of the layoutGridChar attribute.
	 */	
	public void setLayoutGridChar(Variant v) {
	getAutomation().setProperty(-2147412985,v);
	}

	/**
	 * Gets the value of the layoutGridChar property 
	 *  
	 * @return the value of the layoutGridChar attribute
	 */	
	public Variant	getLayoutGridChar() {
	return (Variant)getAutomation().getProperty(-2147412985);
	}

	/**
	 * Sets the value of the layoutGridLine property 
	 *
	 * @param v the new value of the layoutGridLine attribute.
	 */	
	public void setLayoutGridLine(Variant v) {
	getAutomation().setProperty(-2147412984,v);
	}

	/**
	 * Gets the value of the layoutGridLine property 
	 *  
	 * @return the value of the layoutGridLine attribute
	 */	
	public Variant	getLayoutGridLine() {
	return (Variant)getAutomation().getProperty(-2147412984);
	}

	/**
	 * Sets the value of the layoutGridMode property 
	 *
	 * @param v the new value of the layoutGridMode attribute.
	 */	
	public int	setLayoutGridMode(String v) throws ComException {
	return (int)getHTMLStyle2().setLayoutGridMode(v);
	}

	/**
	 * Gets the value of the layoutGridMode property 
	 *  
	 * @return the value of the layoutGridMode attribute
	 */	
	public String	getLayoutGridMode() throws ComException {
	return (String)getHTMLStyle2().getLayoutGridMode();
	}

	/**
	 * Sets the value of the layoutGridType property 
	 *
	 * @param v the new value of the layoutGridType attribute.
	 */	
	public int	setLayoutGridType(String v) throws ComException {
	return (int)getHTMLStyle2().setLayoutGridType(v);
	}

	/**
	 * Gets the value of the layoutGridType property 
	 *  
	 * @return the value of the layoutGridType attribute
	 */	
	public String	getLayoutGridType() throws ComException {
	return (String)getHTMLStyle2().getLayoutGridType();
	}

	/**
	 * Sets the value of the layoutGrid property 
	 *
	 * @param v the new value of the layoutGrid attribute.
	 */	
	public int	setLayoutGrid(String v) throws ComException {
	return (int)getHTMLStyle2().setLayoutGrid(v);
	}

	/**
	 * Gets the value of the layoutGrid property 
	 *  
	 * @return the value of the layoutGrid attribute
	 */	
	public String	getLayoutGrid() throws ComException {
	return (String)getHTMLStyle2().getLayoutGrid();
	}

	/**
	 * Sets the value of the wordBreak property 
	 *
	 * @param v the new value of the wordBreak attribute.
	 */	
	public int	setWordBreak(String v) throws ComException {
	return (int)getHTMLStyle2().setWordBreak(v);
	}

	/**
	 * Gets the value of the wordBreak property 
	 *  
	 * @return the value of the wordBreak attribute
	 */	
	public String	getWordBreak() throws ComException {
	return (String)getHTMLStyle2().getWordBreak();
	}

	/**
	 * Sets the value of the lineBreak property 
	 *
	 * @param v the new value of the lineBreak attribute.
	 */	
	public int	setLineBreak(String v) throws ComException {
	return (int)getHTMLStyle2().setLineBreak(v);
	}

	/**
	 * Gets the value of the lineBreak property 
	 *  
	 * @return the value of the lineBreak attribute
	 */	
	public String	getLineBreak() throws ComException {
	return (String)getHTMLStyle2().getLineBreak();
	}

	/**
	 * Sets the value of the textJustify property 
	 *
	 * @param v the new value of the textJustify attribute.
	 */	
	public int	setTextJustify(String v) throws ComException {
	return (int)getHTMLStyle2().setTextJustify(v);
	}

	/**
	 * Gets the value of the textJustify property 
	 *  
	 * @return the value of the textJustify attribute
	 */	
	public String	getTextJustify() throws ComException {
	return (String)getHTMLStyle2().getTextJustify();
	}

	/**
	 * Sets the value of the textJustifyTrim property 
	 *
	 * @param v the new value of the textJustifyTrim attribute.
	 */	
	public int	setTextJustifyTrim(String v) throws ComException {
	return (int)getHTMLStyle2().setTextJustifyTrim(v);
	}

	/**
	 * Gets the value of the textJustifyTrim property 
	 *  
	 * @return the value of the textJustifyTrim attribute
	 */	
	public String	getTextJustifyTrim() throws ComException {
	return (String)getHTMLStyle2().getTextJustifyTrim();
	}

	/**
	 * Sets the value of the textKashida property 
	 *
	 * @param v the new value of the textKashida attribute.
	 */	
	public void setTextKashida(Variant v) {
	getAutomation().setProperty(-2147412975,v);
	}

	/**
	 * Gets the value of the textKashida property 
	 *  
	 * @return the value of the textKashida attribute
	 */	
	public Variant	getTextKashida() {
	return (Variant)getAutomation().getProperty(-2147412975);
	}

	/**
	 * Sets the value of the textAutospace property 
	 *
	 * @param v the new value of the textAutospace attribute.
	 */	
	public int	setTextAutospace(String v) throws ComException {
	return (int)getHTMLStyle2().setTextAutospace(v);
	}

	/**
	 * Gets the value of the textAutospace property 
	 *  
	 * @return the value of the textAutospace attribute
	 */	
	public String	getTextAutospace() throws ComException {
	return (String)getHTMLStyle2().getTextAutospace();
	}

	/**
	 * Sets the value of the overflowX property 
	 *
	 * @param v the new value of the overflowX attribute.
	 */	
	public int	setOverflowX(String v) throws ComException {
	return (int)getHTMLStyle2().setOverflowX(v);
	}

	/**
	 * Gets the value of the overflowX property 
	 *  
	 * @return the value of the overflowX attribute
	 */	
	public String	getOverflowX() throws ComException {
	return (String)getHTMLStyle2().getOverflowX();
	}

	/**
	 * Sets the value of the overflowY property 
	 *
	 * @param v the new value of the overflowY attribute.
	 */	
	public int	setOverflowY(String v) throws ComException {
	return (int)getHTMLStyle2().setOverflowY(v);
	}

	/**
	 * Gets the value of the overflowY property 
	 *  
	 * @return the value of the overflowY attribute
	 */	
	public String	getOverflowY() throws ComException {
	return (String)getHTMLStyle2().getOverflowY();
	}

	/**
	 * Sets the value of the accelerator property 
	 *
	 * @param v the new value of the accelerator attribute.
	 */	
	public int	setAccelerator(String v) throws ComException {
	return (int)getHTMLStyle2().setAccelerator(v);
	}

	/**
	 * Gets the value of the accelerator property 
	 *  
	 * @return the value of the accelerator attribute
	 */	
	public String	getAccelerator() throws ComException {
	return (String)getHTMLStyle2().getAccelerator();
	}

	/**
	 * Creates this object from the given interface and adds a reference to it.
	 *
	 * @param htmlstyle3 The ref counted IHTMLStyle3 interface that is used to make this object.
	 */
	protected HTMLStyle(IHTMLStyle3 htmlstyle3) {
		// Only _htmlstyle3 is set here. The other interfaces are cast lazily from _dispatch.
		super(htmlstyle3);
		_htmlstyle3 = htmlstyle3;
		// This reference is paired with the Release of _htmlstyle3 in dispose.
		_htmlstyle3.AddRef();

	}

	/**
	 * returns an IHTMLStyle3 interface for this object, calls IHTMLStyle3.cast on the base interface if it
	 * has not been previously called.
	 *
	 * @return the IHTMLStyle3 interface for this object.
	 */
	IHTMLStyle3 getHTMLStyle3() throws ComException {
			// Same lazy cast as getHTMLStyle2, kept until dispose releases it.
			if(_htmlstyle3 == null) { _htmlstyle3 = IHTMLStyle3.cast(_dispatch); }
			return _htmlstyle3;
	}

	/**
	 * Sets the value of the layoutFlow property 
	 *
	 * @param v the new value of the layoutFlow attribute.
	 */	
	public int	setLayoutFlow(String v) throws ComException {
	// Members from here on use IHTMLStyle3, so they need the object to answer that cast.
	return (int)getHTMLStyle3().setLayoutFlow(v);
	}

	/**
	 * Gets the value of the layoutFlow property 
	 *  
	 * @return the value of the layoutFlow attribute
	 */	
	public String	getLayoutFlow() throws ComException {
	return (String)getHTMLStyle3().getLayoutFlow();
	}

	/**
	 * Sets the value of the zoom property 
	 *
	 * @param v the new value of the zoom attribute.
	 */	
	public void setZoom(Variant v) {
	// This is set by dispatch id through automation. No IHTMLStyle3 cast is made.
	getAutomation().setProperty(-2147412959,v);
	}

	/**
	 * Gets the value of the zoom property 
	 *  
	 * @return the value of the zoom attribute
	 */	
	public Variant	getZoom() {
	return (Variant)getAutomation().getProperty(-2147412959);
	}

	/**
	 * Sets the value of the wordWrap property 
	 *
	 * @param v the new value of the wordWrap attribute.
	 */	
	public int	setWordWrap(String v) throws ComException {
	return (int)getHTMLStyle3().setWordWrap(v);
	}

	/**
	 * Gets the value of the wordWrap property 
	 *  
	 * @return the value of the wordWrap attribute
	 */	
	public String	getWordWrap() throws ComException {
	return (String)getHTMLStyle3().getWordWrap();
	}

	/**
	 * Sets the value of the textUnderlinePosition property 
	 *
	 * @param v the new value of the textUnderlinePosition attribute.
	 */	
	public int	setTextUnderlinePosition(String v) throws ComException {
	return (int)getHTMLStyle3().setTextUnderlinePosition(v);
	}

	/**
	 * Gets the value of the textUnderlinePosition property 
	 *  
	 * @return the value of the textUnderlinePosition attribute
	 */	
	public String	getTextUnderlinePosition() throws ComException {
	return (String)getHTMLStyle3().getTextUnderlinePosition();
	}

	/**
	 * Sets the value of the scrollbarBaseColor property 
	 *
	 * @param v the new value of the scrollbarBaseColor attribute.
	 */	
	public void setScrollbarBaseColor(Variant v) {
	getAutomation().setProperty(-2147412932,v);
	}

	/**
	 * Gets the value of the scrollbarBaseColor property 
	 *  
	 * @return the value of the scrollbarBaseColor attribute
	 */	
	public Variant	getScrollbarBaseColor() {
	return (Variant)getAutomation().getProperty(-2147412932);
	}

	/**
	 * Sets the value of the scrollbarFaceColor property 
	 *
	 * @param v the new value of the scrollbarFaceColor attribute.
	 */	
	public void setScrollbarFaceColor(Variant v) {
	getAutomation().setProperty(-2147412931,v);
	}

	/**
	 * Gets the value of the scrollbarFaceColor property 
	 *  
	 * @return the value of the scrollbarFaceColor attribute
	 */	
	public Variant	getScrollbarFaceColor() {
	return (Variant)getAutomation().getProperty(-2147412931);
	}

	/**
	 * Sets the value of the scrollbar3dLightColor property 
	 *
	 * @param v the new value of the scrollbar3dLightColor attribute.
	 */	
	public void setScrollbar3dLightColor(Variant v) {
	getAutomation().setProperty(-2147412930,v);
	}

	/**
	 * Gets the value of the scrollbar3dLightColor property 
	 *  
	 * @return the value of the scrollbar3dLightColor attribute
	 */	
	public Variant	getScrollbar3dLightColor() {
	return (Variant)getAutomation().getProperty(-2147412930);
	}

	/**
	 * Sets the value of the scrollbarShadowColor property 
	 *
	 * @param v the new value of the scrollbarShadowColor attribute.
	 */	
	public void setScrollbarShadowColor(Variant v) {
	getAutomation().setProperty(-2147412929,v);
	}

	/**
	 * Gets the value of the scrollbarShadowColor property 
	 *  
	 * @return the value of the scrollbarShadowColor attribute
	 */	
	public Variant	getScrollbarShadowColor() {
	return (Variant)getAutomation().getProperty(-2147412929);
	}

	/**
	 * Sets the value of the scrollbarHighlightColor property 
	 *
	 * @param v the new value of the scrollbarHighlightColor attribute.
	 */	
	public void setScrollbarHighlightColor(Variant v) {
	getAutomation().setProperty(-2147412928,v);
	}

	/**
	 * Gets the value of the scrollbarHighlightColor property 
	 *  
	 * @return the value of the scrollbarHighlightColor attribute
	 */	
	public Variant	getScrollbarHighlightColor() {
	return (Variant)getAutomation().getProperty(-2147412928);
	}

	/**
	 * Sets the value of the scrollbarDarkShadowColor property 
	 *
	 * @param v the new value of the scrollbarDarkShadowColor attribute.
	 */	
	public void setScrollbarDarkShadowColor(Variant v) {
	getAutomation().setProperty(-2147412927,v);
	}

	/**
	 * Gets the value of the scrollbarDarkShadowColor property 
	 *  
	 * @return the value of the scrollbarDarkShadowColor attribute
	 */	
	public Variant	getScrollbarDarkShadowColor() {
	return (Variant)getAutomation().getProperty(-2147412927);
	}

	/**
	 * Sets the value of the scrollbarArrowColor property 
	 *
	 * @param v the new value of the scrollbarArrowColor attribute.
	 */	
	public void setScrollbarArrowColor(Variant v) {
	getAutomation().setProperty(-2147412926,v);
	}

	/**
	 * Gets the value of the scrollbarArrowColor property 
	 *  
	 * @return the value of the scrollbarArrowColor attribute
	 */	
	public Variant	getScrollbarArrowColor() {
	return (Variant)getAutomation().getProperty(-2147412926);
	}

	/**
	 * Sets the value of the scrollbarTrackColor property 
	 *
	 * @param v the new value of the scrollbarTrackColor attribute.
	 */	
	public void setScrollbarTrackColor(Variant v) {
	getAutomation().setProperty(-2147412916,v);
	}

	/**
	 * Gets the value of the scrollbarTrackColor property 
	 *  
	 * @return the value of the scrollbarTrackColor attribute
	 */	
	public Variant	getScrollbarTrackColor() {
	return (Variant)getAutomation().getProperty(-2147412916);
	}

	/**
	 * Sets the value of the writingMode property 
	 *
	 * @param v the new value of the writingMode attribute.
	 */	
	public int	setWritingMode(String v) throws ComException {
	return (int)getHTMLStyle3().setWritingMode(v);
	}

	/**
	 * Gets the value of the writingMode property 
	 *  
	 * @return the value of the writingMode attribute
	 */	
	public String	getWritingMode() throws ComException {
	return (String)getHTMLStyle3().getWritingMode();
	}

	/**
	 * Sets the value of the textAlignLast property 
	 *
	 * @param v the new value of the textAlignLast attribute.
	 */	
	public int	setTextAlignLast(String v) throws ComException {
	return (int)getHTMLStyle3().setTextAlignLast(v);
	}

	/**
	 * Gets the value of the textAlignLast property 
	 *  
	 * @return the value of the textAlignLast attribute
	 */	
	public String	getTextAlignLast() throws ComException {
	return (String)getHTMLStyle3().getTextAlignLast();
	}

	/**
	 * Sets the value of the textKashidaSpace property 
	 *
	 * @param v the new value of the textKashidaSpace attribute.
	 */	
	public void setTextKashidaSpace(Variant v) {
	getAutomation().setProperty(-2147412908,v);
	}

	/**
	 * Gets the value of the textKashidaSpace property 
	 *  
	 * @return the value of the textKashidaSpace attribute
	 */	
	public Variant	getTextKashidaSpace() {
	return (Variant)getAutomation().getProperty(-2147412908);
	}

	/**
	 * Creates this object from the given interface and adds a reference to it.
	 *
	 * @param htmlstyle4 The ref counted IHTMLStyle4 interface that is used to make this object.
	 */
	protected HTMLStyle(IHTMLStyle4 htmlstyle4) {
		// Only _htmlstyle4 is set here. The other interfaces are cast lazily from _dispatch.
		super(htmlstyle4);
		_htmlstyle4 = htmlstyle4;
		// This reference is paired with the Release of _htmlstyle4 in dispose.
		_htmlstyle4.AddRef();

	}

	/**
	 * returns an IHTMLStyle4 interface for this object, calls IHTMLStyle4.cast on the base interface if it
	 * has not been previously called.
	 *
	 * @return the IHTMLStyle4 interface for this object.
	 */
	IHTMLStyle4 getHTMLStyle4() throws ComException {
			// Same lazy cast as getHTMLStyle2, kept until dispose releases it.
			if(_htmlstyle4 == null) { _htmlstyle4 = IHTMLStyle4.cast(_dispatch); }
			return _htmlstyle4;
	}

	/**
	 * Sets the value of the textOverflow property 
	 *
	 * @param v the new value of the textOverflow attribute.
	 */	
	public int	setTextOverflow(String v) throws ComException {
	// This uses IHTMLStyle4, so it needs the object to answer that cast.
	return (int)getHTMLStyle4().setTextOverflow(v);
	}

	/**
	 * Gets the value of the textOverflow property 
	 *  
	 * @return the value of the textOverflow attribute
	 */	
	public String	getTextOverflow() throws ComException {
	return (String)getHTMLStyle4().getTextOverflow();
	}

	/**
	 * Sets the value of the minHeight property 
	 *
	 * @param v the new value of the minHeight attribute.
	 */	
	public void setMinHeight(Variant v) {
	// This is set by dispatch id through automation. No IHTMLStyle4 cast is made.
	getAutomation().setProperty(-2147412901,v);
	}

	/**
	 * Gets the value of the minHeight property 
	 *  
	 * @return the value of the minHeight attribute
	 */	
	public Variant	getMinHeight() {
	return (Variant)getAutomation().getProperty(-2147412901);
	}

	@Override
	public void dispose() {
		// The superclass is disposed first, and the cached style interfaces are released after it.
		super.dispose();
		if (_htmlstyle != null) {
			_htmlstyle.Release();
			// Setting the field to null after Release stops a second dispose from releasing the
			// same reference again. A later getHTMLStyle call would cast again from _dispatch.
			_htmlstyle = null;
		}
		// The same release-and-clear step is repeated for each of the other three interfaces. Any
		// that were never cast are still null and are skipped.
		if (_htmlstyle2 != null) {
			_htmlstyle2.Release();
			_htmlstyle2 = null;
		}
		if (_htmlstyle3 != null) {
			_htmlstyle3.Release();
			_htmlstyle3 = null;
		}
		if (_htmlstyle4 != null) {
			_htmlstyle4.Release();
			_htmlstyle4 = null;
		}
	}

	/**
	 * Override the inherited method (shallow clone)
	 */
	@Override
	public HTMLStyle clone() {
		// super.clone copies the field values, so the copy points at the same interface objects as
		// this one.
		HTMLStyle ret = (HTMLStyle)super.clone();
		// Each cached interface gets one more reference, so this object and its clone can each
		// dispose and each release one reference. Only fields already non-null at cloning are
		// shared; afterwards each copy fills its own null fields on first use.
		if (_htmlstyle != null) {
			_htmlstyle.AddRef();
		}
		if (_htmlstyle2 != null) {
			_htmlstyle2.AddRef();
		}
		if (_htmlstyle3 != null) {
			_htmlstyle3.AddRef();
		}
		if (_htmlstyle4 != null) {
			_htmlstyle4.AddRef();
		}
		return ret;
	}
}
