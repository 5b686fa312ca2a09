/*
 * Wraps an OLE event's first argument as an HTMLEventObj and passes it to the abstract
 * handleEvent. The wrapper is disposed afterwards, even if the handler throws, and COM errors are
 * logged.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.dalvinia.com.ComException;
import com.dalvinia.coreole.automation.mshtml.HTMLEventObj;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

public abstract class HtmlEventListener implements OleListener {
  @Override
  public void handleEvent(OleEvent event) {
    try {
      // Stays null when there are no arguments, when the first one is not VT_DISPATCH, or when its
      // dispatch is null. The subclass handler still runs in that case, with null.
      HTMLEventObj html_event = null;
      if (event.arguments.length > 0) {
        Variant firstArg = event.arguments[0];
        if (firstArg.getType() == OLE.VT_DISPATCH) {
          // HTMLEventObj is created from a dispatch pointer.
          IDispatch dispatch = firstArg.getDispatch();
          if (dispatch != null) {
            // attemptCastAndRelease releases this reference.
            dispatch.AddRef();
            html_event = HTMLEventObj.attemptCastAndRelease(dispatch);
          }
        }
      }
      
      try {
        handleEvent(html_event);
      } finally {
        if (html_event != null) {
          html_event.dispose();
        }
      }
    } catch (ComException ex) {
      Debug.log.out("HtmlEventListener.handleEvent- error during event dispatch:", ex);
    }
  }
  
  /**
   * Implementations must not keep the event beyond the call, because the caller disposes it on
   * return.
   */
  public abstract void handleEvent(final HTMLEventObj event) throws ComException;
}
