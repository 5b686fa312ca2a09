/*
 * Changes one property of a tool item, its text, image or enabled state, when execute() runs, and
 * does nothing if the item is disposed. Each constructor sets one field and execute() applies
 * every non-null field, so properties not passed in keep their current values.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;

public class ToolItemUpdate implements AsyncUpdateTarget {

    public ToolItemUpdate(ToolItem item, String text) {
        _item = item;
        _text = text;
    }
    
    public ToolItemUpdate(ToolItem item, Image image) {
        _item  = item;
        _image = image;
    }
    
    public ToolItemUpdate(ToolItem item, boolean enabled) {
        _item = item;
        _enabled = enabled;
    }
    
    @Override
    public void execute() {
        if (_item.isDisposed()) return;
        if (_text != null) {
            _item.setText(_text);
            if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem with: " + _text );
        } 
        if (_image != null) {
            _item.setImage(_image);
            if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem with new image.");
        }
        if (_enabled != null) {
            _item.setEnabled(_enabled);
            if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem state.");
        }
    }
    
    private String         _text    = null;
    private Image          _image   = null;
    /**
     * A Boolean rather than a boolean so that null can mean "leave the state alone"; the boolean
     * constructor autoboxes the value and execute() unboxes it for setEnabled.
     */
    private Boolean        _enabled;
    private ToolItem       _item;
    
    //Debugging
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");

}
