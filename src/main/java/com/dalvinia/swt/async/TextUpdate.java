/*
 * Sets or appends a string on a Text, Button or StyledText when execute() runs, with each
 * constructor filling exactly one widget field. execute() tests the fields in the order Text,
 * Button, StyledText and acts only on the first non-null one, returning early if that widget is
 * disposed.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * TextUpdate handles the mundane job of updating text based controls. Currently only Text, StyledText and Button are supported.
 */
public class TextUpdate implements AsyncUpdateTarget {
    
    /**
     * Replaces the control's whole text, the same as the three-argument form with append false.
     */
    public TextUpdate(Text textControl, String text) {
        _text_control = textControl;
        _text         = text;
    }
    
    public TextUpdate(Button button, String text) {
        _button = button;
        _text   = text;
    }
    
    /**
     * With append true the string is added after the existing contents instead of replacing them;
     * the other constructors leave append false.
     */
    public TextUpdate(Text textControl, String text, boolean append) {
        _text_control = textControl;
        _text         = text;
        _append       = append;
    }
    
    /**
     * StyledText is always replaced, since execute() consults the append flag only for a plain
     * Text.
     */
    public TextUpdate(StyledText styledText, String text) {
        _styled_text_control = styledText;
        _text                = text;
    }
    
    @Override
    public void execute() {
        if (_text_control != null) {
            if (_text_control.isDisposed()) return;
            if (_append) _text_control.append(_text);
            else _text_control.setText(_text);
            if (_debug_updater) Debug.log.out("TextUpdate.execute() - Updated text with: " + _text );
        } else if (_button != null) {
            if (_button.isDisposed()) return;
            _button.setText(_text);
            if (_debug_updater) Debug.log.out("TextUpdate.execute() - Updated button text with: " + _text);
        } else if (_styled_text_control != null) {
            if (_styled_text_control.isDisposed()) return;
            _styled_text_control.setText(_text);
            if (_debug_updater) Debug.log.out("TextUpdate.execute() - Updated text with: " + _text);
        }
    }
    
    private Text _text_control;
    private Button _button;
    private StyledText _styled_text_control;
    private String _text;
    private boolean _append = false;
    
    //Debugging
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
