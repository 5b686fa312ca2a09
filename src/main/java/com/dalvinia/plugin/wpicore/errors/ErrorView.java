/*
 * Shows the errors for the current workbench selection in one of two stacked panels: a
 * recording-errors panel and a load-test-errors panel. showSelection, which overrides the base
 * selection view, takes a replay batch or a load-test result from the incoming selection and
 * chooses which panel goes on top. The view is also a selection provider: setSelectedError stores
 * an error selection and notifies registered listeners, and getSelection returns it to the compare
 * and show-in actions. Two menu actions change the display mode: one switches between URL and
 * transaction columns and saves the choice in the plugin's dialog settings, and the other switches
 * between all errors and page filtering. Replayer callbacks are passed on to the load-test panel
 * on the display thread.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.ShowInAction;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareAction;
import com.dalvinia.plugin.wpicore.editor.actions.ShowInTestcaseEditorAction;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchWindow;

public class ErrorView
   extends WPSelectionView
   implements IPropertyChangeListener, ReplayerListener, ISelectionProvider
{
   public static final String ID = "com.dalvinia.plugin.wpicore.errors.ErrorView";

   /**
    * Message shown when nothing is selected in all-errors mode; getNoDisplayMessage and
    * handleViewAllButtonPress choose between this one and singleUnselected using _view_all_errors.
    */
   private String unselected                       = TextFactory.getText("ErrorView.unselected");

   private String singleUnselected                 = TextFactory.getText("ErrorView.single.unselected");

   private Action _viewURL;

   //display all the errors in the session
   private boolean _view_all_errors                = true;

   /**
    * Set from an iTestcaseSelection in subscribeListeners and compared by identity in
    * elementRemoved to decide whether the view must reset.
    */
   public HTTPTestCase _selected_testcase;
   
   /**
    * Set from an iLoadtestSelection in subscribeListeners; at most one of this field and
    * _selected_testcase is non-null after a subscription.
    */
   private LoadtestResult _selected_results;
   
   //viewing the URL or viewing Transaction?
   private boolean _viewingURL                     = true;

   /**
    * Read once, when the class loads; it gates the trace output in this class.
    */
   public static boolean _debug_progress           = DebugProperties.getDebugState("ErrorView.progress");

   /**
    * Plugin dialog-settings section that keeps the VIEW_URL flag across sessions; the constructor
    * creates it if it is absent.
    */
   private IDialogSettings _settings;

   public static final String SETTINGS_GROUP       = "ErrorView.SETTINGS";

   public static final String VIEW_URL             = "view_url";

   private TransactionCompareAction _txn_compare_action;

   private ShowInViewAction _show_in_contentview_action;

   private MenuManager _context_menu;

   private Action view_all;

   private StackLayout _layout;

   private RecordingErrorsPanel _record_error_panel;

   private LoadtestErrorsPanel _loadtest_error_panel;

   private Composite _content_area;

   /**
    * Error selection published through getSelection; it is EMPTY while a new selection is being
    * shown and null after a panel has shown one.
    */
   private ISelection _errSelection;

   /**
    * Holds the ISelectionProvider listeners; dispose sets it to null, which is why
    * removeSelectionChangedListener checks for null.
    */
   private ListenerList changeListeners;

   /**
    * Registers with the Replayer singleton before any widgets exist, so replay callbacks can
    * arrive before createView; dispose removes the registration.
    */
   public ErrorView()
   {
      super();

      _view_all_errors = true;

      changeListeners = new ListenerList();

      Replayer.getInstance().addReplayerListener(this);

      // If the section is missing, it is created and added to the plugin settings so that
      // toggleURL's put is saved; otherwise the stored URL/transaction choice is restored.
      _settings = WpiCore.getDefault().getDialogSettings().getSection(SETTINGS_GROUP);
      if (_settings == null)
      {
         _settings = new DialogSettings(SETTINGS_GROUP);
         WpiCore.getDefault().getDialogSettings().addSection(_settings);
      }
      else
      {
         _viewingURL = _settings.getBoolean(VIEW_URL);
      }
   }

   @Override
   public Control createView(Composite comp)
   {
      if (_debug_progress == true)
      {
         Debug.log.out("ErrorView.createView() -");
      }

      // Makes this view the site's selection provider, so the actions and other parts read the
      // error selection from getSelection.
      getSite().setSelectionProvider(this);
      //Add the actions
      IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

      // The compare action is kept in a field because the context menu reuses it and dispose must
      // dispose it.
      _txn_compare_action = TransactionCompareAction.createActionForPart(this);
      ShowInTestcaseEditorAction sa = new ShowInTestcaseEditorAction(this);
      ShowInAction.redecorateAsGenericDisplayIn(sa);
      tbm.add(_txn_compare_action);
      tbm.add(sa);

      _show_in_contentview_action = ShowInViewAction.showContentViewAction(this);

      _viewURL = new Action(getViewURLText(), Action.AS_UNSPECIFIED)
      {
         @Override
         public void run()
         {
            toggleURL();
         }
      };
      _viewURL.setEnabled(true);
      IActionBars bars = getViewSite().getActionBars();
      IMenuManager mm = bars.getMenuManager();
      mm.add(_viewURL);

      view_all = new Action(TextFactory.getText("Filter_By_Page"),
          Action.AS_CHECK_BOX)
      {
        public void run()
        {
          handleViewAllButtonPress();
        }
      };
      // Starts unchecked while _view_all_errors is true; each run of the action flips that flag,
      // so checked means page filtering.
      view_all.setChecked(false);
      view_all.setEnabled(true);
      view_all.addPropertyChangeListener(this);
      mm.add(view_all);

      getViewSite().getActionBars().updateActionBars();

      //Create the body
      _content_area = new Composite(comp, SWT.NULL);
      // StackLayout shows only topControl; both panels are children of _content_area, and
      // showSelection swaps which one is on top.
      _layout = new StackLayout();
      _content_area.setLayout(_layout);      

      //Create the recording errors panel
      _record_error_panel = new RecordingErrorsPanel(_content_area, this);
      //Set the recording errors panel to be the first control that will
      //be displayed
      _layout.topControl = _record_error_panel;
      //Create the loadtest errors panel
      _loadtest_error_panel = new LoadtestErrorsPanel(_content_area, this);

      IWorkbenchWindow window = getViewSite().getWorkbenchWindow();

      // Workbench selection listener; dispose removes it.
      window.getSelectionService().addSelectionListener(this);

      // Refresh so that if view is brought up while selection is present,
      // show that data.
      if (window.getSelectionService() != null)
      {
         selectionChanged(this, window.getSelectionService().getSelection());
      }

      // Applies the restored URL/transaction column mode to both panels.
      updatePanels();

      return _content_area;
   }

   public IAction getShowInContentViewAction()
   {
      return _show_in_contentview_action;
   }

   /**
    * Built once and then cached; registering it with the site lets workbench contributions add to
    * the menu. Its items act on the view, which is the selection provider.
    */
   MenuManager getContextMenu()
   {
      if (_context_menu == null)
      {
         _context_menu = new MenuManager();

         MenuManager show_in_menu = new MenuManager(TextFactory.getText("Show_in..."));
         show_in_menu.add(getShowInContentViewAction());

         show_in_menu.add(ShowInViewAction.showHeadersViewAction(this));
         show_in_menu.add(ShowInViewAction.showFieldsViewAction(this));
         show_in_menu.add(new ShowInTestcaseEditorAction(this));
         _context_menu.add(show_in_menu);
         _context_menu.add(_txn_compare_action);

         getSite().registerContextMenu(_context_menu, this);
      }

      return _context_menu;
   }

   Menu getContextMenuWidget()
   {
      // Uses the shared menu manager, with its menu parented on the content area.
      return getContextMenu().createContextMenu(_content_area);
   }

   @Override
   public String getHelpContextId()
   {
      return "com.dalvinia.analyzer.help.errors_view";
   }

   @Override
   public void dispose()
   {
      if (_debug_progress)
      {
         Debug.log.out("ErrorView.dispose() -");
      }

      if (_txn_compare_action != null)
      {
         _txn_compare_action.dispose();
         _txn_compare_action = null;
      }

      if (_show_in_contentview_action != null)
      {
         _show_in_contentview_action.dispose();
         _show_in_contentview_action = null;
      }

      if (_context_menu != null)
      {
         _context_menu.dispose();
         _context_menu = null;
      }

      super.dispose();
      // After this, removeSelectionChangedListener returns at once, and calls that use
      // changeListeners must not come after disposal.
      changeListeners = null;
      _selected_testcase = null;
      _selected_results = null;
      _errSelection = null;
      getViewSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
      Replayer.getInstance().removeReplayerListener(this);
   }

   @Override
   public String getUpdatePendingMessage()
   {
      return TextFactory.getText("TestcaseSelectionView.update_message");
   }

   @Override
   public String getToolTipForTitle()
   {
      return TextFactory.getText("ErrorView.tooltip");
   }

   @Override
   public String getNoDisplayMessage()
   {
      if (_view_all_errors == true)
      {
         return unselected;
      }
      else
      {
         return singleUnselected;
      }
   }

   /**
    * Clears the base view's selection and both cached model objects.
    */
   private void clearSelection()
   {
   	super.clearSel();
      _selected_testcase = null;
      _selected_results = null;
   }

   /**
    * After the base class subscribes, caches the testcase or load-test result of the current
    * selection so that elementRemoved can recognise its removal.
    */
   public void subscribeListeners()
   {
      super.subscribeListeners();

      if (_selection != null)
      {
         if (_selection instanceof iTestcaseSelection)
         {
            _selected_testcase = ((iTestcaseSelection) _selection).getTestcase();
            _selected_results = null;
         }
         else if (_selection instanceof iLoadtestSelection)
         {
            _selected_results = ((iLoadtestSelection)_selection).getResult();
            _selected_testcase = null;
         }
      }
   }

   @Override
   public void elementRemoved(List elemList, Object elemRemoved, int parentIdx)
   {
   	super.elementRemoved(elemList, elemRemoved, parentIdx);
   	// Identity check: removing exactly the shown testcase or result clears the view and shows the
   	// no-selection message.
   	if((elemRemoved == _selected_testcase) || (elemRemoved == this._selected_results))
   	{
   		reset();
   	}
   }

   protected void profileClosed()
   {
   	reset();
   }   
   
   @Override
   protected void testcaseClosed()
   {
   	reset();
   }

   @Override
   protected void repositoryClosed()
   {
   	reset();
   }

   /**
    * Shared by the element-removed and close callbacks: drops the selection, then shows the
    * placeholder message.
    */
   private void reset()
   {
      clearSelection();
      showMessage();      
   }

   //---------------------------- Show Selection Method goes here -----------------------------
   @Override
   public boolean showSelection(Object selectedObj)
   {
   	if(_debug_progress)
   	{
   		Debug.log.out("ErrorView.showSelection() -");   		
   	}
   	HTTPTestCaseReplay batch = null;
   	LoadtestResult result = null;
   	if (selectedObj instanceof TransactionSelection)
      {
         TransactionSelection txn_sel = (TransactionSelection) selectedObj;
         if (txn_sel._replay != null)
         {
            //HTTPTestCaseViewer or results viewer
         	batch = txn_sel._replay;
         } 
      }
      else if (selectedObj instanceof WebPageSelection)
      {
         //HTTPTestCaseViewer
      	//Need to verify that it is from RecordingBrowser
         WebPageSelection wp_sel = (WebPageSelection) selectedObj;
         if (wp_sel._replay != null) 
         {
         	batch = wp_sel._replay; 
         }
      }
      else if (selectedObj instanceof TestcaseSelection)
      {
         //HTTPTestCaseViewer
      	//Need to verify that it is from RecordingBrowser
      	TestcaseSelection tc_sel = (TestcaseSelection) selectedObj;
         if (tc_sel._replay != null)
         {
         	batch = tc_sel._replay;
         }
      }
      else if (selectedObj instanceof ResultsSelection)
      {
      	result = ((ResultsSelection)selectedObj).getResult();
      }
   	else   	
   	{
   		return false;
   	}

   	boolean did_show = false;
   	//reset the error selection
      setSelectedError(StructuredSelection.EMPTY);
   	if (result != null)
   	{
   		// Load-test results are always shown in full, which is why the filter action is disabled
   		// on this branch.
   		did_show = _loadtest_error_panel.showSelection(selectedObj, true);
   		if (did_show)
   		{
   			_layout.topControl = _loadtest_error_panel;
	      	// The content area has to be laid out again for the StackLayout to show the new
	      	// topControl.
	      	_content_area.layout(true);
	      	view_all.setEnabled(false);
   		}   		
   	}
   	else if (batch == null)
   	{
      	// Used when no replay is present, including a TransactionSelection whose _replay is null.
      	did_show = _record_error_panel.showSelection(selectedObj, _view_all_errors);
   		if (did_show)
   		{
   			_layout.topControl = _record_error_panel;
	      	_content_area.layout(true);
	      	view_all.setEnabled(true);
   		}   		
      }
      else
      {
      	did_show = _loadtest_error_panel.showSelection(selectedObj, _view_all_errors);
   		if (did_show)
   		{
   			_layout.topControl = _loadtest_error_panel;
	      	_content_area.layout(true);
	      	view_all.setEnabled(true);
   		}   		
      }

   	// Only after a successful show does getSelection return null instead of EMPTY; a panel that
   	// declines leaves the view as it was.
   	if(did_show)
   	{
   		_errSelection = null;
   	}
   	return did_show;
   }

   /**
    * Flips the all-errors flag, switches the no-selection message to match, and reruns
    * performUpdate on the current selection so the panel is reloaded with the new filter.
    */
   private void handleViewAllButtonPress()
   {
      if (_debug_progress)
      {
         Debug.log.out("ErrorView.viewAll() - ");
      }
      
      if (_view_all_errors)
      {
         _view_all_errors = false;
         setSelectionMessage(singleUnselected);
         performUpdate(_selection);         
      }
      else
      {
         _view_all_errors = true;
         setSelectionMessage(unselected);
         performUpdate(_selection);
      }

      if (_debug_progress)
      {
         Debug.log.out("ErrorView.viewAll() - view All set to " + _view_all_errors);
      }
   }
   
   /**
    * Stores the selection and notifies every registered listener synchronously, with this view as
    * the event source.
    */
   public void setSelectedError(ISelection sel) 
   {
   	_errSelection = sel;
   	Object [] list = changeListeners.getListeners();
		SelectionChangedEvent ev = new SelectionChangedEvent(this, _errSelection);
		for(int i=0;i<list.length;i++)
		{
			((ISelectionChangedListener)list[i]).selectionChanged(ev);
		}
   }
   

   /**
    * Updates both panels, not just the visible one, so switching panels keeps the same column
    * mode.
    */
   private void updatePanels()
   {
   	_record_error_panel.setURLColumn(_viewingURL);
   	_loadtest_error_panel.setURLColumn(_viewingURL);
   }

   /**
    * The label names the mode the action switches to: while URLs are shown it offers the
    * transaction view, and the reverse.
    */
   private String getViewURLText()
   {
      if (_viewingURL == true)
      {
         return TextFactory.getText("TestcaseSelectionView.viewTransaction");
      }
      else
      {
         return TextFactory.getText("TestcaseSelectionView.viewURL");
      }
   }

   /**
    * Flips the mode, saves it under VIEW_URL, renames the menu action, updates both panels and
    * refreshes the action bars.
    */
   private void toggleURL()
   {
      _viewingURL = !_viewingURL;

      _settings.put(VIEW_URL, _viewingURL);

      _viewURL.setText(getViewURLText());
      updatePanels();
      getViewSite().getActionBars().updateActionBars();
   }
   
	public void addSelectionChangedListener(ISelectionChangedListener listener) 
	{
		changeListeners.add(listener);		
	}

	/**
	 * Returns null before any error is selected, after a successful showSelection, and after
	 * dispose.
	 */
	public ISelection getSelection() 
	{
		return _errSelection;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) 
	{
		if(changeListeners == null)
		{
			return;
		}
		changeListeners.remove(listener);		
	}

	public void setSelection(ISelection selection) 
	{		
	}

	public void propertyChange(PropertyChangeEvent event) 
	{		
	}

   /**
    * Accepts only testcase or load-test selections whose source is not this view's ID; every other
    * kind of selection data is rejected.
    */
   @Override
   public boolean validateId(Object selectionData)
   {
      //Ignore selections that originate from this view.
      if (selectionData instanceof iTestcaseSelection)
      {
         return !(((iTestcaseSelection) selectionData).getSource()
             .equals(ID));
      }
      
      if (selectionData instanceof iLoadtestSelection)
      {
         return !(((iLoadtestSelection) selectionData).getSource()
             .equals(ID));
      }
      return false;
   }

	public void isThinking(boolean thinking) 
	{		
	}

	public void pageCompleted(int index) 
	{		
	}
	
	public void replayStarted()
	{		
	}
	
	public void replayPaused()
	{		
	}

   /**
    * Replayer callbacks are posted to the display thread with asyncExec, so the panel's widgets
    * are changed on the UI thread whichever thread the replayer calls from.
    */
   public void aboutToStartReplay()
	{
		getSite().getShell().getDisplay().asyncExec(new Runnable(){
			public void run()
			{				
				_loadtest_error_panel.replayStarting();
			}});
	}
	
	/**
	 * Like aboutToStartReplay, it runs later on the display thread and tells only the load-test
	 * panel.
	 */
	public void replayStopped()
	{
		getSite().getShell().getDisplay().asyncExec(new Runnable(){
			public void run()
			{				
				_loadtest_error_panel.replayStopped();
			}});
	}
}
