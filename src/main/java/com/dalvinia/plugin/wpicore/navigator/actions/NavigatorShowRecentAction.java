/*
 * Supplies a pull-down menu of recently used repositories, and each item opens its repository in
 * the navigator view. init subscribes to the repository manager's observable repository list. Each
 * change notification reinstalls a single menu-shown listener on the UI thread, and that listener
 * clears and rebuilds the items each time the menu appears. getMenu creates or reuses the menu,
 * fills it and installs the listener. Clicking the button itself does nothing.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.RepositoryManager;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.internal.Workbench;

public class NavigatorShowRecentAction implements IWorkbenchWindowPulldownDelegate2, ListObserver
{
    private Menu myMenu;
    private ObservableList list = null;
    /**
     * At most one listener stays attached, because initMenu removes the previous one before adding
     * a new one.
     */
    private MenuAdapter myMenuListener = null;
    
    /**
     * Looks the navigator up on the active page by its view id. It returns null when there is no
     * active window or page, or when the view is not open.
     */
    private IViewPart findNavigatorView()
    {
        IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
        
        if (window != null && window.getActivePage() != null)
            return window.getActivePage().findView("com.dalvinia.plugin.wpicore.navigator.NavigatorView");
        
        return null;
    }
    
    public NavigatorShowRecentAction()
    {
        super();
    }
    
    public void dispose()
    {
        // Remove from broadcaster list
        list.removeObserver(this);
    }

    /**
     * Disposes every item but keeps the menu itself, so the same widget can be refilled.
     */
    private Menu resetMenu(Menu m)
    {
        MenuItem [] item = m.getItems();
        for (int i = 0; i < item.length; i++)
            item[i].dispose();
        
        return m;
    }
    
    private void initMenu()
    {
        // syncExec runs the swap on the display thread, which SWT requires for widget access, and
        // blocks the list notifier until the swap is done.
        Workbench.getInstance().getDisplay().syncExec(new Runnable() {
            public void run() 
            {
                // Before the first getMenu call, or after disposal, there is nothing to attach to;
                // the next getMenu call installs the listener.
                if (myMenu == null || myMenu.isDisposed())
                    return;
                
                if (myMenuListener != null)
                    myMenu.removeMenuListener(myMenuListener);
                
                myMenuListener = new MenuAdapter() {
                    public void menuShown(MenuEvent me) {
                        Menu m = (Menu)me.widget;
                        
                        m = resetMenu(m);
                        createMenu(m);
                    }
                };
                myMenu.addMenuListener(myMenuListener);
            }
        });
    }
    
	public void init(IWorkbenchWindow window)
	{
        // Add to broadcaster list
	    list = RepositoryManager.getInstance().getRepositoryList();
	    list.addObserver(this);
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	    // Do nothing
	}

	public void run(IAction action)
	{
        // Do nothing
	}

	public Menu getMenu(Menu parent)
	{
        // A disposed menu is replaced by a new one under the given parent, and a live one is
        // emptied so no stale items remain before it is refilled.
        if (myMenu != null) 
        {
            if (myMenu.isDisposed())
                myMenu = new Menu(parent);
            else
                myMenu = resetMenu(myMenu);
        }
        if (myMenu == null) 
            myMenu = new Menu(parent);
        
        createMenu(myMenu);
        
        // Setup Menu listener
        initMenu();
        
		return myMenu;
	}

	public Menu getMenu(Control parent)
	{
        if (myMenu != null) 
        {
            if (myMenu.isDisposed())
                myMenu = new Menu(parent);
            else
                myMenu = resetMenu(myMenu);
        }
        if (myMenu == null) 
            myMenu = new Menu(parent);
		    
	    createMenu(myMenu);
	    
        // Setup Menu listener
	    initMenu();
		
		return myMenu;
	}
    
    private Menu createMenu(Menu menu)
    {
        NavigatorView nv;
        
        // Without an open navigator view the menu stays as reset, so it shows no items.
        if ((nv = NavigatorManager.getInstance().findOpenNavigatorView()) == null)
            return myMenu;
        
        MenuItem item;
        Menu old = null;
 
        // Rebuild the Navigator's recently used list, then copy its items
        
        nv.resetAndBuildRecentlyUsed();
        
        old = nv.getRecentlyUsed();
        
        if (old == null)
            return myMenu;
        
        // Only each source item's text and data are copied, not its listeners, so a new selection
        // listener is attached to every copy.
        for (int i = 0; i < old.getItemCount(); i++)
        {
            MenuItem temp  = old.getItem(i);
            String text = temp.getText();
            Object data = temp.getData();
            
            item = new MenuItem(myMenu, SWT.NONE);
            
            item.setText(text);
            item.addSelectionListener(new SelectionListener() {
        
                public void widgetSelected(SelectionEvent e)
                {
                    // The data is read at click time, so setting it after the listener is added is
                    // enough; it is cast to String and used as the repository's full path.
                    String repoFullPath = (String)((MenuItem)e.getSource()).getData();
                    
                    // Handle open by passing the full path repo name.
                    
                    NavigatorView nv;
                    
                    if ((nv = (NavigatorView)findNavigatorView()) != null)
                    	nv.openRepo(repoFullPath);
                }
            
                public void widgetDefaultSelected(SelectionEvent e)
                {
                    // Do nothing
                }
            
            });
            
            item.setEnabled(true);
            item.setData(data);
        }
        
        return myMenu;
    }

    /**
     * Every change notification, whatever its kind, only reinstalls the menu listener; the items
     * themselves are rebuilt the next time the menu is shown.
     */
    public void elementsAdded(List list, int sz, int cnt)
    {
        initMenu();
    }

    public void elementRemoved(List list, Object obj, int sz)
    {
        initMenu();
    }

    public void elementsRemoved(List list)
    {
        initMenu();
    }

    public void elementsRemoved(List list, Collection c)
    {
        initMenu();
    }
    
    public void elementsRetained(List list, Collection c)
    {
        initMenu();
    }
    
    public void elementReplaced(List list, int sz)
    {
        initMenu();
    }
    
    public void error(List list, String err_msg, int error_code)
    {
    }
}
