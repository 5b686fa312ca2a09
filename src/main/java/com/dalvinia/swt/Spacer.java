/*
 * Empty canvas that reports a fixed size to layouts whatever the hints, so it only takes up space.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class Spacer extends Canvas {


  //=====================================================================
  //
  // public members
  //

  public Spacer(Composite parent, int width, int height) {
    super(parent, SWT.NONE);
    _size = new Point(width, height);
  }

  public Point getSize() {
    return _size;
  }

  /**
   * Overrides Control.setSize without calling super, so both setters change only the value
   * returned by getSize and computeSize, not the widget's current bounds.
   */
  public void setSize(Point size) {
    _size = size;
  }

  public void setSize(int width, int height) {
    _size = new Point(width, height);
  }

  public Point computeSize(int wHint, int hHint) {
    return _size;
  }

  public Point computeSize(int wHint, int hHint, boolean changed) {
    return _size;
  }


  //=====================================================================
  //
  // private members
  //

  private Point _size;
}
