package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolItem;

/**
 * EnabledStateUpdate is used to update enabled state of both toolitems and arbitrary controls. In the interest of keeping this 
 * reasonably sized but still having a type safe interface, there are two constructors - if you're working with controls pass in
 * the <code>Control</code> implementation, if not then pass in a <code>ToolItem</code>.
 */
public class EnabledStateUpdate implements AsyncUpdateTarget {

    public EnabledStateUpdate(Control control, boolean enabled) {
        _control = control;
        _enabled = enabled;
    }
    
    public EnabledStateUpdate(ToolItem item, boolean enabled) {
        _toolitem = item;
        _enabled  = enabled;
    }
    
    @Override
    public void execute() {
        // Each constructor sets only one of _control and _toolitem, so only one branch runs. A
        // disposed target drops the update.
        if (_control != null) {
            if (_control.isDisposed()) return;
            // setEnabled is called only when the state differs, so repeating the same update
            // leaves the widget untouched.
            if (_control.getEnabled() != _enabled) _control.setEnabled(_enabled);
        }
        if (_toolitem != null) {
            if (_toolitem.isDisposed()) return;
            if (_toolitem.getEnabled() != _enabled) _toolitem.setEnabled(_enabled);
        }
    }
    
    private Control  _control;
    private ToolItem _toolitem;
    private boolean  _enabled;
}
