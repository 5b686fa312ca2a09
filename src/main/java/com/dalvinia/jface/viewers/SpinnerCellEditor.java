/*
 * Wraps an SWT Spinner as a JFace cell editor. createControl builds the spinner with the editor's
 * style and forwards key releases to the base class's key handling. The value methods convert
 * between Number values and the spinner's integer selection.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * {@link CellEditor} that edits integer values with a {@link Spinner}.
 */
public class SpinnerCellEditor extends CellEditor {
    private Spinner _spinner;

    public SpinnerCellEditor(Composite parent) {
        super(parent);
    }

    protected Control createControl(Composite parent) {
        _spinner = new Spinner(parent, getStyle());
        _spinner.addKeyListener(new KeyAdapter() {                            
            public void keyReleased(KeyEvent e) {
                keyReleaseOccured(e);
            }
        });
        
        return _spinner;
    }
    
    /**
     * The selection is returned as a boxed Integer; before the control exists the value is null.
     */
    protected Object doGetValue() {
        if (_spinner != null) {
            return _spinner.getSelection();
        }
        
        return null;
    }
    
    protected void doSetFocus() {
        if (_spinner != null) {
            _spinner.setFocus();
        }
    }
    
    protected void doSetValue(Object value) {
        // Values that are not Numbers leave the selection unchanged; a Double such as 3.7 is
        // truncated to 3 by intValue.
        if ((_spinner != null) && (value instanceof Number)) {
            _spinner.setSelection(((Number)value).intValue());
        }
    }

}
