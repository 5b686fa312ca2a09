/*
 * Adapts a workbench action delegate into a JFace Action: running the action calls the delegate
 * with this wrapper as its action. Delegates that also implement IActionDelegate2 are initialized
 * once at construction and receive event runs directly.
 */
package com.dalvinia.jface;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;

public class ActionDelegateWrapper extends Action
{
    public ActionDelegateWrapper(IActionDelegate target)
    {
        Assert.isNotNull(target);
        _target = target;
        
        if (target instanceof IActionDelegate2)
        {
            IActionDelegate2 t = (IActionDelegate2) target;
            t.init(this);
        }
    }
    
    public void run()
    {
        _target.run(this);
    }
    
    public void runWithEvent(Event event)
    {
        if (_target instanceof IActionDelegate2)
        {
            IActionDelegate2 t = (IActionDelegate2) _target;
            t.runWithEvent(this, event);
        }
        else
        {
            // Action's own runWithEvent ends in run(), so a plain delegate still receives
            // run(this).
            super.runWithEvent(event);
        }
    }
    
    private final IActionDelegate _target;
}
