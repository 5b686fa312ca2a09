/*
 * Builds SWT menus on demand and caches one menu per parent widget, so repeated requests for the
 * same control, menu or menu item return the same instance. Subclasses supply the items through
 * populateMenu, which runs once when a menu is first created. Two shared dispose listeners keep
 * the cache in step with the widget tree. Disposing a parent disposes and forgets its menu, while
 * disposing a menu on its own only forgets it. dispose() detaches those listeners and disposes
 * every cached menu.
 */
package com.dalvinia.jface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

public abstract class BaseMenuCreator implements IMenuCreator
{
    public void dispose()
    {
        disposeMenuContents();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control)
     */
    public Menu getMenu(Control parent)
    {
        // A cache hit returns the menu already filled, without calling populateMenu again.
        Menu menu = _menus.get(parent);
        if (menu == null)
        {
            menu = new Menu(parent);
            registerMenu(parent, menu);
        }
        return menu;
    }

    public Menu createMenu(MenuItem parent)
    {
        Menu menu = _menus.get(parent);
        if (menu == null)
        {
            menu = new Menu(parent);
            registerMenu(parent, menu);
            // Only this variant attaches the new menu to its item as the item's cascade menu; the
            // other two leave showing the menu to the caller.
            parent.setMenu(menu);
        }
        return menu;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu)
     */
    public Menu getMenu(Menu parent)
    {
        Menu menu = _menus.get(parent);
        if (menu == null)
        {
            menu = new Menu(parent);
            registerMenu(parent, menu);
        }
        return menu;
    }

    private void registerMenu(Widget parent, Menu menu)
    {
        // Items are added before the menu is cached or watched, so populateMenu sees an empty,
        // unregistered menu.
        populateMenu(menu);
        
        _menus.put(parent, menu);
        parent.addDisposeListener(_parent_disposal_listener);
        menu.addDisposeListener(_child_disposal_listener);
    }
    
    protected abstract void populateMenu(Menu menu);

    protected void disposeMenuContents()
    {
        for (Map.Entry<Widget, Menu> entry : _menus.entrySet())
        {
            // All listeners come off before any menu is disposed, so no listener can remove entries
            // from the map while it is being iterated.
            entry.getKey().removeDisposeListener(_parent_disposal_listener);
            Menu m = entry.getValue();
            m.removeDisposeListener(_child_disposal_listener);
        }
        for (Menu m : _menus.values())
        {
            m.dispose();
        }
        _menus.clear();
    }

    final Map<Widget, Menu> _menus = new HashMap<Widget, Menu>(5);
    final DisposeListener _parent_disposal_listener = new DisposeListener()
    {
        public void widgetDisposed(DisposeEvent e)
        {
            Menu m = _menus.remove(e.widget);
            if (m != null)
            {
                // The child listener comes off first, so disposing the menu does not rescan the
                // map for an entry that is already removed.
                m.removeDisposeListener(_child_disposal_listener);
                m.dispose();
            }
        }
    };
    final DisposeListener _child_disposal_listener = new DisposeListener()
    {
        public void widgetDisposed(DisposeEvent e)
        {
            for (Iterator<Map.Entry<Widget, Menu>> iter = _menus.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry<Widget, Menu> entry = iter.next();
                if (entry.getValue() == e.widget)
                {
                    // The parent listener is detached as well, so the parent no longer calls back
                    // into this creator for a menu it no longer holds.
                    entry.getKey().removeDisposeListener(_parent_disposal_listener);
                    iter.remove();
                    // Each registered menu is a fresh instance, so at most one entry can match and
                    // the scan stops there.
                    break;
                }
            }
        }
    };
}
