package com.dalvinia.swt;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class SwtUtils {
  /**
   * This returns a new Font that the caller must dispose. For example, an additional_height of 2
   * turns a 10-point font into 12 points.
   */
  public static Font getLargerFont(Font old_font, int additional_height, Display display) {
    FontData[] fonts = old_font.getFontData();
    for (FontData data : fonts) {
      data.setHeight(data.getHeight() + additional_height);
    }
    return new Font(display, fonts);
  }

  /**
   * Sets up table wrap layout data with the given height hint on the
   * control, intended for multi-line text fields.
   *
   * @return the resultant data.
   */
  public static TableWrapData createTextWrapData(Control control, int height_hint) {
    TableWrapData data = new TableWrapData(256, 128);
    data.heightHint = height_hint;
    control.setLayoutData(data);
    return data;
  }

  /**
   * Sets up table wrap layout data with the given height hint and spans on
   * the control, intended for multi-line text fields.
   *
   * @return the resultant data.
   */
  public static TableWrapData createTextWrapData(Control control, int height_hint,
                                                 int colspan, int rowspan) {
    TableWrapData data = new TableWrapData(256, 128,
                                           colspan, rowspan);
    data.heightHint = height_hint;
    control.setLayoutData(data);
    return data;
  }

  /**
   * Only children existing now are visited, so controls added later keep their own state.
   */
  public static void setEnabledRecursive(Control control, boolean enabled) {
    control.setEnabled(enabled);
    if (control instanceof Composite) {
      for (Control child : ((Composite)control).getChildren()) {
        setEnabledRecursive(child, enabled);
      }
    }
  }

  /**
   * The same listener instance is added to each existing descendant. Controls created afterwards
   * do not get it.
   */
  public static void addListenerRecursive(Control control, int type, Listener listener) {
    control.addListener(type, listener);
    if (control instanceof Composite) {
      for (Control child : ((Composite)control).getChildren()) {
        addListenerRecursive(child, type, listener);
      }
    }
  }

  /**
   * Manipulates the rectangle so that its horizontal extent is bounded by
   * min_x and min_x + max_width.
   */
  public static void lateralConstrain(Rectangle rect, int min_x, int max_width) {
    // A rectangle too wide is clamped to max_width and pinned at min_x. Otherwise it is only
    // shifted, never resized. For example, with min_x 0 and max_width 100, x 80 and width 40 give
    // diff 20, so x becomes 60.
    if (rect.width > max_width) {
      rect.x = min_x;
      rect.width = max_width;
    } else if (rect.x < min_x) {
      rect.x = min_x;
    } else {
      int diff = (rect.x + rect.width) - (min_x + max_width);
      if (diff > 0) {
        rect.x -= diff;
      }
    }
  }

  /**
   * Manipulates the rectangle so that its vertical extent is bounded by
   * min_y and min_y + max_height.
   */
  public static void verticalConstrain(Rectangle rect, int min_y, int max_height) {
    // A rectangle too tall is clamped to max_height at min_y. Otherwise it is shifted up by its
    // overhang past min_y + max_height.
    if (rect.height > max_height) {
      rect.y = min_y;
      rect.height = max_height;
    } else if (rect.y < min_y) {
      rect.y = min_y;
    } else {
      int diff = (rect.y + rect.height) - (min_y + max_height);
      if (diff > 0) {
        rect.y -= diff;
      }
    }
  }
}
