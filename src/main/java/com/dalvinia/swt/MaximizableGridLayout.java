/*
 * Arranges a composite's children in row-major order into a fixed grid of equal cells, and can let
 * one child cover the whole grid while the others are hidden. Each layout pass stores the
 * children, their cell corners, the cell size and the full grid size in fields. maximizeControl
 * and showAllControls reuse those stored values, so they only work after layout has run at least
 * once. The maximized control is remembered across passes, so a later layout keeps it at full
 * size.
 */
package com.dalvinia.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * A grid layout where children can toggle to occupy the whole view with the
 * other controls in that grid hidden.
 */
public class MaximizableGridLayout extends Layout {


  //=====================================================================
  //
  // public members
  //

  public MaximizableGridLayout(int rows, int columns) {
    _rows = rows;
    _columns = columns;
  }

  public void setMargins(int left, int right, int top, int bottom) {
    _left_margin = left;
    _right_margin = right;
    _top_margin = top;
    _bottom_margin = bottom;
  }

  public void setSpacing(int horiz, int vert) {
    _horiz_spacing = horiz;
    _vert_spacing = vert;
  }

  /**
   * Ignores the children and reports the hints as given, falling back to 100 for any negative
   * (SWT.DEFAULT) hint.
   */
  protected Point computeSize(Composite composite, int w, int h, boolean flushCache) {
    if (w < 0) w = 100;
    if (h < 0) h = 100;
    return new Point(w, h);
  }

  protected void layout(Composite composite, boolean flushCache) {
    // Example: a client width of 400, left and right margins of 10, horizontal spacing of 5 and 2
    // columns give a cell width of (400 - (20 + 10)) / 2 = 185, and a grid width of 2 * 185 + 1 *
    // 5 = 375.
    Rectangle area = composite.getClientArea();
    // Determine the size of a cell.
    int w = (area.width - (_left_margin + _right_margin + (_horiz_spacing * _columns))) / _columns;
    int h = (area.height - (_top_margin + _bottom_margin + (_vert_spacing * _rows))) / _rows;
    _cell_size = new Point(w, h);
    _size = new Point(_columns * w + (_columns - 1) * _horiz_spacing, _rows * h + (_rows - 1) * _vert_spacing);

    // Lay out all the controls with the assumption that none of them will
    // be maximized.
    _controls = composite.getChildren();
    _locations = new Point[_controls.length];
    int i = 0;
    for (int y_i = 0; y_i < _rows; y_i++) {
      for (int x_i = 0; x_i < _columns; x_i++) {
        // Children beyond rows times columns get no cell: their _locations entry stays null and
        // they are left where they are.
        if (i < _controls.length) {
          Control cctrl = _controls[i];

          // Calculate the upper left corner for the control.
          Point cpos = new Point(_left_margin + x_i * w + x_i * _horiz_spacing,
                                 _top_margin + y_i * h + y_i * _vert_spacing);
          _locations[i] = cpos;
          if (cctrl != _maximized_control) {
            cctrl.setLocation(cpos);
            cctrl.setSize(_cell_size);
          }
        }
        i++;
      }
    }

    // Ensure that the maximized control is the right size.
    if (_maximized_control != null) {
      _maximized_control.setLocation(_left_margin, _top_margin);
      _maximized_control.setSize(_size);
    }
  }

  public void maximizeControl(Control control) {
    if (_controls == null) {
      return;
    }
    for (int i = 0; i < _controls.length; i++) {
      if (_controls[i] == control) {
        control.setLocation(_left_margin, _top_margin);
        control.setSize(_size);
      } else {
        _controls[i].setVisible(false);
      }
    }
    _maximized_control = control;
  }

  /**
   * Puts the maximized control back at the corner and cell size from the last layout pass, and
   * shows every other child.
   */
  public void showAllControls() {
    for (int i = 0; i < _controls.length; i++) {
      if (_controls[i] == _maximized_control) {
        _maximized_control.setLocation(_locations[i]);
        _maximized_control.setSize(_cell_size);
      } else {
        _controls[i].setVisible(true);
      }
    }
    _maximized_control = null;
  }


  //=====================================================================
  //
  // private members
  //

  private int _rows = 1;
  private int _columns = 1;
  private int _left_margin = 0;
  private int _right_margin = 0;
  private int _top_margin = 0;
  private int _bottom_margin = 0;
  private int _horiz_spacing = 0;
  private int _vert_spacing = 0;

  private Control[] _controls;
  private Point[] _locations;
  private Point _size;
  private Point _cell_size;

  private Control _maximized_control = null;
}
