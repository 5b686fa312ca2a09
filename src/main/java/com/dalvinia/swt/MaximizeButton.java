/*
 * Image button that toggles one control between maximized and restored in a MaximizableGridLayout,
 * swapping its images and tooltip each push to offer the opposite action. The tooltip texts are
 * static, so they are looked up once and shared by every instance.
 */
package com.dalvinia.swt;

import com.aldelix.util.TextFactory;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class MaximizeButton extends ImageButton {


  //=====================================================================
  //
  // public members
  //

  public MaximizeButton(Composite parent,
                        Control control,
                        MaximizableGridLayout layout,
                        WPImageCache imgcache) {
    super(parent, null, null);
    _maximizable_control = control;
    _maximize_image = imgcache.getImage("window-maximize.png");
    _maximize_hover = imgcache.getImage("window-maximize-highlight.png");
    _restore_image = imgcache.getImage("window-restore.png");
    _restore_hover = imgcache.getImage("window-restore-highlight.png");
    _layout = layout;
    // Starts in the restored state, so it shows the maximize images.
    setImages(_maximize_image, null, _maximize_hover);

    if (_restore_tip == null) {
      _restore_tip = TextFactory.getText("MaximizeButton.tip.restore");
    }
    if (_maximize_tip == null) {
      _maximize_tip = TextFactory.getText("MaximizeButton.tip.maximize");
    }
    setToolTipText(_maximize_tip);
    enableHover();
  }


  //=====================================================================
  //
  // private members
  //

  private void maximize() {
    _maximized = true;
    // The layout ignores this until it has laid out at least once.
    _layout.maximizeControl(_maximizable_control);
    setImages(_restore_image, null, _restore_hover);
    setToolTipText(_restore_tip);
  }

  private void restore() {
    _maximized = false;
    _layout.showAllControls();
    setImages(_maximize_image, null, _maximize_hover);
    setToolTipText(_maximize_tip);
  }

  /**
   * Each push flips _maximized, which alone decides the next action; the layout's own state is not
   * consulted.
   */
  protected void buttonPushed(Event event) {
    if (_maximized) {
      restore();
    } else {
      maximize();
    }
  }

  private boolean _maximized = false;
  private MaximizableGridLayout _layout;
  private Control _maximizable_control;

  private Image _maximize_image;
  private Image _maximize_hover;
  private Image _restore_image;
  private Image _restore_hover;
  /**
   * Shared by all instances and filled by the first constructor that finds them null.
   */
  private static String _maximize_tip;
  private static String _restore_tip;
}
