package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * <p>
 * Class ToggleLayoutData specifies the alignment to be used when layout
 * manager is positioning the associated control. If both valign and halign
 * are SWT.FILL, then the layout manager will not align the child control
 * and it simply fills the client area.
 * </p>
 */
public class ToggleLayoutData {
  
  public ToggleLayoutData() {
  }

  /**
   * 
   * @param toggle
   *          custom control to use as the beginning of the dimensions for
   *          alignment
   * @param alignment
   *          SWT.HORIZONTAL to center horizontally, SWT.VERTICAL to center
   *          vertically
   */
  public ToggleLayoutData(Control toggle, int alignment) {
    _toggle = toggle;
    // Any value other than HORIZONTAL or VERTICAL leaves both alignments at FILL. The layout then
    // gives the child the whole client area and ignores the toggle.
    switch (alignment) {
    case SWT.HORIZONTAL:
      _halign = SWT.CENTER;
      break;
    case SWT.VERTICAL:
      _valign = SWT.CENTER;
      break;
    }
  }


  
  public Control _toggle = null;
  public int _halign = SWT.FILL;
  public int _valign = SWT.FILL;

}
