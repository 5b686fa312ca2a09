package com.dalvinia.swt;

import com.dalvinia.swt.text.KeyFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A Composite that wraps a single Text. Listener, size and selection calls are forwarded to the
 * inner Text, so callers receive the Text's events, not the composite's.
 */
public class ValidatedText extends Composite implements KeyListener, FocusListener {

  public ValidatedText(Composite parent, int style ) {
    super(parent, SWT.NONE);
    // Zero margins let the inner Text fill the composite exactly.
    FillLayout layout = new FillLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    this.setLayout(layout);
    _text = new Text(this, style);
    // This key listener is registered in the constructor, before any listener added through
    // addKeyListener.
    _text.addKeyListener(this);
    _text.addFocusListener(this);
  }
  
  public boolean isDisposed() {
    // _text is null only while the Composite constructor runs, before it is assigned, and the
    // composite then reports itself as not disposed.
    if(_text == null)
      return false;
    return _text.isDisposed();
  }
  
  public boolean setFocus() {
    boolean result = super.setFocus();
    // The whole text is selected only when focus was actually taken.
    if(result) {
      _text.selectAll();
    }
    return result;
  }
  
  public void setPreferredWidth(int chars) {
    _min_chars = chars;
    // Clears the cached pixel width so the next size computation uses the new character count.
    _text_width = -1;
  }
  
  public void setKeyFilter(KeyFilter filter) {
    _key_filter = filter;
  }
  
  public void addModifyListener(ModifyListener listener) {
    _text.addModifyListener(listener);
  }
  
  public void  addVerifyListener(VerifyListener listener) {
    _text.addVerifyListener(listener);
  }

  public void addKeyListener(final KeyListener listener) {
    _text.addKeyListener(listener);
  }
  
  public void addListener(int type, Listener listener) {
    _text.addListener(type, listener);
  }

  /**
   * @param listener - pass this right through to the contained text widget
   */
  public void removeListener(int type, Listener listener) {
    _text.removeListener(type, listener);
  }

  public void removeKeyListener(final KeyListener listener) {
    _text.removeKeyListener(listener);
  }
  
  public void  removeModifyListener(ModifyListener listener) {
    _text.removeModifyListener(listener);
  }
  
  public void  removeVerifyListener(VerifyListener listener) {
    _text.removeVerifyListener(listener);
  }

  
  /**
   * 
   * @return contained text.
   */
  public Text getTextWidget() {
    return _text;
  }

  public void setText(String title) {
    _text.setText(title);

  }

  public String getText() {
    return _text.getText();
  }

  /**
   * computeSize(int wHint, int hHint)
   * 
   * The width is the preferred text width (derived from the preferred number
   * of characters) plus border and margin on both sides; the height is the
   * one computed by the contained text widget.
   */
  public Point computeSize(int wHint, int hHint, boolean changed) {
    Point p = _text.computeSize(wHint, hHint, changed);
    // get the size of a character (dependent on gui font);.
    // set the characters as a minimum.

    // Without a width hint and with a preferred character count set, the width is the cached
    // character width plus border and a 6-pixel margin on each side; otherwise the Text's width is
    // kept. For example, a 1-pixel border with a text width of 84 gives 84 + 7 * 2 = 98.
    if (wHint == SWT.DEFAULT && _min_chars >= 0) {
      int char_width = getTextWidth();
      p.x = char_width + (_text.getBorderWidth() + 6) * 2;
    }

    return p;
  }

  public void setSize(int width, int height) {
    super.setSize(width, height);
    _text.setSize(width, height);
  }

  public void setSize(Point p) {
    super.setSize(p);
    _text.setSize(p);
  }
  
  public void setSelection(int start, int end) {
    _text.setSelection(start, end);
  }

  // private
  //
  private int getTextWidth() {
    // The pixel width is measured once and cached until setPreferredWidth resets it to -1.
    if (_text_width > -1) {
      return _text_width;
    }
    GC gc = new GC(this);
    FontMetrics m = gc.getFontMetrics();
    // The average character width is padded by 20%. For example, 10 chars at 7 pixels gives
    // (int)(10 * 7 * 1.2) = 84.
    _text_width = (int) (_min_chars * m.getAverageCharWidth() * 1.20);
    // The GC is created just for this measurement and disposed right after.
    gc.dispose();

    return _text_width;
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.widgets.Control#setEnabled(boolean)
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Only the inner Text is enabled or disabled. The composite's own state is left unchanged.
    _text.setEnabled(enabled);
  }
  
  public void setEditable(boolean editable) {
    _text.setEditable(editable);
  }
  
  public void setToolTipText(String title) {
    _text.setToolTipText(title);
  }


  /* (non-Javadoc)
   * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
   */
  public void keyReleased(KeyEvent e) {
    //nothing here.
  }
  /* (non-Javadoc)
   * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
   */
  public void keyPressed(KeyEvent e) {
    if(_key_filter != null) {
      _key_filter.keystroke(e);
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.widgets.Control#forceFocus()
   */
  @Override
  public boolean forceFocus() {
    return _text.forceFocus();
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
   */
  public void focusLost(FocusEvent e) {
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
   */
  public void focusGained(FocusEvent e) {
    _text.selectAll();
  }


  public void selectAll() {
    _text.selectAll();
  }

// members
  //
  private Text _text;
  private int _min_chars = -1;
  private int _text_width = -1;
  private KeyFilter _key_filter = null;
}
