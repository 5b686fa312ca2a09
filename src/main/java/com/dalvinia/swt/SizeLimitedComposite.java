/*
 * Composite whose preferred size, from either computeSize overload, is capped at the given maximum
 * width and height.
 */
package com.dalvinia.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class SizeLimitedComposite extends Composite {


  //=====================================================================
  //
  // public members
  //

  public SizeLimitedComposite(Composite parent, int style, int max_width, int max_height) {
    super(parent, style);
    _max_width = max_width;
    _max_height = max_height;
  }

  public Point computeSize(int wHint, int hHint) {
    // The limits apply after the hints, so a hint larger than the maximum is still cut.
    Point size = super.computeSize(wHint, hHint);
    return limitSize(size);
  }

  public Point computeSize(int wHint, int hHint, boolean changed) {
    Point size = super.computeSize(wHint, hHint, changed);
    return limitSize(size);
  }


  //=====================================================================
  //
  // private members
  //

  private Point limitSize(Point size) {
    // A maximum of zero or less leaves that dimension unlimited. Example: a max width of 200 and a
    // computed width of 300 give 200; a computed 150 stays 150.
    if (_max_width > 0 && _max_width < size.x) {
      size.x = _max_width;
    }
    if (_max_height > 0 && _max_height < size.y) {
      size.y = _max_height;
    }
    return size;
  }

  private int _max_width;
  private int _max_height;
}
