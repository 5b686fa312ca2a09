/*
 * Wraps an MSHTML DOM node behind COM interface pointers, so Java code can read node properties,
 * move to the parent, children and siblings, and change the tree. Instances come from attemptCast
 * or attemptCastAndRelease, or from the typed constructors used by the sibling wrapper classes.
 * Each typed pointer is either set by a constructor or cast from the base dispatch on first use
 * and then cached. Navigation and tree edits go through the IHTMLDOMNode pointer and wrap any
 * returned node in a new HTMLDOMNode. nodeValue is read and written by dispatch id through
 * getAutomation. References taken here are given back in dispose, and clone adds references for
 * the copy.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDOMNode;
import com.dalvinia.com.client.mshtml.IHTMLDOMNode2;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wrapper for Automation Interface IHTMLDOMNode
 *
 **/
public class HTMLDOMNode extends AutomationObject {
   /**
    * Typed views of the same COM object. Either may be null until its getter casts the base
    * dispatch. A non-null value is a reference this object must Release in dispose.
    */
   private IHTMLDOMNode _htmldomnode;
   private IHTMLDOMNode2 _htmldomnode2;
   
         /**
          * Takes over the caller's reference to Source: the finally block releases it whether the
          * cast succeeds, yields null or throws. The new wrapper keeps its own reference through
          * the constructor's AddRef. A null Source returns null without making any call.
          */
         public static HTMLDOMNode attemptCastAndRelease(IDispatch Source)
            throws ComException{
               if(null == Source)
                  return null;
               try{
                         IHTMLDOMNode result = IHTMLDOMNode.attemptCast(Source);
                  return result != null ? new HTMLDOMNode(result) : null;
               }
               finally{
                  Source.Release();
               }
         }
         
      /**
       * The pointer from getDispatch is handed to attemptCastAndRelease, which releases it once on
       * every path. A null Source gives null.
       */
      public static HTMLDOMNode attemptCast(AutomationObject Source)
      throws ComException{
         if(null == Source)
            return null;
         return HTMLDOMNode.attemptCastAndRelease(Source.getDispatch());
      }
         
   /**
    * super receives the pointer as the base dispatch, and the same pointer is cached as the typed
    * view. The AddRef here is the one that dispose undoes.
    */
   protected HTMLDOMNode(IHTMLDOMNode dispatcher) {
      super((IDispatch) dispatcher);
      _htmldomnode = (IHTMLDOMNode) dispatcher;
      _htmldomnode.AddRef();
   }

   /**
    * When the object was built by the IHTMLDOMNode2 constructor, this field starts null. The first
    * call then casts the base dispatch and caches the result for later calls and for dispose.
    */
   IHTMLDOMNode getHTMLDOMNode() throws ComException {
      if (null == _htmldomnode)
         _htmldomnode = IHTMLDOMNode.cast(_dispatch);
      return _htmldomnode;
   }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public int getNodeType( ) throws ComException {
      return( getHTMLDOMNode().getNodeType( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getParentNode( ) throws ComException {
      // A null result from the COM call maps to null. Otherwise the wrapper constructor takes its
      // own reference to the returned node. The same pattern serves every node-returning getter
      // and edit method in this class.
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
      IHTMLDOMNode result = getHTMLDOMNode().getParentNode( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public boolean hasChildNodes( ) throws ComException {
      return( getHTMLDOMNode().hasChildNodes( ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMChildrenCollection getChildNodes( ) throws ComException {
      // Unlike the node-returning getters, the child list goes through attemptCastAndRelease. The
      // dispatch returned by the call is therefore released after the collection wrapper takes its
      // own reference, and a result that does not cast gives null. getAttributes works the same
      // way.
      return( com.dalvinia.coreole.automation.mshtml.HTMLDOMChildrenCollection.attemptCastAndRelease( getHTMLDOMNode().getChildNodes( ) ) );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLAttributeCollection getAttributes( ) throws ComException {
      return( com.dalvinia.coreole.automation.mshtml.HTMLAttributeCollection.attemptCastAndRelease( getHTMLDOMNode().getAttributes( ) ) );
 }

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode removeChild( com.dalvinia.coreole.automation.mshtml.HTMLDOMNode oldChild )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   // A null argument is passed on as a null pointer rather than rejected. Otherwise the argument's
   // typed pointer is fetched, casting it lazily if needed, before the call. swapNode, replaceNode
   // and appendChild follow the same rule.
   IHTMLDOMNode result = getHTMLDOMNode( ).removeChild(   oldChild  != null ? oldChild.getHTMLDOMNode( ) : null  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode swapNode( com.dalvinia.coreole.automation.mshtml.HTMLDOMNode oldNode )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   IHTMLDOMNode result = getHTMLDOMNode( ).swapNode(   oldNode  != null ? oldNode.getHTMLDOMNode( ) : null  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode replaceNode( com.dalvinia.coreole.automation.mshtml.HTMLDOMNode newNode )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   IHTMLDOMNode result = getHTMLDOMNode( ).replaceNode(   newNode  != null ? newNode.getHTMLDOMNode( ) : null  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

/**
 * Method wrapper.
 **/
public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode appendChild( com.dalvinia.coreole.automation.mshtml.HTMLDOMNode newChild )throws ComException  {
   com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
   IHTMLDOMNode result = getHTMLDOMNode( ).appendChild(   newChild  != null ? newChild.getHTMLDOMNode( ) : null  );
   if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
   return( _result );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public String getNodeName( ) throws ComException {
      return( getHTMLDOMNode().getNodeName( ) );
 }

/**
 * Property mutator wrapper.
 * <p>
 * DISPID: -2147417037 <br>
 * Type: PROPERTYPUT
 **/
public void setNodeValue( Variant p ) {
   // Written by dispatch id through the late-bound automation helper rather than the typed
   // interface, so this pair takes and returns Variant and declares no ComException. getNodeValue
   // uses the same id.
   getAutomation().setProperty( -2147417037, p );
}

/**
 * Property accessor wrapper.
 * <p>
 * DISPID: -2147417037 <br>
 * Type: PROPERTY
 * @return {@link Variant}
 **/
public Variant getNodeValue( ) {
   return getAutomation().getProperty( -2147417037 );
}

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getFirstChild( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
      IHTMLDOMNode result = getHTMLDOMNode().getFirstChild( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getLastChild( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
      IHTMLDOMNode result = getHTMLDOMNode().getLastChild( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getPreviousSibling( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
      IHTMLDOMNode result = getHTMLDOMNode().getPreviousSibling( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
      return( _result );
 }

/**
 * Property accessor wrapper.
 * <p>
 * Type: PROPERTY
 **/
 public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getNextSibling( ) throws ComException {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _result = null;
      IHTMLDOMNode result = getHTMLDOMNode().getNextSibling( );
      if (null != result)
      _result = new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode( result );
      return( _result );
 }

   protected HTMLDOMNode(IHTMLDOMNode2 dispatcher) {
      super((IDispatch) dispatcher);
      _htmldomnode2 = (IHTMLDOMNode2) dispatcher;
      _htmldomnode2.AddRef();
   }

   IHTMLDOMNode2 getHTMLDOMNode2() throws ComException {
      if (null == _htmldomnode2)
         _htmldomnode2 = IHTMLDOMNode2.cast(_dispatch);
      return _htmldomnode2;
   }

   /**
    * Base cleanup runs first. Then each cached typed pointer is released once and cleared, so a
    * repeat call skips them.
    */
   public void dispose() {
      super.dispose();
      if(null != _htmldomnode)
      {
         _htmldomnode.Release();
         _htmldomnode = null;
      }

      if(null != _htmldomnode2)
      {
         _htmldomnode2.Release();
         _htmldomnode2 = null;
      }
   }
   /**
    * Each non-null typed pointer gets one extra reference here, matching the extra Release that a
    * second dispose, on the copy, will perform.
    */
   public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode clone() {
      com.dalvinia.coreole.automation.mshtml.HTMLDOMNode _retval = (com.dalvinia.coreole.automation.mshtml.HTMLDOMNode)super.clone();
      if(null != _htmldomnode)
         _htmldomnode.AddRef();

      if(null != _htmldomnode2)
         _htmldomnode2.AddRef();

      return _retval;
   }
}
