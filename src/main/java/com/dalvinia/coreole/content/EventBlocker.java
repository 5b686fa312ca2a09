/*
 * Cancels selected web browser events by setting their by-reference cancel argument to true.
 * Navigation is blocked by default, except for a one-shot allowance: the constructor flag or
 * allowNextNavigation lets exactly the next BeforeNavigate2 through, then resets. Navigation
 * events can be registered apart from the window and download events, and each register method has
 * a matching deregister.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;

import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

class EventBlocker implements OleListener {
  private boolean _allow_navigation;
  
  public EventBlocker(boolean allow_navigation) {
    _allow_navigation = allow_navigation;
  }
  
  public void registerForEventsFrom(OleControlSite control_site) {
    registerForNavigationEventsFrom(control_site);
    
    registerEvents(BLOCKED_EVENTS, control_site);
  }
  
  public void registerForNavigationEventsFrom(OleControlSite control_site) {
    registerEvents(NAVIGATION_EVENTS, control_site);
  }
  
  public void deregisterEventsFrom(OleControlSite control_site) {
    deregisterNavigationEventsFrom(control_site);
    
    deregisterEvents(BLOCKED_EVENTS, control_site);
  }
  
  public void deregisterNavigationEventsFrom(OleControlSite control_site) {
    deregisterEvents(NAVIGATION_EVENTS, control_site);
  }
  
  private void registerEvents(int[] events_to_register, OleControlSite control_site) {
    for (int current_event : events_to_register) {
      control_site.addEventListener(current_event, this);
    }
  }
  
  private void deregisterEvents(int[] events_to_register, OleControlSite control_site) {
    for (int current_event : events_to_register) {
      control_site.removeEventListener(current_event, this);
    }
  }
  
  // BeforeNavigate2
  private static final int[] NAVIGATION_EVENTS = {
    250
  };
  // WindowClosing, NewWindow2, FileDownload
  private static final int[] BLOCKED_EVENTS = {
    263,
    251,
    270
  };
  
  public void allowNextNavigation() {
    _allow_navigation = true;
  }
  
  @Override
  public void handleEvent(OleEvent event) {
    Variant cancel_variant;
    switch (event.type) {
      case 250: // BeforeNavigate2
        // Consumes the allowance, so a second navigation without another allowNextNavigation is
        // cancelled.
        if (_allow_navigation) {
          _allow_navigation = false;
          if (OleContentControl.DEBUG_EVENTS) {
            Debug.log.out("OleContentControl(EventBlocker): navigating to " + event.arguments[1].getString());
          }
          return;
        }
        
        if (OleContentControl.DEBUG_EVENTS) {
          Debug.log.out("OleContentControl(EventBlocker): blocking navigation to " + event.arguments[1].getString());
        }
        // BeforeNavigate2 carries its cancel flag at argument index 6; the other handled events
        // carry it at index 1.
        cancel_variant = event.arguments[6];
        break;
      case 251: // NewWindow2
        cancel_variant = event.arguments[1];
        break;
      case 263: // WindowClosing
        // A close is cancelled only when the first argument is true; when it is false the window
        // closes.
        if (!event.arguments[0].getBoolean()) {
          return;
        }
        cancel_variant = event.arguments[1];
        break;
      case 270: // FileDownload
        // Here the test is inverted: a true first argument lets the download proceed, and false
        // cancels it.
        if (event.arguments[0].getBoolean()) {
          return;
        }
        cancel_variant = event.arguments[1];
        break;
      default:
        return;
    }
    // Setting the by-reference variant writes the value back to the event's caller, which is what
    // cancels the event.
    cancel_variant.setByRef(true);
  }
}
