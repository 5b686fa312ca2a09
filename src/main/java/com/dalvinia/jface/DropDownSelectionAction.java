/*
 * When the action runs with an SWT event, this opens the cached menu from BaseMenuCreator, using
 * the widget that raised the event as the menu's parent. Plain run calls do nothing; subclasses
 * only supply the menu items.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;

public abstract class DropDownSelectionAction extends BaseMenuCreator
    implements IWorkbenchWindowPulldownDelegate, IActionDelegate2
{

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action)
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
     */
    public void runWithEvent(IAction action, Event event)
    {
        if (event == null)
        {
            return;
        }
        Widget w = event.widget;
        if (w instanceof ToolItem)
        {
            // A tool item is not a Control, so its owning tool bar becomes the menu's parent.
            w = ((ToolItem) w).getParent();  
        }

        Menu menu;
        if (w instanceof Menu)
        {
            menu = getMenu((Menu) w);
        }
        else if (w instanceof Control)
        {
            menu = getMenu((Control) w);
        }
        else
        {
            // Any other widget, such as a MenuItem, gets no menu.
            return;
        }
        menu.setVisible(true);
    }
}
