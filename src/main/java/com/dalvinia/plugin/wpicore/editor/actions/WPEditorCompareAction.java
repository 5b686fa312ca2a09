/*
 * Drop-down toolbar action whose menu lists testcases to compare against in the active WPEditor.
 * One Menu object is kept in myMenu and reused: each getMenu call either recreates it when it is
 * disposed or strips its items, then has the lazily created WPEditorCompareActionDelegate populate
 * it. initMenu hooks a menu-shown listener once per menu instance, so the items are rebuilt every
 * time the menu opens. setActiveEditor rebuilds them when the editor changes.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.internal.Workbench;

public class WPEditorCompareAction extends WPEditorAction implements  
		IWorkbenchWindowPulldownDelegate2,
		IAction,
		IEditorActionDelegate
{

	/**
	 * Created by getMenuCreator with the editor and menu current at that first call, and reused
	 * afterwards.
	 */
	private WPEditorCompareActionDelegate delegate;

	// return id
	private static String ID = "com.dalvinia.plugin.wpicore.editor.actions.WPEditorCompareAction";
	public String getId() {
		return ID;
	}

	/**
	 * construct
	 */
	public WPEditorCompareAction() {
		super();
	}
	
	public Menu myMenu;
	/**
	 * The menu that already carries the show listener, so initMenu never attaches a second
	 * listener to the same instance.
	 */
	private Menu listenedMenu;
	/**
	 * The Menu-parent variant is populated through createMenu, whereas the Control-parent variant
	 * below uses fillMenu.
	 */
	public Menu getMenu(Menu parent) 
	{
		if (myMenu != null)
		{
			if (myMenu.isDisposed())
			{
				myMenu = new Menu(parent);
			}
			else
			{
				Menu  m = myMenu;
				myMenu = resetMenu(m);
			}
		}
		
		// Here myMenu is either an emptied live menu or null; a new one is created under parent
		// only when none survives.
		if (null == myMenu )
			myMenu = new Menu(parent);
		
		
		((WPEditorCompareActionDelegate)this.getMenuCreator()).createMenu(myMenu);
		initMenu();
		return myMenu;
	}
	
	public Menu getMenu(Control parent) 
	{
		if (myMenu != null)
		{
			if (myMenu.isDisposed())
			{
				myMenu = new Menu(parent);
			}
			else
			{
				myMenu = resetMenu(myMenu);
			}
		}
		if (null == myMenu )
			myMenu = new Menu(parent);
		
	((WPEditorCompareActionDelegate)this.getMenuCreator()).fillMenu(myMenu);
		initMenu();
		return myMenu;
	}

	private void initMenu()
	{
		// syncExec waits until the display thread has attached the listener, so the menu is wired
		// when getMenu returns it.
		Workbench.getInstance().getDisplay().syncExec( new Runnable() 
		{
			public void run() 
			{
				if (myMenu == null || myMenu.isDisposed() || myMenu == listenedMenu)
				{
					return;
				}
				listenedMenu = myMenu;

				myMenu.addMenuListener( new MenuAdapter() 
				{
					public void menuShown( final MenuEvent event ) 
					{
						// Each time the menu opens, its items are disposed and refilled, so the
						// list reflects the editor's state at that moment.
						final Menu m = (Menu)event.widget;
						
						// clear old items
						for (MenuItem next : m.getItems() )
							next.dispose();
						
						// add new items
						((WPEditorCompareActionDelegate)WPEditorCompareAction.this.getMenuCreator()).fillMenu(m);
						
					}
				} );
			}
		} );
	}
	
	/**
	 * Disposes every item but keeps the Menu itself, returning the same instance for reuse.
	 */
	private Menu resetMenu(Menu m)
	{
		for (MenuItem next : m.getItems() )
			next.dispose();
		
		return m;
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#getStyle()
	 */
	public int getStyle() {
		
		return IAction.AS_DROP_DOWN_MENU;
		
	}


	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		// nothing 
	}

	/**
	 * @see org.eclipse.jface.action.IAction#getText()
	 */
	public String getText() {
		
		return TextFactory.getText("Compare_to...");
	
		
	}

	/**
	 * @see org.eclipse.jface.action.IAction#getToolTipText()
	 */
	public String getToolTipText() {
		return TextFactory.getText("WPEditorCompare.tip");
		
	}

	/**
	 * @see org.eclipse.jface.action.IAction#getDisabledImageDescriptor()
	 */
	public ImageDescriptor getDisabledImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("case_compare-disabled.gif");
	}

	/**
	 * @see org.eclipse.jface.action.IAction#getHoverImageDescriptor()
	 */
	public ImageDescriptor getHoverImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("case_compare.gif");
	}

	/**
	 * @see org.eclipse.jface.action.IAction#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("case_compare.gif");
	}

	/**
	 * @see org.eclipse.jface.action.IAction#isHandled()
	 */
	public boolean isHandled() {
		// Reports not handled, unlike the base class.
		return false;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#getMenuCreator()
	 */
	public IMenuCreator getMenuCreator() 
	{
		// The delegate is built on first request and then kept, even when setActiveEditor later
		// changes _editor.
		if (delegate == null)
			delegate = new WPEditorCompareActionDelegate((WPEditor)_editor, myMenu);
		return delegate;
	}

	public void setActiveEditor( IAction a, IEditorPart editor) 
	{
		_editor = editor;
		// Only a live menu is rebuilt here; a null or disposed one is recreated on the next
		// getMenu call.
		if (myMenu != null && !myMenu.isDisposed())
		{
			resetMenu(myMenu);
			((WPEditorCompareActionDelegate)this.getMenuCreator()).createMenu(myMenu);
		}
	}

	
	public void selectionChanged(IAction action, ISelection selection) {
		WPEditorAction.setEnabled(action, selection, false);
	}

}
