/*
 * Turns web browser navigation-complete and document-complete OLE events into a call to
 * handleDocumentChanged, passing the event's browser and its HTML document. The listener owns both
 * COM references it obtains. It releases them after the handler returns, document first, even when
 * the handler throws. COM errors are logged, not rethrown.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDocument2;
import com.dalvinia.com.client.shdocvw.IWebBrowser2;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

public abstract class DocumentChangedListener implements OleListener {
  @Override
  public void handleEvent(OleEvent event) {
    // Only NavigateComplete2 (252) and DocumentComplete (259) are handled.
    if (event.type != 252 && event.type != 259) {
      return;
    }
    
    try {
      IWebBrowser2 browser = toBrowser(event.arguments[0]);
      if (browser == null) {
        return;
      }
      try {
        // document may be null when the browser has no document or it does not cast to
        // IHTMLDocument2, so handlers must accept null.
        IHTMLDocument2 document = getDocument(browser);
        try {
          handleDocumentChanged(browser, document);
        } finally {
          if (document != null) {
            document.Release();
          }
        }
      } finally {
        browser.Release();
      }
    } catch (ComException ex) {
      Debug.log.out("DocumentChangedListener.handleEvent - error with COM object:", ex);
    }
  }
  
  protected abstract void handleDocumentChanged(IWebBrowser2 browser, IHTMLDocument2 document) throws ComException;
  
  protected static IHTMLDocument2 getDocument(IWebBrowser2 browser) throws ComException {
    if (browser == null) {
      return null;
    }
    
    IDispatch doc = browser.getDocument();
    if (doc == null) {
      return null;
    }
    
    // The cast result is returned, and the intermediate IDispatch is released either way.
    try {
      return IHTMLDocument2.attemptCast(doc);
    } finally {
      doc.Release();
    }
  }

  private static IWebBrowser2 toBrowser(Variant argument) throws ComException {
    // A missing or VT_EMPTY first argument yields null, which makes handleEvent skip the event.
    if (argument == null || argument.getType() == OLE.VT_EMPTY) {
      return null;
    }
    
    IDispatch disp = argument.getDispatch();
    return IWebBrowser2.attemptCast(disp);
  }
}
