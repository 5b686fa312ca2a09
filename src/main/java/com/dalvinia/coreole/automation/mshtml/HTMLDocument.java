/*
 * Wraps an MSHTML document behind four typed COM views, IHTMLDocument2 through IHTMLDocument5,
 * plus late-bound dispatch calls. attemptCast and attemptCastAndRelease build it from the
 * IHTMLDocument2 view. The other three views are cast from the base dispatch only when a method
 * that needs them is first called, then cached. Getters that return elements, collections,
 * windows, nodes or attributes wrap each non-null COM result in the matching wrapper class, and
 * null stays null. Colour properties, queryCommandValue and recalc call by dispatch id through
 * getAutomation with temporary Variants. dispose releases every cached view, and clone adds a
 * reference to each.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDOMAttribute;
import com.dalvinia.com.client.mshtml.IHTMLDOMNode;
import com.dalvinia.com.client.mshtml.IHTMLDocument2;
import com.dalvinia.com.client.mshtml.IHTMLDocument3;
import com.dalvinia.com.client.mshtml.IHTMLDocument4;
import com.dalvinia.com.client.mshtml.IHTMLDocument5;
import com.dalvinia.com.client.mshtml.IHTMLElement;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection;
import com.dalvinia.com.client.mshtml.IHTMLWindow2;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wrapper for Automation Interface IHTMLDocument2
 *
 **/
public class HTMLDocument extends AutomationObject {
   /**
    * One field per interface view of the same document. Once set, each holds a reference owned by
    * this object. The lazy getters fill in whichever views the constructor left null.
    */
   private IHTMLDocument2 _htmldocument2;
   private IHTMLDocument3 _htmldocument3;
   private IHTMLDocument4 _htmldocument4;
   private IHTMLDocument5 _htmldocument5;
   
         /**
          * Releases Source in finally on every path, so the caller's reference is consumed. The
          * wrapper takes its own reference through the IHTMLDocument2 constructor. Returns null
          * for a null Source or when the cast yields null.
          */
         public static HTMLDocument attemptCastAndRelease(IDispatch Source)
            throws ComException{
               if(null == Source)
                  return null;
               try{
                         IHTMLDocument2 result = IHTMLDocument2.attemptCast(Source);
                  return result != null ? new HTMLDocument(result) : null;
               }
               finally{
                  Source.Release();
               }
         }
         
      /**
       * Converts an existing wrapper. The pointer from getDispatch is released once inside
       * attemptCastAndRelease, whatever the cast result.
       */
      public static HTMLDocument attemptCast(AutomationObject Source)
      throws ComException{
         if(null == Source)
            return null;
         return HTMLDocument.attemptCastAndRelease(Source.getDispatch());
      }
         
   /**
    * Used by the factories. Only the IHTMLDocument2 view is set here, so views 3 to 5 are cast on
    * first use.
    */
   protected HTMLDocument(IHTMLDocument2 dispatcher) {
      super((IDispatch) dispatcher);
      _htmldocument2 = (IHTMLDocument2) dispatcher;
      _htmldocument2.AddRef();
   }

   /**
    * Null only when the object came from one of the other three constructors. The cast then fills
    * and caches this view, which dispose later releases.
    */
   IHTMLDocument2 getHTMLDocument2() throws ComException {
      if (null == _htmldocument2)
         _htmldocument2 = IHTMLDocument2.cast(_dispatch);
      return _htmldocument2;
   }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getAll( ) throws ComException {
      // A null COM result maps to null. Otherwise the collection wrapper's constructor wraps the
      // returned pointer. Every getter and method below that returns a wrapper uses this same
      // null-to-null pattern.
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getAll( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElement getBody( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElement _result = null;
      // Callers must check for null, since the COM call's null result is passed through rather
      // than turned into an exception.
      IHTMLElement result = getHTMLDocument2().getBody( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElement( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElement getActiveElement( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElement _result = null;
      IHTMLElement result = getHTMLDocument2().getActiveElement( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElement( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getImages( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getImages( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getApplets( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getApplets( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getLinks( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getLinks( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getForms( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getForms( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getAnchors( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getAnchors( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Method wrapper.
 **/
public int setTitle( String v )throws ComException  {
   // The int from the COM call is returned unchanged. None of the int-returning setters in this
   // class inspect it, so the caller decides how to treat it.
   int _result = 0;
   _result = getHTMLDocument2( ).setTitle(   v  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getTitle( ) throws ComException {
      return( getHTMLDocument2().getTitle( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getScripts( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getScripts( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getReadyState( ) throws ComException {
      // Returned as the raw string from IHTMLDocument2; no mapping to a Java enum or constant
      // happens here.
      return( getHTMLDocument2().getReadyState( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getEmbeds( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getEmbeds( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getPlugins( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
      IHTMLElementCollection result = getHTMLDocument2().getPlugins( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
      return( _result );
 }

/**
 * Property mutator wrapper.
 * <p>
 * DISPID: 1022 <br>
 * Type: PROPERTYPUT
 **/
public void setAlinkColor( Variant p ) {
   // The alink, background, foreground, link and vlink colours are reached by dispatch id through
   // the automation helper, not through the typed interface. They take and return Variant and
   // declare no ComException. Each getter uses the same id as its setter.
   getAutomation().setProperty( 1022, p );
}

/**
 * Property accessor wrapper.
 * <p>
 * DISPID: 1022 <br>
 * Type: PROPERTY
 * @return {@link Variant}
 **/
public Variant getAlinkColor( ) {
   return getAutomation().getProperty( 1022 );
}

/**
 * Property mutator wrapper.
 * <p>
 * DISPID: -501 <br>
 * Type: PROPERTYPUT
 **/
public void setBgColor( Variant p ) {
   getAutomation().setProperty( -501, p );
}

/**
 * Property accessor wrapper.
 * <p>
 * DISPID: -501 <br>
 * Type: PROPERTY
 * @return {@link Variant}
 **/
public Variant getBgColor( ) {
   return getAutomation().getProperty( -501 );
}

/**
 * Property mutator wrapper.
 * <p>
 * DISPID: -2147413110 <br>
 * Type: PROPERTYPUT
 **/
public void setFgColor( Variant p ) {
   getAutomation().setProperty( -2147413110, p );
}

/**
 * Property accessor wrapper.
 * <p>
 * DISPID: -2147413110 <br>
 * Type: PROPERTY
 * @return {@link Variant}
 **/
public Variant getFgColor( ) {
   return getAutomation().getProperty( -2147413110 );
}

/**
 * Property mutator wrapper.
 * <p>
 * DISPID: 1024 <br>
 * Type: PROPERTYPUT
 **/
public void setLinkColor( Variant p ) {
   getAutomation().setProperty( 1024, p );
}

/**
 * Property accessor wrapper.
 * <p>
 * DISPID: 1024 <br>
 * Type: PROPERTY
 * @return {@link Variant}
 **/
public Variant getLinkColor( ) {
   return getAutomation().getProperty( 1024 );
}

/**
 * Property mutator wrapper.
 * <p>
 * DISPID: 1023 <br>
 * Type: PROPERTYPUT
 **/
public void setVlinkColor( Variant p ) {
   getAutomation().setProperty( 1023, p );
}

/**
 * Property accessor wrapper.
 * <p>
 * DISPID: 1023 <br>
 * Type: PROPERTY
 * @return {@link Variant}
 **/
public Variant getVlinkColor( ) {
   return getAutomation().getProperty( 1023 );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getReferrer( ) throws ComException {
      return( getHTMLDocument2().getReferrer( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getLastModified( ) throws ComException {
      return( getHTMLDocument2().getLastModified( ) );
 }

/**
 * Method wrapper.
 **/
public int setURL( String p )throws ComException  {
   int _result = 0;
   _result = getHTMLDocument2( ).setURL(   p  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getURL( ) throws ComException {
      return( getHTMLDocument2().getURL( ) );
 }

/**
 * Method wrapper.
 **/
public int setDomain( String p )throws ComException  {
   int _result = 0;
   _result = getHTMLDocument2( ).setDomain(   p  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getDomain( ) throws ComException {
      return( getHTMLDocument2().getDomain( ) );
 }

/**
 * Method wrapper.
 **/
public int setCookie( String p )throws ComException  {
   int _result = 0;
   _result = getHTMLDocument2( ).setCookie(   p  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getCookie( ) throws ComException {
      return( getHTMLDocument2().getCookie( ) );
 }

/**
 * Method wrapper.
 **/
public int setDefaultCharset( String p )throws ComException  {
   int _result = 0;
   _result = getHTMLDocument2( ).setDefaultCharset(   p  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getDefaultCharset( ) throws ComException {
      return( getHTMLDocument2().getDefaultCharset( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getMimeType( ) throws ComException {
      return( getHTMLDocument2().getMimeType( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getFileSize( ) throws ComException {
      return( getHTMLDocument2().getFileSize( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getFileCreatedDate( ) throws ComException {
      return( getHTMLDocument2().getFileCreatedDate( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getFileModifiedDate( ) throws ComException {
      return( getHTMLDocument2().getFileModifiedDate( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getFileUpdatedDate( ) throws ComException {
      return( getHTMLDocument2().getFileUpdatedDate( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getSecurity( ) throws ComException {
      return( getHTMLDocument2().getSecurity( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getProtocol( ) throws ComException {
      return( getHTMLDocument2().getProtocol( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getNameProp( ) throws ComException {
      return( getHTMLDocument2().getNameProp( ) );
 }

/**
 * Method wrapper.
 **/
public int close()throws ComException  {
   int _result = 0;
   // close and clear return the COM call's int unchanged and change no state in this wrapper.
   _result = getHTMLDocument2( ).close( );
   return( _result );
}

/**
 * Method wrapper.
 **/
public int clear()throws ComException  {
   int _result = 0;
   _result = getHTMLDocument2( ).clear( );
   return( _result );
}

/**
 * Method wrapper.
 **/
public boolean queryCommandSupported( String cmdID )throws ComException  {
   boolean _result = false;
   // The four boolean queryCommand checks and queryCommandText pass cmdID straight to
   // IHTMLDocument2. Only the value query below goes through dispatch.
   _result = getHTMLDocument2( ).queryCommandSupported(   cmdID  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public boolean queryCommandEnabled( String cmdID )throws ComException  {
   boolean _result = false;
   _result = getHTMLDocument2( ).queryCommandEnabled(   cmdID  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public boolean queryCommandState( String cmdID )throws ComException  {
   boolean _result = false;
   _result = getHTMLDocument2( ).queryCommandState(   cmdID  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public boolean queryCommandIndeterm( String cmdID )throws ComException  {
   boolean _result = false;
   _result = getHTMLDocument2( ).queryCommandIndeterm(   cmdID  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public String queryCommandText( String cmdID )throws ComException  {
   String _result = null;
   _result = getHTMLDocument2( ).queryCommandText(   cmdID  );
   return( _result );
}

/**
 * Invoke wrapper.
 * <p>
 * DISPID: 1064 <br>
 **/
public Variant queryCommandValue( String cmdID ) {
   // cmdID is boxed in a Variant for the dispatch call. The finally block disposes that argument
   // Variant after invoke returns or throws. The Variant that invoke returns is handed to the
   // caller as is.
   Variant _cmdID = new Variant( cmdID );
   try {
      return

getAutomation().invoke( 1064, new Variant [] {
         _cmdID     }
   );
   }
   finally {
_cmdID.dispose();
   }
}

/**
 * Method wrapper.
 **/
public boolean execCommandShowHelp( String cmdID )throws ComException  {
   boolean _result = false;
   _result = getHTMLDocument2( ).execCommandShowHelp(   cmdID  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLElement createElement( String eTag )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLElement _result = null;
   // The tag string is passed unchanged. A null result maps to null rather than an exception.
   IHTMLElement result = getHTMLDocument2( ).createElement(   eTag  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElement( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLElement elementFromPoint( int x, int y )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLElement _result = null;
   // x and y go straight to the COM call with no range check here. A null result, with no element
   // reported, maps to null.
   IHTMLElement result = getHTMLDocument2( ).elementFromPoint(   x, y  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElement( result );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLWindow getParentWindow( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLWindow _result = null;
      // The window comes back through IHTMLWindow2 and is wrapped in HTMLWindow, which takes its
      // own reference.
      IHTMLWindow2 result = getHTMLDocument2().getParentWindow( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLWindow( result );
      return( _result );
 }

/**
 * Method wrapper.
 **/
public String TOSTRING()throws ComException  {
   String _result = null;
   // Upper-case name, so it does not override Object.toString. It returns the string from the
   // IHTMLDocument2 call.
   _result = getHTMLDocument2( ).TOSTRING( );
   return( _result );
}

   /**
    * Sets only the IHTMLDocument3 view. IHTMLDocument2 is cast later if one of its methods is
    * called.
    */
   protected HTMLDocument(IHTMLDocument3 dispatcher) {
      super((IDispatch) dispatcher);
      _htmldocument3 = (IHTMLDocument3) dispatcher;
      _htmldocument3.AddRef();
   }

   /**
    * When the object was built through the IHTMLDocument2 constructor, as the factories do, the
    * first IHTMLDocument3 method triggers this cast. The view is then cached for later calls and
    * released in dispose.
    */
   IHTMLDocument3 getHTMLDocument3() throws ComException {
      if (null == _htmldocument3)
         _htmldocument3 = IHTMLDocument3.cast(_dispatch);
      return _htmldocument3;
   }

/**
 * Method wrapper.
 **/
public int releaseCapture()throws ComException  {
   int _result = 0;
   _result = getHTMLDocument3( ).releaseCapture( );
   return( _result );
}

/**
 * Method wrapper.
 * <p>
 * DISPID: 1073 <br>
 **/
public void recalc( boolean pfForce ) {
   // The boolean is boxed in a Variant and sent with dispatch id 1073 through invokeNoReply, so no
   // result is read. The Variant is disposed in finally even if the call throws.
   Variant _pfForce = new Variant( pfForce );
   try {

getAutomation().invokeNoReply( 1073, new Variant [] {
         _pfForce     }
   );
   }
   finally {
_pfForce.dispose();
   }
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode createTextNode( String text )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   // The new text node is wrapped as a generic HTMLDOMNode. Text-specific calls on it need
   // HTMLDOMTextNode.attemptCast.
   IHTMLDOMNode result = getHTMLDocument3( ).createTextNode(   text  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLElement getDocumentElement( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLElement _result = null;
      IHTMLElement result = getHTMLDocument3().getDocumentElement( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElement( result );
      return( _result );
 }

/**
 * Method wrapper.
 **/
public int setDir( String p )throws ComException  {
   int _result = 0;
   _result = getHTMLDocument3( ).setDir(   p  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getDir( ) throws ComException {
      return( getHTMLDocument3().getDir( ) );
 }

/**
 * Method wrapper.
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDocument createDocumentFragment( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLDocument _result = null;
      // The fragment comes back through the IHTMLDocument2 interface, so it is wrapped as another
      // HTMLDocument with its own reference and its own lazily cast views.
      IHTMLDocument2 result = getHTMLDocument3().createDocumentFragment( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDocument( result );
      return( _result );
 }

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getElementsByName( String v )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
   // Goes through IHTMLDocument3, so it triggers that view's lazy cast on first use. The name
   // string is passed unchanged.
   IHTMLElementCollection result = getHTMLDocument3( ).getElementsByName(   v  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLElement getElementById( String v )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLElement _result = null;
   // A null COM result maps to null, so callers must check before using the element.
   IHTMLElement result = getHTMLDocument3( ).getElementById(   v  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElement( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLElementCollection getElementsByTagName( String v )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLElementCollection _result = null;
   IHTMLElementCollection result = getHTMLDocument3( ).getElementsByTagName(   v  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLElementCollection( result );
   return( _result );
}

   /**
    * Sets only the IHTMLDocument4 view; the other three are cast on first use.
    */
   protected HTMLDocument(IHTMLDocument4 dispatcher) {
      super((IDispatch) dispatcher);
      _htmldocument4 = (IHTMLDocument4) dispatcher;
      _htmldocument4.AddRef();
   }

   /**
    * Lazily cast and cached on the first call to focus, hasFocus, setMedia, getMedia or
    * getURLUnencoded.
    */
   IHTMLDocument4 getHTMLDocument4() throws ComException {
      if (null == _htmldocument4)
         _htmldocument4 = IHTMLDocument4.cast(_dispatch);
      return _htmldocument4;
   }

/**
 * Method wrapper.
 **/
public int focus()throws ComException  {
   int _result = 0;
   // Returns the COM call's int unchanged.
   _result = getHTMLDocument4( ).focus( );
   return( _result );
}

/**
 * Method wrapper.
 **/
public boolean hasFocus()throws ComException  {
   boolean _result = false;
   _result = getHTMLDocument4( ).hasFocus( );
   return( _result );
}

/**
 * Method wrapper.
 **/
public int setMedia( String v )throws ComException  {
   int _result = 0;
   _result = getHTMLDocument4( ).setMedia(   v  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getMedia( ) throws ComException {
      return( getHTMLDocument4().getMedia( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getURLUnencoded( ) throws ComException {
      return( getHTMLDocument4().getURLUnencoded( ) );
 }

   /**
    * Sets only the IHTMLDocument5 view; the other three are cast on first use.
    */
   protected HTMLDocument(IHTMLDocument5 dispatcher) {
      super((IDispatch) dispatcher);
      _htmldocument5 = (IHTMLDocument5) dispatcher;
      _htmldocument5.AddRef();
   }

   /**
    * Lazily cast and cached on the first doctype, attribute, comment or compat-mode call.
    */
   IHTMLDocument5 getHTMLDocument5() throws ComException {
      if (null == _htmldocument5)
         _htmldocument5 = IHTMLDocument5.cast(_dispatch);
      return _htmldocument5;
   }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getDoctype( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
      // The doctype is wrapped as a generic HTMLDOMNode. A null result maps to null.
      IHTMLDOMNode result = getHTMLDocument5().getDoctype( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
      return( _result );
 }

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute createAttribute( String bstrAttrName )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute _result = null;
   // The attribute name is passed unchanged, and the result is wrapped in HTMLDOMAttribute, which
   // takes its own reference.
   IHTMLDOMAttribute result = getHTMLDocument5( ).createAttribute(   bstrAttrName  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode createComment( String bstrComment )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   // The comment node is wrapped as a generic HTMLDOMNode, like other nodes created here.
   IHTMLDOMNode result = getHTMLDocument5( ).createComment(   bstrComment  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getCompatMode( ) throws ComException {
      return( getHTMLDocument5().getCompatMode( ) );
 }

   /**
    * super.dispose runs first. Then each of the four views that was set or lazily cast is released
    * once and nulled. Views never fetched cost nothing, and a second call skips them all.
    */
   public void dispose() {
      super.dispose();
      if(null != _htmldocument2)
      {
         _htmldocument2.Release();
         _htmldocument2 = null;
      }

      if(null != _htmldocument3)
      {
         _htmldocument3.Release();
         _htmldocument3 = null;
      }

      if(null != _htmldocument4)
      {
         _htmldocument4.Release();
         _htmldocument4 = null;
      }

      if(null != _htmldocument5)
      {
         _htmldocument5.Release();
         _htmldocument5 = null;
      }

   }
   /**
    * Adds one reference per non-null view, matching the extra Release that a dispose on the copy
    * will perform. Views still null are not cast here.
    */
   public com.dalvinia.coreole.automation.mshtml.HTMLDocument clone() {
      com.dalvinia.coreole.automation.mshtml.HTMLDocument _retval = (com.dalvinia.coreole.automation.mshtml.HTMLDocument)super.clone();
      if(null != _htmldocument2)
         _htmldocument2.AddRef();

      if(null != _htmldocument3)
         _htmldocument3.AddRef();

      if(null != _htmldocument4)
         _htmldocument4.AddRef();

      if(null != _htmldocument5)
         _htmldocument5.AddRef();

      return _retval;
   }
}
