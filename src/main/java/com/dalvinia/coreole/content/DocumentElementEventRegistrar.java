/*
 * Attaches OLE event listeners to objects inside a BrowserControl's document whenever a document
 * loads, and drops them all when the top-level document changes. handleDocumentChanged can be
 * reached from browser events or from reattachListeners. It clears earlier registrations only for
 * the top browser, then lets the subclass call attachListenerAndReleaseTarget for each target.
 * Each registration is kept as an EventSinkRegistration, so releaseListeners can remove it from
 * the control and dispose its automation object.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDocument2;
import com.dalvinia.com.client.shdocvw.IWebBrowser2;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.controls.BrowserControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

public abstract class DocumentElementEventRegistrar extends DocumentChangedListener {
  private final List<EventSinkRegistration> _registered_sources = new ArrayList<EventSinkRegistration>();
  
  protected final BrowserControl _control;
  
  public DocumentElementEventRegistrar(BrowserControl control) {
    _control = control;
  }
  
  /**
   * Replays document-changed handling against the control's current browser outside of an event.
   * Like handleEvent, it releases the browser and the document afterwards and logs COM errors.
   */
  public void reattachListeners() {
    try {
      IWebBrowser2 browser = _control.getWebBrowser();
      if (browser == null) {
        return;
      }
      
      try {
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
      Debug.log.out("DocumentElementEventRegistrar.attachListeners- error reattaching listeners:", ex);
    }
  }
  
  @Override
  protected void handleDocumentChanged(IWebBrowser2 browser, IHTMLDocument2 document) throws ComException {
    // Old registrations are cleared only when the event's browser has the same COM address as the
    // control's own automation object. Any other browser object only adds listeners.
    if (getTopBrowserAddress() == browser.getAddress()) {
      releaseListeners();
    }
    
    attachListeners(document);
  }
  
  protected abstract void attachListeners(IHTMLDocument2 document) throws ComException;
  
  /**
   * Objects are compared by the raw COM pointer address of their IDispatch, which is how duplicate
   * targets and the top browser are recognized.
   */
  static int getAddress(OleAutomation automation) {
    Variant document_variant = new Variant(automation);
    IDispatch document_dispatch = document_variant.getDispatch();
    return document_dispatch.getAddress();
  }
  
  private int getTopBrowserAddress() {
    OleAutomation browser_automation = new OleAutomation(_control);
    try {
      return getAddress(browser_automation);
    } finally {
      browser_automation.dispose();
    }
  }
  
  /**
   * Takes ownership of target, which is released on every path, including a null listener or a
   * target that is already registered. A target whose address matches an existing registration is
   * skipped, so loading the same object again never adds a second listener.
   */
  protected void attachListenerAndReleaseTarget(IDispatch target, final String event_sink_guid_string, final int event_dispid, final OleListener listener) {
    if (target == null) {
      return;
    }
    
    try {
      if (listener == null) {
        return;
      }
    
      int target_address = target.getAddress();
      for (EventSinkRegistration already_registered : _registered_sources) {
        if (target_address == already_registered.getAddress()) {
          return;
        }
      }
      
      OleAutomation automation = new Variant(target).getAutomation();
      _control.addEventListener(automation, event_sink_guid_string, event_dispid, listener);
      _registered_sources.add(new EventSinkRegistration(automation, event_sink_guid_string, event_dispid, listener));
    } finally {
      target.Release();
    }
  }
  
  static final class EventSinkRegistration {
    private final OleAutomation _automation;
    private final GUID _event_sink_guid;
    private final int _event_dispid;
    private final OleListener _listener;
    
    /**
     * The GUID string is parsed through the shared cache. An unparsable string leaves
     * _event_sink_guid null.
     */
    public EventSinkRegistration(OleAutomation automation, String event_sink_guid_string, int event_dispid, OleListener listener) {
      _automation = automation;
      _event_sink_guid = toGUID(event_sink_guid_string);
      _event_dispid = event_dispid;
      _listener = listener;
    }
    
    int getAddress() {
      return DocumentElementEventRegistrar.getAddress(_automation);
    }
    
    public void deactivate(OleControlSite site) {
      site.removeEventListener(_automation, _event_sink_guid, _event_dispid, _listener);
      _automation.dispose();
    }
  }
  
  private static final Map<String, GUID> EVENT_SINK_GUID_CACHE = Collections.synchronizedMap(new HashMap<String, GUID>());
  /**
   * Caches parsed GUIDs by string across all registrars. A null result is returned but not cached,
   * so an invalid string is parsed again on every call.
   */
  static GUID toGUID(String guid_string) {
    GUID result = EVENT_SINK_GUID_CACHE.get(guid_string);
    if (result == null) {
      result = CoreOlePlugin.stringToGuid(guid_string);
      // Don't put invalid GUIDs into the cache.
      if (result != null) {
        EVENT_SINK_GUID_CACHE.put(guid_string, result);
      }
    }
    return result;
  }

  public void releaseListeners() {
    // Walks from the newest registration back to the oldest. Each entry is removed from the list
    // before it is deactivated, so a removed listener is never left in the list.
    ListIterator<EventSinkRegistration> registered_it = _registered_sources.listIterator(_registered_sources.size());
    while (registered_it.hasPrevious()) {
      EventSinkRegistration current = registered_it.previous();
      registered_it.remove();
      current.deactivate(_control);
    }
  }
  
  public static final String HTMLDocumentEvents2_GUID = "{3050f613-98b5-11cf-bb82-00aa00bdce0b}";
  public static final String HTMLDocumentEvents4_GUID = "{30510737-98b5-11cf-bb82-00aa00bdce0b}";
  public static final String HTMLElementEvents2_GUID = "{3050f60f-98b5-11cf-bb82-00aa00bdce0b}";
  public static final String HTMLScriptEvents2_GUID = "{3050f621-98b5-11cf-bb82-00aa00bdce0b}";
  public static final String HTMLWindowEvents2_GUID = "{3050f625-98b5-11cf-bb82-00aa00bdce0b}";
}
