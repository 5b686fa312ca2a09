package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Child classes should implement {@link #createChild(Shell)} by creating the
 * widget which will be used as the body of the popup.
 */
public abstract class PopupShell {
  /**
   * createChild runs from this constructor, before subclass field initializers. Any subclass field
   * assigned in createChild must have no initializer, or it will be overwritten.
   */
  public PopupShell(Shell parent) {
    // Create the shell.  When open() is called, we want the shell
    // to be shown immediately below the necessary rectangle.
    _shell = new Shell(parent, SWT.BORDER | SWT.RESIZE);
    _shell.setLayout(new FillLayout());
    // Hide the popup as soon as it loses focus.
    _shell.addListener(SWT.Deactivate, new Listener() {
      public void handleEvent(Event event) {
        _shell.setVisible(false);
      }
    });

    // Create the body
    _child = createChild(_shell);
  }

  /**
   * Parent will be the composite which should contain all of the widgets
   * for the shell.  Events will be sent back to the class extending
   * PopupShell.
   *
   * @return the top control widget.
   */
  protected abstract Control createChild(Shell parent);

  public Font getFont() {
    return _child.getFont();
  }

  /**
   * Causes the PopupShell to open immediately below the specified rectangle.
   * The shell may be opened above the specified rectangle if not enough
   * room below.  This function blocks until the popup is hidden, and then
   * disposes it.
   *
   * @param area the rectangle that the shell should set itself up against
   */
  public void open(Rectangle area) {
    // The 30-pixel margin keeps the popup off the screen edge. It opens above only when there is
    // more room above and the child does not fit below. For example, with a display height of
    // 1000, area.y 900 and area.height 20, max_height is 50 and min_height is 870. A 200-high
    // child then gets y = 900 - 202 = 698.
    Point child_size = getChildSize(area);
    int max_height = (_shell.getDisplay().getBounds().height -
                      (area.y + area.height) - 30);
    int min_height = area.y - 30;
    int y;
    if (min_height > max_height && child_size.y > max_height) {
      y = area.y;
      if (child_size.y > min_height) {
        child_size.y = min_height;
      } else {
        child_size.y += 2;
      }
      y -= child_size.y;
    } else {
      if (child_size.y > max_height) {
        child_size.y = max_height;
      } else {
        child_size.y += 2;
      }
      y = area.y + area.height;
    }
    if (child_size.x < _min_width) {
      child_size.x = _min_width;
    }

    int x = area.x;
    _shell.setBounds(x, y, child_size.x, child_size.y);
    _shell.open();
    _child.setFocus();
    Display display = _shell.getDisplay();
    // This nested event loop blocks until the shell is hidden (for example by Deactivate) or
    // disposed. The shell is then disposed, so each instance can be opened only once.
    while (!_shell.isDisposed() && _shell.isVisible()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    if (!_shell.isDisposed()) {
      dispose();
    }
  }

  public void dispose() {
    _shell.dispose();
  }

  /**
   * By default this is the child's preferred height at the area's width.
   */
  protected Point getChildSize(Rectangle _area) {
    return _child.computeSize(_area.width, SWT.DEFAULT, false);
  }

  public void setFont(Font font) {
    _child.setFont(font);
  }

  public int getMinWidth() {
    return _min_width;
  }

  public void setMinWidth(int min_width) {
    _min_width = min_width;
  }


  //=====================================================================
  //
  // private members
  //

  protected Shell _shell;
  private Control _child;
  private int _min_width;
}
