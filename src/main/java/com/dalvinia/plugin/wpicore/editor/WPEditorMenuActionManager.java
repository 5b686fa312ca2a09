/*
 * Builds and runs the testcase editor's two menus: a right-click context menu on the editor's tree
 * viewer and a drop-down menu shown when a separate button is pressed. The constructor first
 * creates the JFace actions and registers them in _modifiableActions, then builds the button menu.
 * createContextMenu builds the viewer menu once. Each time that menu is shown, menuShown calls
 * updateMenuItems, which enables or disables items from the editor's state and the current
 * selection. Most items route through widgetSelected, which mostly defers the work to the display
 * thread with asyncExec. When the testcase cannot be modified, a final pass disables every item
 * and action registered in _modifiableMenuItems and _modifiableActions.
 */
package com.dalvinia.plugin.wpicore.editor;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareAction;
import com.dalvinia.plugin.wpicore.dialogs.MassDeleteDialog;
import com.dalvinia.plugin.wpicore.dialogs.MassEditSSLDialog;
import com.dalvinia.plugin.wpicore.dialogs.RegexMassDeleteDialog;
import com.dalvinia.plugin.wpicore.editor.actions.EditorCopyAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorCopyUrlAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorCutAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorEditAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorExportAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorImportAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorPasteAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorRedoAction;
import com.dalvinia.plugin.wpicore.editor.actions.EditorUndoAction;
import com.dalvinia.plugin.wpicore.editor.actions.TestcaseAction;
import com.dalvinia.plugin.wpicore.editor.configuration.TestcaseEditorPropertiesDialog;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.OpenTestcaseReportAction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class WPEditorMenuActionManager implements SelectionListener, MenuListener
{
	/**
	 * Context-menu items. They stay null until createContextMenu runs, and widgetSelected matches
	 * them by identity against the event source.
	 */
	private MenuItem _show_headers;

	private MenuItem _show_fields;

	private MenuItem _show_content;

	private MenuItem _undo;

	private MenuItem _redo;

	private MenuItem _cut;

	private MenuItem _copy;

	private MenuItem _copy_url;

	private MenuItem _paste;

	private MenuItem _pasteAsNew;

	private MenuItem _properties;

	private MenuItem _importNew;

	private MenuItem _importInto;

	private MenuItem _exportReq;

	private MenuItem _exportResp;

	// The testcase editor with which this menu is associated
	private final WPEditor _editor;

	// The context menu when right/ctrl click on table viewer - right now it is CCP menu only
	private Menu _ccp_menu;
	
	// The Actions that our Menus & Toolbar use
	private Action _undoAction;
	/**
	 * Actions share the editor with their menu items. Undo, redo, cut, paste, edit, import and
	 * export also get command ids, so key bindings can reach them.
	 */
	private Action _redoAction;
	private Action _cutAction;
	private Action _copyAction;
	private Action _copyUrlAction;
	private Action _pasteAction;
	private Action _pasteAsNewAction;
	private Action _editAction;
	private Action _importAction;
	private Action _exportAction;
	/**
	 * Created lazily by createTransactionCompareOption. dispose releases it and then nulls it.
	 */
	private TransactionCompareAction _txnCompareAction;
	
	
	// menu button menu
	private Menu _menu;

	/**
	 * Rebuilt on every setupMenu pass after the first. The previous submenu is disposed, and its
	 * revert and percent items go with it.
	 */
	private Menu _compare_submenu;

	/**
	 * Starts true, and resetMenu sets it again, so the next getMenu call runs setupMenu.
	 */
	private boolean _menu_dirty = true;

	/**
	 * Button-menu items. setupMenu creates each one once, guarded by a null check; only the
	 * compare submenu's children are recreated.
	 */
	private MenuItem _compare_menuitem;

	private MenuItem _revert_menuitem;

	private MenuItem _percent_menuitem;

	private MenuItem _report_item;

	private MenuItem _authentication;

	private MenuItem _asm;

	private MenuItem _validator;

	private MenuItem _config;

	private MenuItem _props;

	private MenuItem _massedit_hostname;

	private MenuItem _massedit_path_segment;

	private MenuItem _massedit_proxy;

	private MenuItem _massedit_ssl;

	private MenuItem _massdelete;

	private MenuItem _regexmassdelete;

	/**
	 * Button widget this is the menu for
	 */
	private Button _menu_button;

	// Shared image cache
	static final WPImageCache _cache = WPImageCache.getInstance();

	/**
	 * Store the menu items whose enable state needs to be managed if the testcase 
	 * is read-only. Also the image to use when we switch to disabled mode
	 */
	private ArrayList<MenuItemDetails> _modifiableMenuItems;
	
	/**
	 * Store the Actions whose enable state needs to be managed if the testcase 
	 * is read-only. Also the image to use when we switch to disabled mode
	 */
	private ArrayList<ActionDetails> _modifiableActions;

	/**
	 * Constructor
	 * 
	 * @param editor
	 *            The WPEditor for which this is a menu manager
	 */
	public WPEditorMenuActionManager(WPEditor editor)
	{
		// The two lists must exist before createActions, which adds every action to
		// _modifiableActions.
		_editor = editor;
		
		_modifiableMenuItems = new ArrayList<>();
		_modifiableActions = new ArrayList<>();
		
		// Actions are created before the menus, because later code refers to them from menu
		// handlers and from getAction.
		createActions();
		
		// Builds the button menu now if the editor already has a testcase. Otherwise setupMenu
		// returns early and nothing is built.
		getMenu();
	}// WPEditorMenuActionManager

	public void setMenuButton(Button button)
	{
		// The button reports its clicks to widgetSelected, which pops up getMenu().
		_menu_button = button;
		_menu_button.addSelectionListener(this);
	}// setMenuButton

	/**
	 * Returns the button menu and rebuilds it first when it is dirty or not yet built. The result
	 * is still null if setupMenu found no testcase.
	 */
	private Menu getMenu()
	{
		if (_menu_dirty || _menu == null || _compare_submenu == null) setupMenu();

		return _menu;
	}// getMenu

	public void resetMenu()
	{
		// Marks the menu only. The rebuild happens lazily on the next getMenu, for example the
		// next button click.
		_menu_dirty = true;
	}

	public void dispose()
	{
		// Removes the copy action from the site's key binding service before the widgets go.
		_editor.getSite().getKeyBindingService().unregisterAction(_copyAction);

		if (_menu != null) _menu.dispose();
		if (_compare_submenu != null) _compare_submenu.dispose();
		if (_compare_menuitem != null) _compare_menuitem.dispose();
		if (_report_item != null) _report_item.dispose();
		// The button is checked for isDisposed because it may already have been disposed along
		// with its parent.
		if (_menu_button != null && !_menu_button.isDisposed()) _menu_button.dispose();
		if (_percent_menuitem != null) _percent_menuitem.dispose();
		if (_revert_menuitem != null) _revert_menuitem.dispose();
		if (_authentication != null) _authentication.dispose();
		if (_asm != null) _asm.dispose();
		if (_config != null) _config.dispose();
		// The compare action is disposed and cleared, so a later createTransactionCompareOption
		// would build a fresh one.
		if (_txnCompareAction != null)
		{
			_txnCompareAction.dispose();
			_txnCompareAction = null;
		}
	}// dispose

	/**
	 * Create the context menu for table viewer. In this case it is Cut/Copy/Paste case & testcase properties
	 */
	public void createContextMenu()
	{
		// Builds the context menu only on the first call. Every call re-registers it with the site
		// and re-attaches it to the viewer control.
		TreeViewer viewer = _editor.getViewer();

		// Create the text
		MenuManager menuManager = new MenuManager(TextFactory.getText("Edit_Menu"));

		// create the menu items if need be
		if (_ccp_menu == null)
		{
			// Create out menu
			_ccp_menu = new Menu(viewer.getControl());

			// For view menu items below
			MenuItem view_menuitem = createMenuItem(_ccp_menu, SWT.CASCADE, "Edit_/_View_In", null);
			// Cascade item. Its submenu is parented on the context menu, so it is disposed with
			// it.
			view_menuitem.setMenu(new Menu(_ccp_menu));

			// The three view items open workbench views by id from widgetSelected.
			_show_fields = createMenuItem(view_menuitem.getMenu(), SWT.NONE, "Fields_View", "FieldsView.png");
			_show_headers = createMenuItem(view_menuitem.getMenu(), SWT.NONE, "Headers_View", "HeadersView.png");
			_show_content = createMenuItem(view_menuitem.getMenu(), SWT.NONE, "Content_View", "ContentView.gif");

			new MenuItem(_ccp_menu, SWT.SEPARATOR);

			_undo = createMenuItem(_ccp_menu, SWT.NONE, "Undo+hotkey", "undo.gif");
			_redo = createMenuItem(_ccp_menu, SWT.NONE, "Redo+hotkey", "redo.gif");

			new MenuItem(_ccp_menu, SWT.SEPARATOR);

			_cut = createMenuItem(_ccp_menu, SWT.NONE, "Cut+hotkey", "cut.gif");
			_copy = createMenuItem(_ccp_menu, SWT.NONE, "Copy+hotkey", "copy.gif");
			// Copy URL has no icon, so the image argument is null and createMenuItem skips
			// setImage.
			_copy_url = createMenuItem(_ccp_menu, SWT.NONE, "Copy_URL", null);
			_paste = createMenuItem(_ccp_menu, SWT.NONE, "Paste+hotkey", "paste.gif");
			_pasteAsNew = createMenuItem(_ccp_menu, SWT.NONE, "Paste_As_New_Page", "paste.gif");

			// Register any menu items that we want to disable when testcase is read-only
			_modifiableMenuItems.add(new MenuItemDetails(_redo, "redo_disabled.gif"));
			_modifiableMenuItems.add(new MenuItemDetails(_undo, "undo_disabled.gif"));
			_modifiableMenuItems.add(new MenuItemDetails(_cut, "cut-disabled.gif"));
			_modifiableMenuItems.add(new MenuItemDetails(_paste, "paste-disabled.gif"));
			_modifiableMenuItems.add(new MenuItemDetails(_pasteAsNew, "paste-disabled.gif"));

			new MenuItem(_ccp_menu, SWT.SEPARATOR);

			// For Import items
			MenuItem import_menuitem = createMenuItem(_ccp_menu, SWT.CASCADE, "Import", "import.gif");
			import_menuitem.setMenu(new Menu(_ccp_menu));
			// Three-argument overload: text only, no image, and enabled by default.
			_importInto = createMenuItem(import_menuitem.getMenu(), SWT.NONE, "Into_Existing_Web_Page...");
			_importNew = createMenuItem(import_menuitem.getMenu(), SWT.NONE, "As_New_Web_Page...");

			// For Export items
			MenuItem export_menuitem = createMenuItem(_ccp_menu, SWT.CASCADE, "Export", "export.gif");
			export_menuitem.setMenu(new Menu(_ccp_menu));
			_exportReq = createMenuItem(export_menuitem.getMenu(), SWT.NONE, "Request...", "export-request.gif");
			_exportResp = createMenuItem(export_menuitem.getMenu(), SWT.NONE, "Response...", "export-response.gif");

			new MenuItem(_ccp_menu, SWT.SEPARATOR);
			
			// Adds the Compare To cascade, whose submenu and enablement are driven by the
			// transaction compare action.
			createTransactionCompareOption(_ccp_menu);

			_properties = createMenuItem(_ccp_menu, SWT.NONE, "Properties...", "case_props.gif");
			_modifiableMenuItems.add(new MenuItemDetails(_properties, "case_props-disabled.gif"));

			// register things that can be disabled when case is read-only (other than cut/paste/undo etc)
			_modifiableMenuItems.add(new MenuItemDetails(_importInto, null));
			_modifiableMenuItems.add(new MenuItemDetails(_importNew, null));
		}

		_editor.getSite().registerContextMenu(menuManager, viewer);
		viewer.getControl().setMenu(_ccp_menu);

		// Each time the menu opens, menuShown recomputes item states for the current selection.
		_ccp_menu.addMenuListener(this);
	}// createContextMenu

	/**
	 * Create a "Compare To" transaction option
	 * @param parentMenu
	 * @return
	 */
	private MenuItem createTransactionCompareOption(Menu parentMenu)
	{
        // Creates the compare action once per manager and reuses it afterwards. The item's text
        // comes from the action, and the action fills the cascade's submenu via createMenu.
        MenuItem item;
        if (this._txnCompareAction == null)
        {
            this._txnCompareAction = TransactionCompareAction.createActionForPart(this._editor);
        }
        item = new MenuItem(parentMenu, SWT.CASCADE);
        item.setText(this._txnCompareAction.getText());
        item.setImage(_cache.getImage("compare.gif"));
        this._txnCompareAction.createMenu(item);
        // Keeps the item's enabled state tied to the action for as long as the item lives.
        syncState(item, this._txnCompareAction);
		return item;
	}
	
    /**
     * Sets the initial enabled state directly, because the synchronizer only reacts to later
     * ENABLED property changes. Registering for dispose lets the action listener be removed when
     * the item is destroyed.
     */
    private static void syncState(final MenuItem item,
                                  final IAction action)
    {
        final EnablementSynchronizer syncer = 
        new EnablementSynchronizer(action, item);
        item.addDisposeListener(syncer);
        action.addPropertyChangeListener(syncer);
        item.setEnabled(action.isEnabled());
    }// syncState
	
	
    /**
     * Bridges one action and one menu item. It copies the action's enablement onto the item and
     * detaches itself when the item is disposed.
     */
    static class EnablementSynchronizer
    implements DisposeListener, IPropertyChangeListener
    {
        private final IAction _action;
        private final MenuItem _item;

        EnablementSynchronizer(final IAction action,
                               final MenuItem item)
        {
            _action = action;
            _item = item;
        }// EnablementSynchronizer

        public void widgetDisposed(final DisposeEvent e)
        {
            // Stops further property events from reaching a disposed item.
            _action.removePropertyChangeListener(this);
        }// widgetDisposed

        public void propertyChange(final PropertyChangeEvent e)
        {
            // Other property changes, such as text or image, are ignored.
            if (IAction.ENABLED.equals(e.getProperty()))
                _item.setEnabled(_action.isEnabled());
        }// propertyChange
    }// EnablementSynchronizer	
	
	
	/**
	 * Update the edit and context menu items
	 * 
	 * @param selection
	 */
	public void updateMenuItems(ISelection selection)
	{
		/**
		 * If no modifiable menu items then just don't do this
		 */
		if (_modifiableMenuItems.isEmpty()) return;
		
		// Each state pair swaps both the enabled flag and the image. For example, canUndo false
		// gives a disabled item showing undo_disabled.gif.
		if (_editor.canUndo())
		{
			_undo.setImage(_cache.getImage("undo.gif"));
			_undo.setEnabled(true);
		} else
		{
			_undo.setEnabled(false);
			_undo.setImage(_cache.getImage("undo_disabled.gif"));
		}

		if (_editor.canRedo())
		{
			_redo.setEnabled(true);
			_redo.setImage(_cache.getImage("redo.gif"));
		} else
		{
			_redo.setEnabled(false);
			_redo.setImage(_cache.getImage("redo_disabled.gif"));
		}

		// Cut permission also gates Import Into. Even when cut is allowed, Import Into stays
		// disabled during replay display or recording.
		if (_editor.canCut())
		{
			_cut.setEnabled(true);
			_cut.setImage(_cache.getImage("cut.gif"));
			_importInto.setEnabled(!_editor.isShowingReplay() && !_editor._recording.get());
		} else
		{
			_cut.setEnabled(false);
			_importInto.setEnabled(false);
			_cut.setImage(_cache.getImage("cut-disabled.gif"));
			// When cut is unavailable, the export images are reset to their normal icons. Their
			// enabled state is decided below from the selection.
			_exportReq.setImage(_cache.getImage("export-request.gif"));
			_exportResp.setImage(_cache.getImage("export-response.gif"));
		}

		// Find the selected transaction (the page's main transaction for a page selection)
        HttpTransaction txn_tokenize = null;
        
        // A page selection contributes its page transaction and a transaction selection its own
        // transaction. Any other selection leaves this null.
        if (selection instanceof WebPageSelection)
        {
            txn_tokenize = ((WebPageSelection) selection).getPageTransaction();
        } else if (selection instanceof TransactionSelection)
        {
            txn_tokenize = ((TransactionSelection) selection)._transaction;
        }
        // Export Response needs a transaction that has a response. For example, a selected
        // transaction with no response enables Export Request and Copy but disables Export
        // Response.
        if (txn_tokenize != null && txn_tokenize.getResponse() != null)
        {
            _exportResp.setEnabled(true);
        } else
        {
            _exportResp.setEnabled(false);
        }
        if (txn_tokenize != null)
        {
            _exportReq.setEnabled(true);
            _copy.setEnabled(true);
            _copy_url.setEnabled(true);
            _copy.setImage(_cache.getImage("copy.gif"));
        } else
        {
            _exportReq.setEnabled(false);
            _copy.setEnabled(false);
            _copy_url.setEnabled(false);
            _copy.setImage(_cache.getImage("copy-disabled.gif"));
        }

		if (_editor.canPaste())
		{
			_paste.setEnabled(true);
			_paste.setImage(_cache.getImage("paste.gif"));
			_pasteAsNew.setEnabled(true);
			_pasteAsNew.setImage(_cache.getImage("paste.gif"));
		} else
		{
			_paste.setEnabled(false);
			_paste.setImage(_cache.getImage("paste-disabled.gif"));
			_pasteAsNew.setEnabled(false);
			_pasteAsNew.setImage(_cache.getImage("paste-disabled.gif"));
		}

		// Properties applies only to page or transaction selections. Anything else, including
		// null, disables it.
		if (selection instanceof WebPageSelection || selection instanceof TransactionSelection)
		{
			_properties.setEnabled(true);
			_properties.setImage(_cache.getImage("case_props.gif"));
		}
		else
		{
			_properties.setEnabled(false);
			_properties.setImage(_cache.getImage("case_props-disabled.gif"));
		}

		// Import As New Page is independent of the cut check. It is blocked only by replay display
		// or recording.
		_importNew.setEnabled(!_editor.isShowingReplay() && !_editor._recording.get());
		
		// If we cannot modify the testcase, disable the items that would change it
		if (!_editor.isModifiable())
		{
			if (_debug_progress) Debug.log.out("WPEditorMenuActionManager.updateMenuItems() - disabling modify items");
			
			for (int i = 0; i < _modifiableMenuItems.size(); i++) 
				_modifiableMenuItems.get(i).disable();
			
			for (int i = 0; i < _modifiableActions.size(); i++) 
				_modifiableActions.get(i).disable();
		}
		else
		{
			if (_debug_progress) Debug.log.out("WPEditorMenuActionManager.updateMenuItems() - modify items not disabled");
		}
	}

	/**
	 * Handler for menu events. This performs the functionality around pop up menus.
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event)
	{
		// Context Menu
		if (event.getSource() == _show_fields)
		{
			// The view opens in a later asyncExec runnable, after this selection event has
			// finished, on the display's thread.
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						// A failure to open the view is logged and otherwise ignored.
						_editor.getSite().getWorkbenchWindow().getActivePage().showView("com.dalvinia.plugin.wpicore.view.fields.FieldsView");
					} catch (PartInitException e)
					{
						Debug.log.out("WPEditorMenuActionManager.widgetSelected()", e);
					}
				}
			});
		} else if (event.getSource() == _show_headers)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						_editor.getSite().getWorkbenchWindow().getActivePage()
								.showView("com.dalvinia.plugin.wpicore.headers.HeadersView");
					} catch (PartInitException e)
					{
						Debug.log.out("WPEditorMenuActionManager.widgetSelected()", e);
					}
				}
			});
		} else if (event.getSource() == _show_content)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						_editor.getSite().getWorkbenchWindow().getActivePage()
								.showView("com.dalvinia.plugin.wpicore.content.ContentView");
					} catch (PartInitException e)
					{
						Debug.log.out("WPEditorMenuActionManager.widgetSelected()", e);
					}
				}
			});

		} else if (event.getSource() == _undo)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// Delegates to the shared action, so the menu item and any bound key run the
					// same code.
					_undoAction.run();
				}
			});
		} else if (event.getSource() == _redo)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_redoAction.run();
				}
			});
		} else if (event.getSource() == _cut)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_cutAction.run();
				}
			});
		} else if (event.getSource() == _copy)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_copyAction.run();
				}
			});
		} else if (event.getSource() == _copy_url)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_copyUrlAction.run();
				}
			});
		} else if (event.getSource() == _paste)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_pasteAction.run();
				}
			});
		} else if (event.getSource() == _pasteAsNew)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_pasteAsNewAction.run();
				}
			});
		} else if (event.getSource() == _properties)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_editAction.run();
				}
			});
		}
		
		// Import handling - 2 separate ways
		
		else if (event.getSource() == _importNew)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// Both import items run the same action. They differ only in the editor flag
					// set just before it runs: true for a new page, false to import into the
					// existing one.
					_editor._importNewPage = true;
					_importAction.run();
				}
			});
		} else if (event.getSource() == _importInto)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_editor._importNewPage = false;
					_importAction.run();
				}
			});
		} 
		
		// Export handling (2 separate types)
		
		else if (event.getSource() == _exportReq)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// Export works the same way: _exportRequest true exports the request, false
					// exports the response.
					_editor._exportRequest = true;
					_exportAction.run();
				}
			});
		} else if (event.getSource() == _exportResp)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_editor._exportRequest = false;
					_exportAction.run();
				}
			});
		} 

		// Compare Menu
		
		else if (event.getSource() == _compare_menuitem)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// Compare, revert and percent items call straight into the editor on the
					// display thread.
					_editor.showComparisonList();
				}
			});
		} else if (event.getSource() == _revert_menuitem)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_editor.handleRevert();
				}
			});
		}
		else if (event.getSource() == _percent_menuitem)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					_editor.toggleDifference(false);
				}
			});
		} 
		
		// Global (main menu bar) menu items

		else if (event.getSource() == _menu_button)
		{
			// Shown synchronously from the button's own selection event. getMenu may rebuild it
			// first if it is dirty.
			getMenu().setVisible(true);
		} else if (event.getSource() == _report_item)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					new OpenTestcaseReportAction().run();
				}
			});
		} else if (event.getSource() == _config)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// The configure items differ only in the key passed to TestcaseAction.
					new TestcaseAction("configWizard").run();
				}
			});
		} else if (event.getSource() == _authentication)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					new TestcaseAction("authentication").run();
				}
			});
		} else if (event.getSource() == _asm)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					new TestcaseAction("asmWizard").run();
				}
			});
		} else if (event.getSource() == _validator)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					new TestcaseAction("validatorWizard").run();
				}
			});
		} else if (event.getSource() == _props)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					new TestcaseEditorPropertiesDialog(_editor.getSite().getShell(), _editor).open();
				}
			});
		} else if (event.getSource() == _massedit_hostname)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// Hostname and Path Segment both show the same obsolete-feature prompt and
					// perform no edit.
					deprecatedMessEditPop();
				}
			});
		} else if (event.getSource() == _massedit_path_segment)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					deprecatedMessEditPop();
				}
			});
		} else if (event.getSource() == _massedit_proxy)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// The proxy mass edit now only shows an information message.
					MessageDialog.openInformation(_editor.getSite().getShell(), TextFactory.getText("WPEditorMenuActionManager.obsolete.title"),
							TextFactory.getText("WPEditorMenuActionManager.obsolete.proxy"));
				}
			});
		} else if (event.getSource() == _massedit_ssl)
		{
			_editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					MassEditSSLDialog dialog = new MassEditSSLDialog(_editor.getSite().getShell(), _editor.getTestcase());
					dialog.open();
					// The editor is notified only when the dialog reports that it changed the
					// testcase.
					if (dialog.isTestcaseModified()) _editor.testcaseModified(_editor.getTestcase());
				}
			});

		} else if (event.getSource() == _massdelete)
		{
			// Unlike the other handlers, the delete dialogs open directly inside this event, with
			// no asyncExec.
			MassDeleteDialog dialog = new MassDeleteDialog(_editor.getSite().getShell(), _editor.getTestcase(), _editor);
			dialog.open();
			if (dialog.isTestcaseModified()) _editor.testcaseModified(_editor.getTestcase());
		} else if (event.getSource() == _regexmassdelete)
		{
			RegexMassDeleteDialog dialog = new RegexMassDeleteDialog(_editor.getSite().getShell(), _editor.getTestcase(), _editor);
			dialog.open();
			if (dialog.isTestcaseModified()) _editor.testcaseModified(_editor.getTestcase());
		}
	}

	/**
	 * Resolves the help topic's href to an external URL, asks whether to view it, and opens the
	 * help resource only on a yes answer.
	 */
	private void deprecatedMessEditPop()
	{
		IWorkbenchHelpSystem hs = PlatformUI.getWorkbench().getHelpSystem();
		String location = "com.dalvinia.analyzer.help/Content/FieldsView.htm";
		String contextID = hs.resolve(location, false).toExternalForm();

		if (MessageDialog.openQuestion(_editor.getSite().getShell(), TextFactory.getText("WPEditorMenuActionManager.obsolete.title"),
				TextFactory.getText("WPEditorMenuActionManager.obsolete.message")))
		{
			hs.displayHelpResource(contextID);
		}
	}

	
	
	/**
	 * Default selection, such as a double-click or Enter, is deliberately ignored.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent event)
	{
		// NO-OP - we dont have default handling
	}

	
	public void menuHidden(MenuEvent event)
	{
		// NO-OP
	}

	/**
	 * Shared by the context menu. This runs before the menu becomes visible, so items appear in
	 * their current state.
	 */
	public void menuShown(MenuEvent event)
	{
		// Refresh the item states for the current selection
		updateMenuItems(_editor.getSelection());
	}

	/**
	 * True once createContextMenu has built the viewer menu.
	 */
	public boolean validCCPMenu()
	{
		return _ccp_menu != null;
	}
	
	
	/**
	 * Put images and text onto actions, store references to disablement images !
	 */
	private void createActions()
	{
		// Every action receives the editor, so each one acts on the editor's current selection and
		// testcase.
		_undoAction =  new EditorUndoAction(TextFactory.getText("Undo+hotkey"), SWT.NONE, _editor);
		_redoAction =  new EditorRedoAction(TextFactory.getText("Redo+hotkey"), SWT.NONE, _editor);
		_cutAction =   new EditorCutAction(TextFactory.getText("Cut+hotkey"), SWT.NONE, _editor);
		_copyAction =  new EditorCopyAction(TextFactory.getText("Copy+hotkey"), SWT.NONE, _editor);
		_copyUrlAction = new EditorCopyUrlAction(TextFactory.getText("Copy_URL"), SWT.NONE, _editor);
		_pasteAction = new EditorPasteAction(TextFactory.getText("Paste+hotkey"), SWT.NONE, _editor);
		// The extra true argument makes this paste variant insert as a new page. Its label text
		// matches Paste, but its tooltip is set to Paste_As_New_Page below.
		_pasteAsNewAction = new EditorPasteAction(TextFactory.getText("Paste+hotkey"), SWT.NONE, _editor, true);
		_editAction =  new EditorEditAction(TextFactory.getText("Properties..."), SWT.NONE, _editor);
		_importAction = new EditorImportAction(TextFactory.getText("Import"), SWT.NONE, _editor);
		_exportAction = new EditorExportAction(TextFactory.getText("Export"), SWT.NONE, _editor);
		
		// All actions start enabled. Later enablement comes from the read-only pass in
		// updateMenuItems or from the actions themselves.
		updateEditorAction(_undoAction, "Undo+hotkey", "undo.gif", true);
		updateEditorAction(_redoAction, "Redo+hotkey", "redo.gif", true);
		updateEditorAction(_cutAction, "Cut+hotkey", "cut.gif", true);
		updateEditorAction(_copyAction, "Copy+hotkey", "copy.gif", true);
		updateEditorAction(_copyUrlAction, "Copy_URL", "copy.gif", true);
		updateEditorAction(_pasteAction, "Paste+hotkey", "paste.gif", true);
		updateEditorAction(_pasteAsNewAction, "Paste_As_New_Page", "paste.gif", true);		
		updateEditorAction(_editAction,"Properties...", "case_props.gif",true);
		updateEditorAction(_importAction,"Import", "import.gif",true);
		updateEditorAction(_exportAction,"Export", "export.gif",true);
		
		// The actions we want to disable
		_modifiableActions.add(new ActionDetails(_undoAction, "undo_disabled.gif"));
		_modifiableActions.add(new ActionDetails(_redoAction, "redo_disabled.gif"));
		_modifiableActions.add(new ActionDetails(_cutAction, "cut-disabled.gif"));
		_modifiableActions.add(new ActionDetails(_copyAction, "copy-disabled.gif"));
		_modifiableActions.add(new ActionDetails(_copyUrlAction, "copy-disabled.gif"));
		_modifiableActions.add(new ActionDetails(_pasteAction, "paste-disabled.gif"));
		_modifiableActions.add(new ActionDetails(_pasteAsNewAction, "paste-disabled.gif"));
		_modifiableActions.add(new ActionDetails(_editAction, "case_props-disabled.gif"));
		// Import registers its normal image as its disabled image, so disabling it changes only
		// its enabled state.
		_modifiableActions.add(new ActionDetails(_importAction, "import.gif"));
		_modifiableActions.add(new ActionDetails(_exportAction, "export-disabled.gif"));
		
		// Definition ids link these actions to commands for key bindings. Copy, Copy URL and Paste
		// As New get no ids here.
		_undoAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.undo.standalone");
		_redoAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.redo.standalone");
		_cutAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.cut.standalone");
		_pasteAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.paste.standalone");
		_editAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.edit.standalone");
		_importAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.import.standalone");
		_exportAction.setActionDefinitionId("com.dalvinia.plugin.wpicore.editor.export.standalone");
		
		// Each action's id matches its definition id.
		_undoAction.setId("com.dalvinia.plugin.wpicore.editor.undo.standalone");
		_redoAction.setId("com.dalvinia.plugin.wpicore.editor.redo.standalone");
		_cutAction.setId("com.dalvinia.plugin.wpicore.editor.cut.standalone");
		_pasteAction.setId("com.dalvinia.plugin.wpicore.editor.paste.standalone");
		_editAction.setId("com.dalvinia.plugin.wpicore.editor.edit.standalone");
		_importAction.setId("com.dalvinia.plugin.wpicore.editor.import.standalone");
		_exportAction.setId("com.dalvinia.plugin.wpicore.editor.export.standalone");
	}
	
	
	/**
	 * Applies a tooltip looked up by key, an image descriptor from the shared cache, and the
	 * initial enabled state.
	 */
	private void updateEditorAction(Action action, String tipKey, String imageName, boolean active)
	{
		action.setToolTipText(TextFactory.getText(tipKey));
		action.setImageDescriptor(_cache.getImageDescriptor(imageName));
		action.setEnabled(active);
	}

	/**
	 * Return the specified action
	 * 
	 * @param actionId
	 * @return
	 */
	public Action getAction(String actionId)
	{
		// Only copy, cut, paste, undo and redo are exposed. Any other id returns null, and a null
		// id throws NullPointerException from equals.
		if (actionId.equals("copy"))
		{
			return _copyAction;
		}
		else if (actionId.equals("cut"))
		{
			return _cutAction;
		}
		else if (actionId.equals("paste"))
		{
			return _pasteAction;
		}
		else if (actionId.equals("undo"))
		{
			return _undoAction;
		}
		else if (actionId.equals("redo"))
		{
			return _redoAction;
		}
		return null;
	}

	/**
	 * Setup the menu for when the button is clicked
	 */
	private void setupMenu()
	{
		// Without a testcase there is nothing to compare or configure, so no menu is built and
		// _menu remains as it was.
		if (_editor.getTestcase() == null) return;

		// The replay count decides whether the Compare cascade is enabled and how many entries its
		// submenu gets.
		int num_compares = _editor.getTestcase().getNumberReplays();
		// An editable (local) case enables Properties and sets the initial enabled state of the
		// configure items.
		boolean is_local_case = _editor.isEditable();

		if (_menu == null)
		{
			// On the first build the menu is parented on the button and the compare cascade is
			// created. On later builds only the compare submenu is replaced, which disposes its
			// old entries.
			_menu = new Menu(_menu_button);

			// Compare to item and its submenu object
			_compare_menuitem = createMenuItem(_menu, SWT.CASCADE, "Compare_to...", "case_compare.gif");
			_compare_submenu = new Menu(_menu);
			_compare_menuitem.setMenu(_compare_submenu);
		} else
		{
			// Clear comparison portion of compare menu
			_compare_submenu.dispose();
			_compare_submenu = new Menu(_menu);
			_compare_menuitem.setMenu(_compare_submenu);
		}

		// Create the menu items
		if (_authentication == null)
		{
			// Authentication etc options
			MenuItem configure_menuitem = createMenuItem(_menu, SWT.CASCADE, "Configure", "configure.gif", true);
			Menu configure_menu = new Menu(_menu);
			// Setting visibility on an unshown cascade submenu affects nothing until its parent
			// item is opened.
			configure_menu.setVisible(true);
			configure_menuitem.setMenu(configure_menu);

			_config = createMenuItem(configure_menu, SWT.NONE, "Configure_for_Replay...", is_local_case);
			new MenuItem(configure_menu, SWT.SEPARATOR);
			_authentication = createMenuItem(configure_menu, SWT.NONE, "User_Identity...", is_local_case);
			_asm = createMenuItem(configure_menu, SWT.NONE, "Application_State...", is_local_case);
			_validator = createMenuItem(configure_menu, SWT.NONE, "Validators...", is_local_case);
			
			// Configure items join the read-only list, so updateMenuItems can disable them when
			// the editor is not modifiable.
			_modifiableMenuItems.add(new MenuItemDetails(_config, null));
			_modifiableMenuItems.add(new MenuItemDetails(_authentication, null));
			_modifiableMenuItems.add(new MenuItemDetails(_asm, null));
			_modifiableMenuItems.add(new MenuItemDetails(_validator, null));
			
			Repository repository = _editor.getRepository();
			
			if (null != repository)
			{
			    // With a repository, configure items stay usable only when the repository is
			    // write-enabled and the editor is modifiable. With no repository, they keep the
			    // is_local_case state.
			    if (!(repository.isWriteEnabled() && _editor.isModifiable()))
	            {
	                _config.setEnabled(false);
	                _authentication.setEnabled(false);
	                _asm.setEnabled(false);
	                _validator.setEnabled(false);
	            }
			}
		}
		// Report item
		if (_report_item == null)
		{
			_report_item = createMenuItem(_menu, SWT.NONE, "Open_Report", "report.gif", true);
		}
		// Mass edit items
		if (_massedit_hostname == null)
		{
			MenuItem item;
			item = createMenuItem(_menu, SWT.CASCADE, "Mass_Edit", null, true);
			Menu menu = new Menu(item);
			item.setMenu(menu);
			menu.setVisible(true);

			_massedit_hostname = createMenuItem(menu, SWT.NONE, "Hostname", null, true);
			_massedit_path_segment = createMenuItem(menu, SWT.NONE, "Path_Segment", null, true);
			_massedit_proxy = createMenuItem(menu, SWT.NONE, "Proxy", null, true);
			_massedit_ssl = createMenuItem(menu, SWT.NONE, "SSL", null, true);

		}
		if (_massdelete == null)
		{
			_massdelete = createMenuItem(_menu, SWT.NONE, "Mass_Delete", null, true);
		}

		// Created only while experimental features are enabled. If the feature is turned on later,
		// the item is appended on a later rebuild, after the items already present.
		if (_regexmassdelete == null && SystemProperties.getInstance().isExperimentalFeaturesEnabled())
		{
			_regexmassdelete = createMenuItem(_menu, SWT.NONE, "Regex_Mass_Delete", null, true);
		}

		if (_props == null)
		{
			// Properties options
			new MenuItem(_menu, SWT.SEPARATOR);
			_props = createMenuItem(_menu, SWT.NONE, "Properties...", "case_props.gif");
		}
		// Re-evaluated on every build, unlike the configure items.
		_props.setEnabled(is_local_case);

		// With zero replays the cascade is disabled and its new empty submenu gets no entries,
		// revert or percent items.
		if (num_compares == 0)
		{
			_compare_menuitem.setEnabled(false);
			return;
		}

		_compare_menuitem.setEnabled(true);

		HTTPTestCase testcase = _editor.getTestcase();
		HTTPTestCase displayed_tc = _editor.getDisplayedTestcase(); // can be different

		// When a replay is displayed rather than the testcase itself, the first entry lets the
		// user compare against the original testcase.
		if (displayed_tc != testcase)
		{
			MenuItem item = new MenuItem(_compare_submenu, SWT.NONE);
			item.setText(testcase.getName());
			item.setData(testcase);
			item.addListener(SWT.Selection, new ComparisonSelectionListener(_editor, testcase));
		}

		// Replays are listed in index order, except any whose name equals the displayed testcase's
		// name. For example, replays A and B with B displayed give entries for the original and A.
		for (int i = 0; i < num_compares; i++)
		{
			String name = testcase.getReplayTestcase(i).getName();
			if (!name.equals(displayed_tc.getName()))
			{
				MenuItem item = new MenuItem(_compare_submenu, SWT.NONE);
				item.setText(name);
				item.setData(testcase.getReplayTestcase(i));
				// Each entry captures its own testcase, so the selection opens that comparison
				// directly without going through widgetSelected.
				item.addListener(SWT.Selection, new ComparisonSelectionListener(_editor, testcase.getReplayTestcase(i)));
			}
		}

		new MenuItem(_compare_submenu, SWT.SEPARATOR);
		// Cancel comparison is enabled only while the table is showing a difference.
		_revert_menuitem = createMenuItem(_compare_submenu, SWT.NONE, "Cancel_comparison", _editor.getTableManager().isShowingDifference());

		_percent_menuitem = createMenuItem(_compare_submenu, SWT.CHECK, "Show_changes_as_%");
		// The check mark mirrors the table manager's percentage mode at build time.
		_percent_menuitem.setSelection(_editor.getTableManager().isPercentage());
	}

	/**
	 * When really is true, the check mark is flipped first. The editor is then re-activated on the
	 * action bar contributor, and the mark is reset from the table manager's percentage state, so
	 * that state has the final say.
	 */
	public void toggleDifference(final boolean really)
	{
		if (really && _percent_menuitem != null)
		{
			_percent_menuitem.setSelection(!_percent_menuitem.getSelection());
		}

		((IEditorSite) _editor.getSite()).getActionBarContributor().setActiveEditor(_editor);

		if (_percent_menuitem != null)
		{
			_percent_menuitem.setSelection(_editor.getTableManager().isPercentage());
		}
	}

	public void showComparisonList()
	{
		// Pops up the compare submenu on its own, as the editor's showComparisonList path does
		// from the compare item.
		_compare_submenu.setVisible(true);
	}

	/**
	 * Lets the editor push its percentage mode onto the check item. Nothing happens before the
	 * compare submenu has been built with replays.
	 */
	public void setPercent(boolean percentage)
	{
		if (_percent_menuitem != null)
		{
			_percent_menuitem.setSelection(percentage);
		}
	}

	/**
	 * Create a menu item with the specified style, and text - then put it into the desired menu
	 * 
	 * @param menu
	 * @param style
	 * @param text
	 * @return
	 */
	private MenuItem createMenuItem(Menu menu, int style, String text)
	{
		// Base overload used by every other overload. Each item gets this manager as its selection
		// listener, and the text is looked up through TextFactory by key.
		MenuItem new_menuitem = new MenuItem(menu, style);
		new_menuitem.addSelectionListener(this);
		new_menuitem.setText(TextFactory.getText(text));
		return new_menuitem;
	}

	/**
	 * Create a menu item with the specified style, text and image - then put it into the desired menu
	 * 
	 * @param menu
	 * @param style
	 * @param text
	 * @param image
	 * @return
	 */
	private MenuItem createMenuItem(Menu menu, int style, String text, String image)
	{
		// A null image name leaves the item without an icon.
		MenuItem new_menuitem = createMenuItem(menu, style, text);
		if (image != null)
		{
			new_menuitem.setImage(_cache.getImage(image));
		}
		return new_menuitem;
	}

	/**
	 * Create a menu item with the specified style and text, and whether it is enabled
	 * 
	 * @param menu
	 * @param style
	 * @param text
	 * @param is_enabled
	 * @return
	 */
	private MenuItem createMenuItem(Menu menu, int style, String text, boolean is_enabled)
	{
		// The enabled flag is applied after creation, so the default enabled state is overridden
		// immediately.
		MenuItem new_menuitem = createMenuItem(menu, style, text);
		new_menuitem.setEnabled(is_enabled);
		return new_menuitem;
	}

	/**
	 * Create a menu item with the specified style, text, image, and whether it is enabled - then put it into the desired menu
	 * 
	 * @param menu
	 * @param style
	 * @param text
	 * @param image
	 * @param is_enabled
	 * @return
	 */
	private MenuItem createMenuItem(Menu menu, int style, String text, String image, boolean is_enabled)
	{
		MenuItem new_menuitem = createMenuItem(menu, style, text, image);
		new_menuitem.setEnabled(is_enabled);
		return new_menuitem;
	}

	/**
	 * Inner class for handling the comparison pop up menu item
	 */
	private class ComparisonSelectionListener implements Listener
	{
		private WPEditor _editor;

		private HTTPTestCase _tc;

		ComparisonSelectionListener(final WPEditor editor, final HTTPTestCase tc)
		{
			_editor = editor;
			_tc = tc;
		}

		/**
		 * Opens the comparison against the testcase captured when the submenu entry was built.
		 */
		public void handleEvent(Event evt)
		{
			_editor.showComparison(_tc);
		}
	}
	
	
    /**
     * Low level information about menu items
     */
    private class MenuItemDetails
    {
    	private String _disabledImage;
    	private MenuItem _item;
    		
		public MenuItemDetails(MenuItem item, String disabledImage)
		{
			_item = item;
			_disabledImage = disabledImage;
		}
		
		
		/**
		 * Disposed items are skipped, because items such as those in a replaced submenu may
		 * already be gone. A null image name keeps the item's current image.
		 */
		public void disable()
		{
			if (_item.isDisposed())
			{
				return;
			}
			_item.setEnabled(false);
			if (_disabledImage != null)
			{
				_item.setImage(_cache.getImage(_disabledImage));
			}
		}
    }
    
    /**
     * Low level information about Actions
     */
    private class ActionDetails
    {
    	private String _disabledImage;
    	private Action _action;
    		
		public ActionDetails(Action action, String disabledImage)
		{
			_action = action;
			_disabledImage = disabledImage;
		}
		
		
		/**
		 * Disables the action and, when an image name is given, swaps in the disabled image
		 * descriptor from the shared cache.
		 */
		public void disable()
		{
			_action.setEnabled(false);
			if (_disabledImage != null)
			{
				_action.setImageDescriptor(_cache.getImageDescriptor(_disabledImage));
			}
		}
    }
    
    
    

	// Debug flags
	public static boolean _debug_progress = DebugProperties.getDebugState("WPEditorMenuActionManager.progress");

}// WPEditorMenuActionManager
