/*
 * Registers one fixed listener, for one event sink GUID and dispatch ID, on each loaded HTML
 * document. The document itself is the target unless a subclass overrides getTarget.
 */
package com.dalvinia.coreole.content;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDocument2;
import com.dalvinia.coreole.controls.BrowserControl;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OleListener;

public class DocumentEventRegistrar extends DocumentElementEventRegistrar {
  private final OleListener _listener;
  private final String _event_sink_guid_string;
  private final int _event_dispid;
  
  public DocumentEventRegistrar(BrowserControl control, String event_sink_guid_string, int event_dispid, OleListener listener) {
    super(control);
    _event_sink_guid_string = event_sink_guid_string;
    _event_dispid = event_dispid;
    _listener = listener;
  }
  
  protected IDispatch getTarget(IHTMLDocument2 document) throws ComException {
    if (document == null) {
      return null;
    }
    // attachListenerAndReleaseTarget releases its target, and the caller also releases the
    // document, so this extra reference keeps the reference count balanced.
    document.AddRef();
    return document;
  }
  
  @Override
  protected void attachListeners(IHTMLDocument2 document) throws ComException {
    IDispatch target = getTarget(document);
    if (target != null) {
      attachListenerAndReleaseTarget(target, _event_sink_guid_string, _event_dispid, _listener);
    }
  }
}
