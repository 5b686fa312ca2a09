/*
 * Shows the fields of recorded HTTP traffic in an XViewer tree, with optional columns. The show
 * overloads accept a transaction, web page, testcase or field selection and turn each transaction
 * into a field facade: a request facade or a response-only facade, depending on the context. They
 * then call buildAndSetInputAsync, which cancels pending builder jobs, gets a FieldStructure from
 * the structure factory and schedules a FieldViewerInputBuilder job. inputBuildCompleted takes a
 * finished structure and applies input, expansion and selection through AsyncUpdater. The
 * repository and testcase remembered by the show overloads are passed to every listener callback
 * and to the editor dialog.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.ViewManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerTextFilter;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnFilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnsCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.FilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.SortCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.XViewerCustomizeDialog;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.IProgressService;

/**
 * Registers itself in the constructor as its own open and selection listener, and as a listener
 * for customization changes.
 */
public class FieldViewer extends XViewer implements IOpenListener, ISelectionChangedListener, CustomizationChangeListener
{
	public static final String COLUMN_ID_NAME       = "name";
    public static final String COLUMN_ID_TYPE       = "type";
	public static final String COLUMN_ID_DATASOURCE = "datasource";
	public static final String COLUMN_ID_RECORDED_VALUE  = "recorded";
	public static final String COLUMN_ID_AUTHOR  = "author";
	public static final String COLUMN_ID_TIMESTAMP = "timestamp";
	public static final String COLUMN_ID_PAGE  = "pagetitle";
	public static final String COLUMN_ID_TXN = "txntitle";
	public static final String COLUMN_ID_URL = "url";
	
	/**
	 * FieldViewerContext iterates this array to show or hide every column, so a column id left out
	 * of it is never reset by showAllColumns or showOnlyColumn.
	 */
	public static final String COLUMN_IDS[] = {
		COLUMN_ID_NAME, 
		COLUMN_ID_TYPE, 
		COLUMN_ID_DATASOURCE, 
		COLUMN_ID_RECORDED_VALUE,
		COLUMN_ID_AUTHOR,
		COLUMN_ID_TIMESTAMP,
		COLUMN_ID_PAGE,
		COLUMN_ID_TXN,
		COLUMN_ID_URL
	};

	/**
	 * Listeners added through addFieldViewerListener are registered on this dispatcher, and all
	 * callbacks in this class are made through _listener, which the dispatcher supplies.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(FieldViewerListener.class);
	protected FieldViewerListener _listener = (FieldViewerListener) MethodDispatcher.getImplementation(_listener_manger);
	private FieldViewerContext  _context;
	
	/**
	 * Set by the show overloads for transactions, pages and testcases, and cleared by clear. It is
	 * passed unchanged to listeners and to FieldEditorDialog.
	 */
	private Repository _repository;
	private HTTPTestCase _testcase;
	/**
	 * When true, an open event or the Edit action also opens FieldEditorDialog after listeners are
	 * notified.
	 */
	private boolean _edit_on_doubleclick = true;
    private boolean _readonly = false;
    
    /**
     * Stays null until the first inputBuildCompleted. editSelection applies dialog changes to it,
     * and customizationChanged rebuilds from its fields.
     */
    private FieldStructure _current_structure = null;
    private FieldStructureFactory _structure_factory;

    /**
     * Created lazily on the first build as a synchronized list. Iterating over it still needs its
     * own lock, which is why the cancel loop holds it.
     */
    private List<Job> _active_builders;
    
    public FieldViewer(Composite parent, FieldViewerContext context, String viewName)
    {
        // Multi-select with a border, both scrollbars and full-row selection. The factory is built
        // from the view name and the same context.
        super(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION, new FieldViewerFactory(viewName, context));
        _context = context;
        _structure_factory = new FieldStructureFactory(_context);
        
        // Seeds the structure factory with the customization already current, so the first
        // structure built honours it before any change event arrives.
        _structure_factory.setCustomizations(getFieldCustomizeMgr().getCurrentCustData());
        
        setLabelProvider(new FieldLabelProvider(this, _context.isShowRequest()));
        setContentProvider(new FieldContentProvider());
        
        // Applies the tree-only setting to grid lines and headers. It can be called again later to
        // switch layouts.
        setSettings(context);

        addOpenListener(this);
        addSelectionChangedListener(this);
        
        // After this, any customization change rebuilds the input through customizationChanged.
        getFieldCustomizeMgr().addCustomizationChangeListener(this);
    }

    /**
     * Tree-only mode hides both grid lines and column headers; every other mode shows both.
     */
    public void setSettings(FieldViewerContext context)
	{
        if (context.isShowOnlyTree())
        {
            getTree().setLinesVisible(false);
            getTree().setHeaderVisible(false);
        }
        else
        {
            getTree().setLinesVisible(true);
            getTree().setHeaderVisible(true);
        }
    }

    /***************** Overrides ****************/
	
    @Override
    protected CustomizeManager initializeCustomizeManager(IXViewerFactory factory) throws XViewerException
    {
        // getFieldCustomizeMgr relies on this returning a FieldViewerCustomizeManager.
        return new FieldViewerCustomizeManager(this, factory);
    }

    @Override
    public XViewerTextFilter getXViewerTextFilter()
    {
        return new FieldViewerFilter(this);
    }
    
    @Override
    public XViewerCustomizeDialog createCustomizeDialog()
    {
        // Puts the field-specific structure and field-type sections ahead of the standard column,
        // sort, filter and column-filter sections.
        return new XViewerCustomizeDialog(this, new CustomizeDialogUISection[] {
                new StructureUISection(),
                new FieldTypeUISection(),
                new ColumnsCustomUISection(),
                new SortCustomUISection(),
                new FilterCustomUISection(),
                new ColumnFilterCustomUISection() });
    }

    public FieldViewerCustomizeManager getFieldCustomizeMgr()
    {
        return (FieldViewerCustomizeManager)getCustomizeMgr();
    }
    
    /***************** Functionality ****************/
    
    @Override
    public Control getControl()
    {
        // The control is the tree itself, so editSelection opens its dialog on the tree's shell.
        return getTree();
    }

    public void setEditFieldOnDoubleclick(boolean edit_on_doubleclick)
    {
        _edit_on_doubleclick = edit_on_doubleclick;
    }
    
    public void clear()
    {
        // Forgets the repository and testcase before emptying the view, so later callbacks get
        // null for both.
        _repository = null;
        _testcase = null;
        clearInput();
    }
    
    public void clearInput()
    {
        // Does nothing when no input was ever set. Otherwise the input is replaced with an
        // EmptyStructure rather than null.
        if (getInput() == null)
            return;
        
        if (getContentProvider() != null)
        {
            setInput(new EmptyStructure());
        }
    }

    /**
     * Converts the field selection into the facades to preselect, then builds from the input
     * selection. If the input selection is null, the view is only cleared.
     */
    public void show(IStructuredSelection inputSelection, IStructuredSelection fieldSelection)
    {
        clearInput();
        List<FieldFacade> flist = new ArrayList();
        if (fieldSelection != null) {
            for (Object o : fieldSelection.toArray()) {
                // Entries must be FieldFacade or FieldElement; any other type fails this cast.
                FieldFacade field = o instanceof FieldFacade ? (FieldFacade)o : ((FieldElement)o).getField();
                // Unreachable fields are dropped from the preselection. A name-value field is
                // replaced by its natural value, so selecting a name-value pair selects its value
                // facade.
                if (FieldFacades.isReachable(field)) {
                    if (field instanceof NameValueFieldFacade)
                        flist.add(((NameValueFieldFacade)field).getNaturalValue());
                    else
                        flist.add(field);
                }
            }    
        }
        
        buildAndSetInputAsync(inputSelection, new StructuredSelection(flist));
    }
    
    public void show(iTransactionSelection transaction_selection)
    {
        HttpTransaction txn;
        // For playback errors, the error transaction is shown instead of the regular one.
        if (transaction_selection instanceof PlaybackErrorSelection)
            txn = ((PlaybackErrorSelection)transaction_selection).getErrorTransaction();
        else
            txn = transaction_selection.getTransaction();
        
        // With no transaction, this only logs and returns, leaving the previous input, repository
        // and testcase in place.
        if (txn == null)
        {
            Debug.log.out("FieldViewer.setInput() - ??");
            return;
        }
        
        _repository = transaction_selection.getRepository();
        _testcase = transaction_selection.getTestcase();
        
        // A new registry is loaded on every show call, not cached.
        ParserRegistry registry = loadParserRegistry();
        HttpMessageFieldFacade facade = toFieldFacade(txn, registry);
        
        // No field preselection for a single transaction.
        show(new StructuredSelection(facade), null);
    }
	
    public void show(WebPageSelection webpage_selection)
	{
	    _repository = webpage_selection.getRepository();
	    _testcase = webpage_selection.getTestcase();
	    
	    WebPage page = webpage_selection.getWebPage();
        
        ParserRegistry registry = loadParserRegistry();
		
		// Headers-only mode shows just the page transaction. Otherwise every composite transaction
		// becomes one facade; for example, a page with 3 composites yields 3 facades in the input
		// selection.
		if (_context.isShowOnlyHeaders())
		{
		    HttpMessageFieldFacade root = toFieldFacade(page.getPageTransaction(), registry); 
		    show(new StructuredSelection(root), null);
		}
		else
		{
		    ArrayList<HttpMessageFieldFacade> htmlist = new ArrayList(page.getCompositeSize());
		    for (int i=0; i < page.getCompositeSize(); i++) {
                HttpMessageFieldFacade facade = toFieldFacade(page.getTransaction(i), registry);
                htmlist.add(facade);
            }
		    show(new StructuredSelection(htmlist), null);
		}
	}
	
    public void show(TestcaseSelection testcase_selection)
    {
        ArrayList<HttpMessageFieldFacade> htmlist = new ArrayList();
        _repository = testcase_selection.getRepository();
        _testcase = testcase_selection.getTestcase();
        
        ParserRegistry registry = loadParserRegistry();  
        // Flattens every transaction of every page in page order. For example, pages with 3 and 4
        // composites give 7 facades, and since 7 is not over 100 no progress dialog is shown.
        for (int j=0; j < _testcase.getNumberPages(); j++) { 
            WebPage page = _testcase.getPage(j);
            for (int i=0; i < page.getCompositeSize(); i++) 
                htmlist.add(toFieldFacade(page.getTransaction(i), registry));   
        }
        show(new StructuredSelection(htmlist), null);
    }

    private ParserRegistry loadParserRegistry() {
        return new ParserRegistryConfiguration().getParserRegistry();
    }
    
    private HttpMessageFieldFacade toFieldFacade(HttpTransaction txn, ParserRegistry registry) {
        // Request mode wraps the whole transaction; response mode wraps only txn.getResponse().
        return !_context.isShowRequest()
            ? new HttpMessageFieldFacade(txn.getResponse(), registry)
            : new HttpRequestFieldFacade(txn, registry);
    }
	
    public List<CustomizeData> getCustomizations() throws Exception 
    {
        return getCustomizeMgr().getSavedCustDatas();
    }

    public CustomizeData getTableDefaultCustomization()
    {
        return getCustomizeMgr().getTableDefaultCustData();
    }

    public void setCustomization(CustomizeData custom)
    {
        getCustomizeMgr().loadCustomization(custom);
    }

    public void setReadOnly(boolean readonly)
    {
        _readonly = readonly;
    }

	/**
	 * Listeners get onOpen first, and only for structured selections; the dialog opens afterwards
	 * only if double-click editing is enabled.
	 */
	public void editSelection(ISelection selection)
	{		
	    if (selection instanceof StructuredSelection)
        {
            _listener.onOpen((StructuredSelection)selection, _repository, _testcase);
        }
        
		if (_edit_on_doubleclick)
		{
		    FieldEditorDialog dlg = new FieldEditorDialog(getControl().getShell(), (StructuredSelection)selection, _repository, _testcase, _readonly);
		    if (dlg.open() == Window.OK)
		    {
                // On OK, only the changed fields collected by the dialog are pushed into the
                // current structure, with this viewer passed along.
                _current_structure.updateElements(dlg.getFieldChanges().values(), this);
		    }
		}
	}
	
	 public void showSelectionInEditor(ISelection selection)
	{
        // Only notifies listeners; the selection is cast without a type check.
        _listener.onShowInEditor((StructuredSelection)selection, _repository, _testcase);
	}
	
	@Override
	protected boolean showAllItemsFilteredMessageInRed()
	{
	    // Returning false keeps the "all items filtered" message out of red.
	    return false;
	}
	 
	/********** Events *********/
	
    public void open(OpenEvent event)
    {
        // Open events from the viewer go through the same path as the Edit menu action.
        editSelection(event.getSelection());
    }
    
    @Override
    public void selectionChanged(SelectionChangedEvent event) 
    {
        ISelection sel = event.getSelection();
        // Non-structured selections reach no listener.
        if (sel instanceof StructuredSelection)
        {
            _listener.onSelection((StructuredSelection)sel, _repository, _testcase);
        }
    }
    
    public void addFieldViewerListener(FieldViewerListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    public void removeFieldViewerListener(FieldViewerListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    public void launchCustomizeDialog()
    {
        getCustomizeMgr().handleTableCustomization();
    }
    
    
    /********** Tree Building *************/
    
    public void buildAndSetInputAsync(IStructuredSelection transaction_selection, 
            StructuredSelection field_selection)
    {
        if (_active_builders == null)
            _active_builders = Collections.synchronizedList(new ArrayList<Job>());
        
        // cancel any currently running jobs
        synchronized (_active_builders)
        {
            for (Job bldr : _active_builders)
                bldr.cancel();
            _active_builders.clear();
        }

        // Pending builders have already been cancelled here, so a null input empties the view
        // without a late job overwriting it.
        if (transaction_selection == null)
        {
            clearInput();
            return;
        }
        
        FieldStructure structure = _structure_factory.getFieldStructure(transaction_selection, _testcase);        
        FieldViewerInputBuilder bldr = new FieldViewerInputBuilder(this, field_selection, structure);
        
        // Only inputs with more than 100 items get a progress dialog. For example, 150
        // transactions show the dialog and 100 do not; the job is scheduled either way.
        boolean run_in_background = transaction_selection.size() > 100;
        if (run_in_background)
        {
            IProgressService service = ViewManager.getInstance().getFieldsView().getViewSite().getService(IProgressService.class);
            service.showInDialog(getTree().getShell(), bldr);
        }
        
        bldr.setPriority(Job.LONG);
        
        // Added before scheduling, so a following call can find and cancel it even if it has not
        // started yet.
        _active_builders.add(bldr);
        bldr.schedule();
    }

    public void inputBuildCompleted(FieldStructure structure, IStructuredSelection selection, FieldViewerInputBuilder bldr)
    {
        // Removing the finished builder keeps the list to jobs that can still be cancelled.
        _active_builders.remove(bldr);
        
        _current_structure = structure;
        
        // Input, expansion and selection all go through AsyncUpdater rather than being set on the
        // tree directly here.
        AsyncUpdater.getInstance().setViewerInput(this, structure);
        
        // Only one expansion rule applies, in this order: expand-all to level 100, then headers
        // view to level 2 under the header root, then name-value children to level 2; otherwise
        // nothing is expanded.
        if (_context.isExpandAll())
        {
            AsyncUpdater.getInstance().setViewerExpansion(this, 100, null);
        }
        else if (_context.isHeadersView())
        {   
            FieldElement header_root = null;
            
            FieldElement[] roots = structure.getRoots();
            // If several roots hold a HeaderSetFacade, the last one wins. If none does,
            // header_root stays null.
            for (FieldElement elem : roots)
            {
                if (elem.getField() instanceof HeaderSetFacade)
                    header_root = elem;
            }
            
            AsyncUpdater.getInstance().setViewerExpansion(this, 2, header_root); //for automatic expansion of fields headerset
        }
        else if (_context.isShowNvpChildrenInTree())
        {
            int level = 2;
            AsyncUpdater.getInstance().setViewerExpansion(this, level, null);
        }
        
        // Selection.
        Iterator itr =  selection.iterator();
        // Each requested FieldFacade is mapped to its element in the new structure, and other
        // selected objects are skipped. No selection is applied when nothing matched.
        List<FieldElement> selected = new ArrayList();
        while(itr.hasNext())
        {
            Object element = itr.next();
            if (element instanceof FieldFacade)
                selected.add(structure.findElement( (FieldFacade) element));
        }
        
        if (selected.size() > 0)
        {
            StructuredSelection fields = new StructuredSelection(selected.toArray());
            AsyncUpdater.getInstance().setViewerSelection(this, fields);
        }
        
        // Listeners are told the display is complete once the input, expansion and selection
        // updates have been handed to AsyncUpdater.
        _listener.displayComplete();
    }
    
    /********** Customizations *********/
    @Override
    public void customizationChanged(FieldViewerCustomizeData custom)
    {
        // The factory must get the new customization before the rebuild, because
        // buildAndSetInputAsync asks it for the structure.
        _structure_factory.setCustomizations(custom);
        IStructuredSelection current_selection;
        if (_current_structure != null) {
            current_selection = _current_structure.getFields();
        }
        else {
            // An empty selection is used instead of null, so the rebuild goes ahead (with no
            // items) rather than taking the clear-input branch.
            current_selection = new StructuredSelection();
        }  
        buildAndSetInputAsync(current_selection, new StructuredSelection());
    }
    
}
