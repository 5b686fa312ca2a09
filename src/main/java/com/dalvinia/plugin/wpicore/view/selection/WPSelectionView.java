/*
 * A base workbench view that follows the workbench selection and, for the selection types it
 * accepts, shows either subclass-built content or a centred message in a stacked layout.
 * Selections that arrive while the view is hidden are held and handled once it becomes visible.
 * Handling a selection stores it, moves the repository listener to that selection's repository and
 * queues an Updater on the display thread. The Updater asks the subclass through showSelection
 * whether to show content. The selection is cleared when its source part closes, when its
 * repository leaves the repository list, or when the view is disposed.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.LengthyOperationException;
import com.dalvinia.util.LengthyOperationListener;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public abstract class WPSelectionView extends ViewPart
    implements ISelectionListener, INullSelectionListener,
        ListObserver, RepositoryListener, IPartListener2
{

	public void init(IViewSite site, IMemento memento) throws PartInitException
	{
		super.init(site, memento);
		setTitleToolTip(getToolTipForTitle());
		// Observing the global repository list lets elementRemoved clear the selection when its
		// repository is removed, and dispose removes this observer again.
		RepositoryManager.getInstance().getRepositoryList().addObserver(this);
	}
	
	public abstract String getToolTipForTitle();
	
	public String getHelpContextId()
    {
        // Null skips help registration in createPartControl, and a subclass returns an id to
        // attach context help to the view body.
        return null;
    }
    
    public void setFocus()
    {
    	// The content is focused when it is showing, otherwise the message panel; before
    	// createPartControl both are null and nothing gets focus.
    	if ((_content != null) && (_content.isVisible()))
    	{
    		_content.setFocus();
		}
    	else
    	{
   			if (_message_panel != null)
   			{
   				_message_panel.setFocus();
   			}
    	}
    }
	
	public void createPartControl(Composite parent)
	{
        _body = new Composite(parent, SWT.NONE);
        // The body stacks two panes, the message panel and the subclass content, and only the
        // layout's topControl is shown.
        _layout = new StackLayout();
        _body.setLayout(_layout);
        
        _message_panel = new Composite(_body, SWT.NONE);
        CenterLayout layout = new CenterLayout();
        layout.setUseFullWidth(true);
        _message_panel.setLayout(layout);
        _selection_message = new Label(_message_panel, SWT.CENTER);
        _selection_message.setText(getNoDisplayMessage());
        _selection_message.forceFocus();
        
        // The content is built once here, and Updater later switches topControl between it and the
        // message panel.
        _content = createView(_body);
        if (showContentAtStartup())
            _layout.topControl = _content;
        else
            _layout.topControl = _message_panel;
        
        String context_id = getHelpContextId();
        if (context_id != null)
        {
            getViewSite().getWorkbenchWindow().getWorkbench().getHelpSystem().
                setHelp(_body, context_id);
        }

		ISelectionService selectionService = getSelectionService();
		selectionService.addSelectionListener(this);
		// Synchronize with the current selection.
		selectionChanged(WPSelectionView.this, selectionService.getSelection());			
        // Because _visible starts false, the initial sync above only holds the selection; it is
        // handled when this listener receives partVisible for this view.
        getViewSite().getPage().addPartListener(this);
	}
    
	private ISelectionService getSelectionService()
    {
        // IWorkbenchPage extends ISelectionService, so this cast always succeeds for a page.
        return(ISelectionService)(getSite().getPage());
    }
	
	public abstract Control createView(Composite parent);    
	
    /**
     * 
     * @return true to display contents, false to display a message at startup
     */
    public boolean showContentAtStartup()
    {
        return false;
    }
	
    public void dispose()
    {
		ISelectionService selectionService = getSelectionService();
        selectionService.removeSelectionListener(this);
        RepositoryManager.getInstance().getRepositoryList().removeObserver(this);
        getViewSite().getPage().removePartListener(this);
        // Unhooking happens first, then clearSel removes the repository listener and drops the
        // selection before the part itself is disposed.
        clearSel();
        super.dispose();
    }

    /**
     * subclasses can override this, return false if the selection should be ignored
	 */
	public boolean validateId(Object id)
	{
		return true;
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        // Selections are ignored once the content is disposed; a null content, before
        // createPartControl, does not block them.
        if (_content != null)
            if (_content.isDisposed())
                return;
		
		if (selection == null)
			return;
		
		// validateId receives the whole selection object, not an extracted id.
		if (!validateId(selection))
			return;
		
		// Any other selection type is ignored entirely, leaving the current selection, the held
		// selection and _last_selected_part unchanged.
		if ((selection instanceof TestcaseSelection) 
				|| (selection instanceof WebPageSelection)
				|| (selection instanceof TransactionSelection)
				|| (selection instanceof LoadProfileSelection) 
				|| (selection instanceof ResultsSelection)
				|| (selection instanceof PlaybackErrorSelection)
		        || (selection instanceof ReplayErrorSelection))
        {
			// While hidden, each accepted selection overwrites the held one, so only the latest is
			// handled when the view becomes visible again.
			if (_visible)
				handleSelection(selection);
			else
				holdSelection(selection);
            // The source part is recorded even for a held selection, so closing that part also
            // discards the held one.
            _last_selected_part = part;
        }
    }
	
	private void handleSelection(ISelection selection)
	{
		// _selection must be set before subscribeListeners, which reads it to find the repository;
		// clearing the held selection stops partVisible from replaying it.
		_selection = selection;
		_held_selection = null;
        subscribeListeners();
        performUpdate(selection);
	}
	
	private void holdSelection(ISelection selection)
	{
		_held_selection = selection;
	}
	
	private static Repository extractRepository(Object selection)
	{
		// Null for selections that are neither testcase nor load-test selections, in which case
		// subscribeListeners keeps the previous repository listener.
		Repository repository = null;
        if (selection instanceof iTestcaseSelection)
        {
            repository = ((iTestcaseSelection) selection).getRepository();
        }
        else if (selection instanceof iLoadtestSelection)
        {
        	repository = ((iLoadtestSelection) selection).getRepository();
        }
		return repository;
	}
	
	public void subscribeListeners()
    {
		if (_selection != null)
		{
	        Repository repository = extractRepository(_selection);	        
	        if (repository != null)
	        {
	            // The same repository is never registered twice, and switching unregisters from
	            // the old repository first, so item removals from it stop arriving.
	            if (repository != _selected_repository)
	            {
	                if (_selected_repository != null)
	                    _selected_repository.removeRepositoryListener(this);
	                _selected_repository = repository;
	                _selected_repository.addRepositoryListener(this);
	            }
	        }
		}
    }
    
	public void setSelectionMessage(String msg)
	{
		// The label exists only after createPartControl has run.
		_selection_message.setText(msg);
	}

    public void performUpdate(Object selection)
    {
        // Nothing is queued before the body exists or after it is disposed; run repeats the check
        // because disposal can happen while the Updater waits.
        if (_body == null || _body.isDisposed()) 
			return;
		IViewSite view_site = getViewSite();
        if (view_site != null)
            view_site.getShell().getDisplay().asyncExec
                (new WPSelectionView.Updater(selection));
    }

    /**
     * Captures the selection at the time it is queued. Each queued Updater shows its own selection
     * in queue order, unless the view's selection was cleared while it waited.
     */
    class Updater implements Runnable, LengthyOperationListener
    {
        Object _selection;
        public Updater(Object selection)
        {
            _selection = selection;
        }
        public void run()
        {
            // run executes later on the display thread, so the content may have been disposed
            // since this Updater was queued.
            if (_content != null)
            {
                if (_content.isDisposed())
                    return;
            }
            else
                return;
            // The view's selection was cleared meanwhile: its testcase, repository or source part closed.
            if (_selection != null && getSelection() == null)
                return;
            // There are three outcomes: show true with no message puts the content on top, a
            // message puts the pending text on top, and show false puts the no-display text on
            // top.
            String message = null;
            boolean show = false;
            try
            {
                show = showSelection(_selection);
            }
            catch (LengthyOperationException lox)
            {
                // A LengthyOperationException means the data is not ready yet, so the selection is
                // still stored and this Updater is registered to reveal the content on completion.
                show = true;
                message = getUpdatePendingMessage();
                lox.addLengthyOperationListener(this);
            }
            if (show)
            {
                if (message == null)
                {
                    setSelection(_selection);
                    // Relayout happens only when the top pane actually changes.
                    if (_layout.topControl != _content)
                    {
                        _layout.topControl = _content;
                        _body.layout();
                    }
                }
                else
                {
                    // The data is still being prepared, so show the
                    // pending message until the operation completes.
                    setSelection(_selection);
                    _layout.topControl = _message_panel;
                    _selection_message.setText(message);
                    _selection_message.forceFocus();
                    _body.layout();
                }
            }
            else
            {
	            // The text is refreshed even when the message panel is already on top, but focus
	            // and relayout happen only on a switch.
	            _selection_message.setText(getNoDisplayMessage());
                if (_layout.topControl != _message_panel)
                {
                    _layout.topControl = _message_panel;
                    _selection_message.forceFocus();
                    _body.layout();
                }
            }
        }
        /**
         * LengthyOperationListener API
         */
        public void operationCompleted(Object model, Object entry)
        {
            // Completion is matched by identity, so an operation finishing for a replaced or
            // cleared selection does not uncover the content.
            if (getSelection() != _selection)
                return;
            _layout.topControl = _content;
            AsyncUpdater.getInstance().layout(_body);
        }
    }
    
    public void showContent()
    {
        // Subclasses can switch panes directly, and nothing is relaid out when the requested pane
        // is already on top.
        if (_layout.topControl != _content)
        {
            _layout.topControl = _content;
            AsyncUpdater.getInstance().layout(_body);
        }
    }
    
    public void showMessage(String message)
    {   
        // The text is set even when the message panel is already showing.
        _selection_message.setText(message);
        showMessage();
    }
    public void showMessage()
    {
        if (_layout.topControl != _message_panel)
        {
            _layout.topControl = _message_panel;
            AsyncUpdater.getInstance().layout(_body);
        }
    }
    
    public void setSelection(Object selection)
    {
        // This only stores the value, with no listener subscription or display update; Updater.run
        // calls it so the stored selection matches what is shown.
        _selection = selection;
    }
    
    public Object getSelection()
    {
        return _selection;
    }
    
	public abstract String getUpdatePendingMessage();
	/**
	 * Called on the UI thread to display the given selection.
	 * @return true to show the content, false to show the no-display message
	 */
    abstract protected boolean showSelection(Object selection) throws LengthyOperationException;
    
	public abstract String getNoDisplayMessage();

	/**
	 * Subclass hook, called after clearSel, so the selection is already null.
	 */
	protected void testcaseClosed()
	{}

    protected void repositoryClosed()
    {}
    
    /**
     * IPartListener2 API
     */
    public void partActivated(IWorkbenchPartReference partRef)
    {
    }
    public void partBroughtToTop(IWorkbenchPartReference partRef)
    {
    }
    public void partClosed(IWorkbenchPartReference partRef)
    {
        // getPart(false) does not restore a part that was never created, and such a part cannot be
        // the recorded source.
        IWorkbenchPart part = partRef.getPart(false);
        if (part != null)
        {
            if (part == _last_selected_part)
            {
                // Both selections are dropped, so a queued Updater for a non-null selection then
                // returns early because getSelection is null.
                _held_selection = null;
                clearSel();
            }
        }
    }
    public void partDeactivated(IWorkbenchPartReference partRef)
    {
    }
    public void partOpened(IWorkbenchPartReference partRef)
    {
    }
    public void partHidden(IWorkbenchPartReference partRef)
    {
        IWorkbenchPart part = partRef.getPart(false);
        // Only events about this view change its visibility flag.
        if (part == this)
            _visible = false;
    }
    public void partVisible(IWorkbenchPartReference partRef)
    {
        IWorkbenchPart part = partRef.getPart(false);
        if (part == this)
        {
    		_visible = true;
        
    		// handleSelection clears the held selection as it replays it.
    		if (_held_selection != null)
    			handleSelection(_held_selection);
        }
    }
    public void partInputChanged(IWorkbenchPartReference partRef)
    {
    }

    /**
     * ListObserver API
     */
    public void elementsAdded(List alp, int index, int length)
    {
    }
    public void elementsRetained(List storage, Collection testcases)
    {
    }
    public void elementReplaced(List list, int index)
    {
    }
    public void elementsRemoved(List expr_list)
    {
    }
    public void elementsRemoved(List expr_list, Collection testcases)
    {
    }
    public void error(List storage, String message, int index)
    {
    }
	public void elementRemoved(List list, Object object, int index)
	{
        // The repository is matched by identity; clearSel leaves the held selection alone, so the
        // check below discards it separately when it belongs to the removed repository.
        if (object == _selected_repository)
        {
            clearSel();
            repositoryClosed();
        }
		if (_held_selection != null)
		{
			if (object == extractRepository(_held_selection))
				_held_selection = null;
		}
	}
    /**
     * RepositoryListener API
     */
    public void itemAdded(Repository repository, Object item)
    {
    }
    public void itemRemoved(Repository repository, Object item)
    {
    }
    
	public void clearSel()
	{
		// Neither the displayed pane nor the held selection is changed here, and callers that must
		// discard a held selection clear it themselves.
		if (_selected_repository != null)
			_selected_repository.removeRepositoryListener(this);
		_selected_repository = null;
        _selection = null;
    }
    
    private Composite _message_panel;
    private StackLayout _layout;
    private Composite _body;
    private Label _selection_message;
    /**
     * Set only by partVisible and partHidden for this view, and selectionChanged checks it to
     * choose between handling and holding.
     */
    public boolean _visible = false;
	
    public Object _selection;
	public ISelection _held_selection;

    public Repository _selected_repository;
    private volatile IWorkbenchPart _last_selected_part = null;
    private Control _content;
    
	public static boolean _debug_selections = DebugProperties.
        getDebugState("WPSelectionView.showSelections");
}
