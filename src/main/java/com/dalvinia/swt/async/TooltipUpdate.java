package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolItem;

/**
 * TooltipUpdate is for updating the tooltip for a Control or ToolItem on the
 * UI thread. Set to null or empty string to clear tooltip. If you are updating
 * a <code>Control</code> subclass, pass it into the first constructor,
 * otherwise pass in the <code>ToolItem</code> into the second constructor.
 */
public class TooltipUpdate implements AsyncUpdateTarget {

    public TooltipUpdate(Control control, String text) {
        _control = control;
        _text    = text;
    }
    
    public TooltipUpdate(ToolItem item, String text) {
        _item = item;
        _text = text;
    }
    
    @Override
    public void execute() {
        // The constructor used decides the target. If a null Control is passed, execution falls
        // through to _item, which is then null too. Null or empty text clears the tooltip.
        if (_control != null) {
            if (_control.isDisposed()) return;
            _control.setToolTipText(_text);
        } else {
            if (_item.isDisposed()) return;
            _item.setToolTipText(_text);
        }
    }
    
    private Control  _control;
    private ToolItem _item;
    private String   _text;
}
