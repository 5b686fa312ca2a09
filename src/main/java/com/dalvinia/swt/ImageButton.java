/*
 * Wraps one Label in a FillLayout so an image behaves like a button: a mouse-up on the label
 * becomes a SelectionEvent whose source is this composite, and it goes to the dispatcher-backed
 * listener that addSelectionListener registers targets with. updateImage picks the disabled or
 * normal image and runs on setEnabled, setImages and mouse exit. The hover image shows only after
 * enableHover has registered the mouse-track callbacks.
 */
package com.dalvinia.swt;

import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/*
 * Simple button class to display an image in a panel and have an interface just like for a regular button.
 * A separate image can be shown whenever the button is disabled. Calling enableHover()
 * turns on mouse-over events, which then show a third hover image.
 */

public class ImageButton extends Composite implements MouseListener, MouseTrackListener {

	public ImageButton (Composite aComp, Image image) {
		// The missing disabled and hover images are passed as null, which updateImage and
		// mouseEnter treat as absent.
		this (aComp, image, null);
	}

	public ImageButton (Composite aComp, Image onImage, Image offImage) {
		this (aComp, onImage, offImage, null);
	}

	public ImageButton (Composite aComp, Image onImage, Image offImage, Image hoverImage) {
		
		super (aComp, SWT.NONE);

		_image =  onImage;
		_disabled_image = offImage;
		_hover_image = hoverImage;

		// Set layout based on size of single button
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 0;
		fillLayout.marginHeight = 0;
		setLayout(fillLayout);

		// The label fills the whole composite and receives all mouse input, so the mouse listener
		// is attached to it and not to the composite.
		_label = new Label(this, SWT.CENTER);
		_label.setImage(_image);
		_label.setCursor(aComp.getDisplay().getSystemCursor(
				SWT.CURSOR_HAND));
		_label.addMouseListener(this);
	}

	public void enableHover() {
		// Until this is called, mouseEnter and mouseExit never run, so the hover image is never
		// shown.
		_label.addMouseTrackListener (this);
	}

	@Override
	public void setToolTipText (String text) {
		_label.setToolTipText(text);
	}

	public void setImages(Image onImage, Image offImage, Image hoverImage) {
		_image =  onImage;
		_disabled_image = offImage;
		_hover_image = hoverImage;
		updateImage();
	}

    /********************* MouseListener Implementation Methods */
    public void mouseDoubleClick(MouseEvent e) {
    }
    
    public void mouseDown(MouseEvent e) {
    }
    
    /**
     * Any mouse button's release on the label fires a selection; the event's widget is set to this
     * composite so listeners see the button, not the inner label.
     */
    public void mouseUp(MouseEvent e) {
    	
    	Event ev = new Event();
    	ev.widget = this;
    	buttonPushed(ev);
    }
    
    protected void buttonPushed(Event e) {
     	_listener.widgetSelected(new SelectionEvent(e));
    }

    /********************* MouseTrackListener Implementation Methods */
    private void updateImage()
    {
        // The disabled image is used only when the button is disabled and one was supplied;
        // otherwise the normal image stays.
        if (!isEnabled() && (_disabled_image != null))
            _label.setImage(_disabled_image);
        else
            _label.setImage(_image);
    }
    
	public void mouseEnter(MouseEvent e) {
		// A null hover image leaves the current image in place.
		if (_hover_image != null)
			_label.setImage (_hover_image);
    }

	public void mouseExit(MouseEvent e) {
		updateImage();
    }
	
	public void mouseHover(MouseEvent e) {
    }
	
	/*********************** Override setEnabled() Method **********************/
    @Override
    public void setEnabled(boolean val)
    {
        // super.setEnabled runs first so that isEnabled inside updateImage already reports the new
        // state.
        super.setEnabled(val);
        updateImage();
    }

	/********************* Interface Listener Methods *********************/
    public void addSelectionListener(SelectionListener listener) {
    		_listener_manger.addTarget(listener);
    }
    
    public void removeSelectionListener(SelectionListener listener) {
    		_listener_manger.removeTarget(listener);
    }

    /**
     * Field initializers run in textual order, so the dispatcher exists before _listener is
     * derived from it on the next line.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(SelectionListener.class);
    protected SelectionListener _listener  = (SelectionListener) MethodDispatcher.getImplementation(_listener_manger);

	private Image			_image = null;
	private Image			_disabled_image = null;
	private Image			_hover_image = null;
	private Label			_label;
}
