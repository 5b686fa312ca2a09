/*
 * Wraps an MSHTML text node: reads and replaces its text, reads its length, splits it and edits
 * ranges of characters. The basic text calls go through the IHTMLDOMTextNode pointer. Substring,
 * append, insert and delete go through IHTMLDOMTextNode2, which is cast from the base dispatch on
 * first use and cached. References are handled as in the node wrapper: constructors AddRef,
 * dispose releases each cached pointer, and clone adds one reference per pointer.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDOMNode;
import com.dalvinia.com.client.mshtml.IHTMLDOMTextNode;
import com.dalvinia.com.client.mshtml.IHTMLDOMTextNode2;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;

/**
 * Wrapper for Automation Interface IHTMLDOMTextNode
 *
 **/
public class HTMLDOMTextNode extends AutomationObject {
   private IHTMLDOMTextNode _htmldomtextnode;
   private IHTMLDOMTextNode2 _htmldomtextnode2;
   
         /**
          * Always releases Source in finally, consuming the caller's reference whatever the
          * outcome. The wrapper keeps its own reference through the constructor. A null Source or
          * a null cast result gives null.
          */
         public static HTMLDOMTextNode attemptCastAndRelease(IDispatch Source)
            throws ComException{
               if(null == Source)
                  return null;
               try{
                         IHTMLDOMTextNode result = IHTMLDOMTextNode.attemptCast(Source);
                  return result != null ? new HTMLDOMTextNode(result) : null;
               }
               finally{
                  Source.Release();
               }
         }
         
      public static HTMLDOMTextNode attemptCast(AutomationObject Source)
      throws ComException{
         if(null == Source)
            return null;
         return HTMLDOMTextNode.attemptCastAndRelease(Source.getDispatch());
      }
         
   /**
    * Sets only the IHTMLDOMTextNode view. The second view stays null until a range method casts
    * it.
    */
   protected HTMLDOMTextNode(IHTMLDOMTextNode dispatcher) {
      super((IDispatch) dispatcher);
      _htmldomtextnode = (IHTMLDOMTextNode) dispatcher;
      _htmldomtextnode.AddRef();
   }

   IHTMLDOMTextNode getHTMLDOMTextNode() throws ComException {
      if (null == _htmldomtextnode)
         _htmldomtextnode = IHTMLDOMTextNode.cast(_dispatch);
      return _htmldomtextnode;
   }

/**
 * Method wrapper.
 **/
public int setData( String p )throws ComException  {
   // Returns the int from the COM call unchanged; nothing here checks it. appendData, insertData
   // and deleteData do the same.
   int _result = 0;
   _result = getHTMLDOMTextNode( ).setData(   p  );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getData( ) throws ComException {
      return( getHTMLDOMTextNode().getData( ) );
 }

/**
 * Method wrapper.
 **/
public String TOSTRING()throws ComException  {
   String _result = null;
   // Named in upper case, so it does not override Object.toString. It returns the string that the
   // COM call supplies.
   _result = getHTMLDOMTextNode( ).TOSTRING( );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public int getLength( ) throws ComException {
      return( getHTMLDOMTextNode().getLength( ) );
 }

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode splitText( int offset )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   // The node returned by the split is wrapped as a generic HTMLDOMNode, not as a text-node
   // wrapper. Text calls on it need HTMLDOMTextNode.attemptCast first.
   IHTMLDOMNode result = getHTMLDOMTextNode( ).splitText(   offset  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

   protected HTMLDOMTextNode(IHTMLDOMTextNode2 dispatcher) {
      super((IDispatch) dispatcher);
      _htmldomtextnode2 = (IHTMLDOMTextNode2) dispatcher;
      _htmldomtextnode2.AddRef();
   }

   /**
    * Null whenever the object was built by the IHTMLDOMTextNode constructor, as
    * attemptCastAndRelease does. The first range call therefore performs the cast, and the result
    * is kept for dispose to release.
    */
   IHTMLDOMTextNode2 getHTMLDOMTextNode2() throws ComException {
      if (null == _htmldomtextnode2)
         _htmldomtextnode2 = IHTMLDOMTextNode2.cast(_dispatch);
      return _htmldomtextnode2;
   }

/**
 * Method wrapper.
 **/
public String substringData( int offset, int count )throws ComException  {
   String _result = null;
   // offset and count are passed to the COM method with no range check here, so out-of-range
   // handling is left to the callee.
   _result = getHTMLDOMTextNode2( ).substringData(   offset, count  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public int appendData( String arg )throws ComException  {
   int _result = 0;
   _result = getHTMLDOMTextNode2( ).appendData(   arg  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public int insertData( int offset, String arg )throws ComException  {
   int _result = 0;
   _result = getHTMLDOMTextNode2( ).insertData(   offset, arg  );
   return( _result );
}

/**
 * Method wrapper.
 **/
public int deleteData( int offset, int count )throws ComException  {
   int _result = 0;
   _result = getHTMLDOMTextNode2( ).deleteData(   offset, count  );
   return( _result );
}

   /**
    * Releases only the typed pointers that a constructor set or a getter cast. Nulling them keeps
    * a second dispose from releasing them again.
    */
   public void dispose() {
      super.dispose();
      if(null != _htmldomtextnode)
      {
         _htmldomtextnode.Release();
         _htmldomtextnode = null;
      }

      if(null != _htmldomtextnode2)
      {
         _htmldomtextnode2.Release();
         _htmldomtextnode2 = null;
      }
   }
   public com.dalvinia.coreole.automation.mshtml.HTMLDOMTextNode clone() {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMTextNode _retval = (com.dalvinia.coreole.automation.mshtml.HTMLDOMTextNode)super.clone();
      if(null != _htmldomtextnode)
         _htmldomtextnode.AddRef();

      if(null != _htmldomtextnode2)
         _htmldomtextnode2.AddRef();

      return _retval;
   }
}
