/*
 * Places every child of a composite over the whole client area and shows only the current top
 * control, hiding all other children on each layout pass. A child whose ToggleLayoutData asks for
 * a non-FILL alignment is sized to its preferred size and placed left, right, top, bottom or
 * centred. Centring can use a toggle control's bounds, mapped into the composite, as the reference
 * rectangle instead of the client area. setTopControl switches visibility at once, and every later
 * layout pass applies it again.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class ToggleLayout extends Layout {
  protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed) {
    int w = 0;
    int h = 0;
    Control[] children = composite.getChildren();
    for (Control child : children) {
      Point size = child.computeSize(wHint, hHint, changed);
      w = Math.max(w, size.x);
      h = Math.max(h, size.y);
    }
    // A hint other than -1 (SWT.DEFAULT) replaces the largest child extent; e.g. children of 80x20
    // and 120x15 with wHint 200 and hHint -1 give 200x20.
    if (wHint != -1)
      w = wHint;
    if (hHint != -1)
      h = hHint;
    return new Point(w, h);    
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.swt.layout.Layout#layout(org.eclipse.swt.widgets.Composite,
   * boolean)
   */
  protected void layout(Composite composite, boolean flushCache) {
    Rectangle clientArea = composite.getClientArea();
    Control[] children = composite.getChildren();
    for (Control child : children) {
      // A fresh copy is made on each iteration because aligned children change bounds in place;
      // FILL children get the full client area unchanged.
      Rectangle bounds = new Rectangle(clientArea.x, clientArea.y,
          clientArea.width, clientArea.height);
      // is this child controlled by the layout?
      ToggleLayoutData data = (ToggleLayoutData) child.getLayoutData();
      if (data != null && (data._halign != SWT.FILL || data._valign != SWT.FILL)) {
        // the width and height retrieved from the child is it's preferred
        // size
        // the width and height retrieved from the layout are the width and
        // height available to the child.
        // layout the child
        //
        //determine the rectangle dimensions for use in horizontal and vertical alignment
        Rectangle rcAlign_dim = clientArea;
        if (data._toggle != null ) {
          // The toggle's bounds are relative to its own parent, so they are mapped into this
          // composite's coordinates; e.g. a mapped toggle at x=40, width 100, with a child width
          // of 20 centres the child at 40 + (100 - 20) / 2 = 80.
          rcAlign_dim = composite.getDisplay().map(data._toggle.getParent(), composite, data._toggle.getBounds());
        }

        int wHint = -1;
        if (data._halign == SWT.FILL)
          wHint = bounds.width;
        int hHint = -1;
        if (data._valign == SWT.FILL)
          hHint = bounds.height;
        Point size = child.computeSize(wHint, hHint, flushCache);
        switch (data._halign) {
        // RIGHT falls through into LEFT so the width is also cut to the preferred size; e.g.
        // client width 300 and size.x 50 move x by 250 and set width 50.
        case SWT.RIGHT:
          bounds.x += bounds.width - size.x;
        case SWT.LEFT:
          bounds.width = size.x;
          break;
        case SWT.CENTER:
          bounds.x = rcAlign_dim.x + (rcAlign_dim.width - size.x) / 2;
          bounds.width = size.x;
          break;
        }
        SwtUtils.lateralConstrain(bounds, clientArea.x, clientArea.width);
        switch (data._valign) {
        case SWT.BOTTOM:
          // BOTTOM falls through into TOP in the same way, so the height also becomes the
          // preferred height.
          bounds.y += bounds.height - size.y;
        case SWT.TOP:
          bounds.height = size.y;
          break;
        case SWT.CENTER:
          bounds.y = rcAlign_dim.y + (rcAlign_dim.height - size.y) / 2;
          bounds.height = size.y;
          break;
        }
        SwtUtils.verticalConstrain(bounds, clientArea.y, clientArea.height);
      }
      child.setBounds(bounds);
      // Visibility is reset on every pass, so only _top_control stays visible; with no top
      // control, every child is hidden.
      child.setVisible(child == _top_control);
    }
  }

  /**
   * Makes this control topmost.
   * 
   * @param top_control
   */
  public void setTopControl(Control top_control) {
    if (_top_control == top_control)
      return;
    // The new control is shown before the old one is hidden, and a disposed old control is skipped
    // so that setVisible is not called on it.
    if (top_control != null)
      top_control.setVisible(true);
    if (_top_control != null) {
      if (!_top_control.isDisposed())
        _top_control.setVisible(false);
    }
    _top_control = top_control;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.swt.widgets.Layout#flushCache(org.eclipse.swt.widgets.Control)
   */
  @Override
  protected boolean flushCache(Control control) {
    // Nothing is cached here; computeSize and layout ask the children for their sizes on every
    // call.
    return true;
  }

  private Control _top_control = null;
  
}
