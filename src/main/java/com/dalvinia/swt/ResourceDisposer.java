package com.dalvinia.swt;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Widget;

/**
 * Dispose of an {@link org.eclipse.swt.graphics.Resource} when a widget is
 * disposed.
 */
public class ResourceDisposer implements DisposeListener {


  //=====================================================================
  //
  // public members
  //

  /**
   * @param widget the widget - when it is disposed, the resource should be
   *        too.
   * @param resource the resource to dispose with the widget.
   */
  public static void disposeWithWidget(Resource resource, Widget widget) {
    // The listener holds the resource until the widget is disposed. A null resource throws at
    // registration.
    widget.addDisposeListener(new ResourceDisposer(resource));
  }

  public void widgetDisposed(DisposeEvent e) {
    // The check skips a resource that was already disposed elsewhere, so it is never disposed
    // twice.
    if (!_resource.isDisposed()) {
      _resource.dispose();
    }
  }


  //=====================================================================
  //
  // private members
  //

  private ResourceDisposer(Resource resource) {
    // Rejecting null here makes the error surface at registration rather than later during widget
    // disposal.
    if (resource == null) {
      throw new NullPointerException();
    }
    _resource = resource;
  }

  private final Resource _resource;
}
