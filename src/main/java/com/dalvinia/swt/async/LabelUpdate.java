package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

/**
 * LabelUpdate is useful for situations were you have a Label that needs infrequently
 * updated status messages (image and text are generally related in meaning in this widget). 
 * Text, tooltip, image and foreground color are supported. Pass in each update when creating
 * the object; whatever was not passed in is left unchanged.
 */
public class LabelUpdate implements AsyncUpdateTarget {

    public LabelUpdate(Label label, CharSequence text) {
        _label = label;
        _text  = text;
    }
    
    public LabelUpdate(Label label, CharSequence text, String tooltip) {
        _label   = label;
        _text    = text;
        _tooltip = tooltip;
    }
    
    public LabelUpdate(Label label, Image image) {
        _label = label;
        _image = image;
    }
    
    public LabelUpdate(Label label, Color color) {
        _label = label;
        _color = color;
    }
    
    @Override
    public void execute() {
        // A null or disposed label turns the whole update into a no-op.
        if (_label != null && !_label.isDisposed()) {
            // Each attribute is applied only when non-null, so no constructor can clear text,
            // image, color or tooltip; a null argument leaves it as it was.
            if (_text != null) {
                // toString() runs at execute time, so a mutable CharSequence such as a
                // StringBuilder shows its contents when the update runs, not when it was created.
                _label.setText(_text.toString());
                if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated label text: " + _text );
            }
            if (_color != null) {
                _label.setForeground(_color);
                if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated label color");
            }
            if (_image != null) {
                _label.setImage(_image);
                if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated label image");
            }
            if (_tooltip != null) {
                _label.setToolTipText(_tooltip);
                if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated label tooltip: " + _tooltip);
            }
        }
    }
    
    private Label                  _label       ;
    private CharSequence           _text        ;
    private Image                  _image       ;
    private Color                  _color       ;
    private String                 _tooltip     ;
    
    //Debugging
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
