/*
 * Shows the actors attached to the HTTP transactions of the current test case selection, with one
 * tab per actor list (filters, validators, extractors, transaction processors) and Add, Remove,
 * Edit, Copy, Cut and Paste actions. A selection reaches showSelection, which stores the selected
 * element and a title and then calls refreshTable; that method resets the table handler, walks the
 * element recursively to collect actors from each transaction, and rewrites the heading. Switching
 * tabs runs TableActivator, which swaps the handler's list provider and builds a fresh table. The
 * actions share _table_handler and _clipboard, and their enabled states depend on the table
 * selection, the creation target and whether the repository is writable.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.BaseMenuCreator;
import com.dalvinia.jface.CompoundAction;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

/**
 * View registered with the RefreshManager, so refreshNow can be called from outside as well as
 * after selection and tab changes.
 */
public class ActorsView extends TestcaseSelectionView implements RefreshManager.Refreshable
    {
    /**
     * Actions are built before any widget exists; their runnables read _table_handler only when
     * run, and that field is assigned in createView, so none of them may run before the view is
     * created.
     */
    public ActorsView()
        {
        _add_action = new RunnerAction( new Runnable() {
            public void run()
                {
                // The creation target is recomputed at click time, so the toolbar button creates
                // for whatever is selected now; when the provider returns null, nothing opens.
                ActorCreationOption<?> first_option =
                _table_handler.getListProvider().getFirstCreationOption( getActorCreationTarget() );
                if (first_option != null)
                    openCreateActor( first_option );
                }
            } );
        // initAction leaves every action disabled; refreshTable and the table selection listener
        // enable them later.
        initAction( _add_action, "Add", "add_button.gif", "add_button-disabled.gif" );
        // The drop-down lists every creation option of the current tab, while a plain click on the
        // button uses only the first option.
        _add_action.setMenuCreator( new AddMenuCreator() );

        _del_action = new RunnerAction( new Runnable() {
            public void run()
                {
                _table_handler.removeSelectedAssignments();
                }
            } );
        initAction( _del_action, "Remove", "delete_button.gif", "delete_button-disabled.gif" );

        _edit_action = new EditAction();
        initAction( _edit_action, "Edit", "edit.gif", null );

        _copy_action = new CopyAction();
        // Cut combines the copy action with the remove action, so the selected assignments go to
        // the clipboard before they are removed.
        _cut_action = new CompoundAction( _copy_action, _del_action );

        _paste_action = new PasteAction();
        // Registered here and not in createView, so the view is known to the RefreshManager from
        // construction on.
        RefreshManager.getInstance().addRefreshable( this );
        }

    public String getToolTipForTitle()
        {
        return _title_tooltip;
        }

    public Control createView( Composite parent )
        {
        Composite comp = new Composite( parent, SWT.NONE );
        comp.setLayout( new BorderLayout( 0, 2 ) );

        _heading_label = new Label( comp, SWT.LEFT );
        _heading_label.setLayoutData( BorderLayout.NORTH );

        // The handler is created once per view and reused for every tab; only its list provider
        // changes on a tab switch.
        _table_handler = new ActorsTableHandler( _edit_action );
        _clipboard = new Clipboard( comp.getDisplay() );

        CTabFolder folder = new CTabFolder( comp, SWT.BOTTOM );
        folder.setLayoutData( BorderLayout.CENTER );
        // Owned by this view and released in dispose; the extractor tab receives it for its
        // disabled icons.
        _disabled_images = new ImageRegistry( comp.getDisplay() );

        // The filter tab is left out when virtual users run with datasources, so tab indexes shift
        // by one in that mode.
        if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources())
            createTab( folder, new ActorListProvider<>( "filter.gif",
                ActorListAccessor.FILTERS ) );

        // The validators tab offers three creation options: a reflectively created content
        // validator dialog, a freeform status validator and a size validator.
        createTab( folder, new ActorListProvider<>( "validators.gif",
            ActorListAccessor.VALIDATORS,
            new ReflectiveCreationOption<>(
                ContentValidatorCreationDialog.class ),
            new FreeformStatusValidatorCreationOption(),
            new SizeValidatorCreationOption() ) );

        createTab( folder, new ExtractorListProvider( _disabled_images ) );
        // When the cookie processor is unavailable, the provider receives null in place of that
        // option.
        createTab(
            folder,
            new ActorListProvider<>(
                "txn-processor.gif",
                ActorListAccessor.TRANSACTION_PROCESSORS,
                new ReflectiveCreationOption<>(
                    PageRefreshProcessorCreationDialog.class ),
                (SystemProperties.getInstance().isCookieProcessorAvailable()
                    ? new CookieProcessorCreationOption() : null ) ) );

        // SWT notifies listeners in the order they were added, so TableActivator sets the tab's
        // list provider before the tippers handle the same event.
        folder.addSelectionListener( new TableActivator() );
        folder.addSelectionListener( new ActionTipper( _edit_action, "edit" ) );
        folder.addSelectionListener( new ActionTipper( _add_action, "add" ) );
        folder.addSelectionListener( new ActionTipper( _del_action, "delete" ) );
        // Selecting a tab programmatically does not notify listeners in SWT, so the default tab is
        // activated by a synthetic event that builds the first table.
        selectDefaultTab( folder );

        IActionBars action_bars = getViewSite().getActionBars();

        IToolBarManager tool_bar_manager = action_bars.getToolBarManager();
        tool_bar_manager.add( _edit_action );
        tool_bar_manager.add( _add_action );
        tool_bar_manager.add( _del_action );

        // Routes the workbench Delete, Copy, Cut and Paste commands to this view's actions while
        // the view is active.
        action_bars.setGlobalActionHandler( ActionFactory.DELETE.getId(), _del_action );
        action_bars.setGlobalActionHandler( ActionFactory.COPY.getId(), _copy_action );
        action_bars.setGlobalActionHandler( ActionFactory.CUT.getId(), _cut_action );
        action_bars.setGlobalActionHandler( ActionFactory.PASTE.getId(), _paste_action );

        return comp;
        }

    public String getHelpContextId()
        {
        return "com.dalvinia.analyzer.help.actors_view";
        }

    /**
     * @param creation_option indicates which kind of actor is created and how
     */
    void openCreateActor( ActorCreationOption<?> creation_option )
        {
        // Actors are created on the current creation target, which may be null when a test case is
        // selected; the Add action is disabled in that case.
        _table_handler.createActor(
            getViewSite(), getActorCreationTarget(), getSelectedTestCase(),
            getSelectedRepository(), creation_option );
        }

    void openEditActor( SourceActorAssignment actor )
        {
        // Uses the transaction stored in the assignment rather than the creation target, so actors
        // remain editable when a page with several transactions or a whole test case is selected.
        _table_handler.editActor(
            getViewSite(),
            actor._transaction,
            getSelectedTestCase(),
            getSelectedRepository(),
            _table_handler.getListProvider().getEditOptionFor( actor ),
            actor );
        }

    /**
     * The provider is stored as the tab's data; TableActivator reads it back from the event item.
     */
    private static void createTab(
        CTabFolder parent,
        ActorListProvider<?> action_provider )
        {
        CTabItem tab = new CTabItem( parent, SWT.NONE );
        tab.setImage( action_provider.getBaseIconImage() );
        tab.setText( action_provider.getName() );
        tab.setData( action_provider );
        }

    /**
     * Needs at least one tab, which holds because the validator, extractor and processor tabs are
     * always created.
     */
    private static void selectDefaultTab( CTabFolder parent )
        {
        parent.setSelection( 0 );
        CTabItem first_tab = parent.getItem( 0 );

        final Event event = new Event();
        event.type = SWT.Selection;
        event.item = first_tab;
        event.widget = parent;
        parent.notifyListeners( event.type, event );
        }

    /**
     * One column holding the actor title text.
     */
    static ColumnData[] createColumnData()
        {
        return new ColumnData[] {
                new ColumnData(
                    TextFactory.getText( "ActorsView.actor_title" ), false, 100, false, true,
                    true, SWT.LEFT ),
        };
        }

    /**
     * Only test case selections are accepted; showSelection casts its id to iTestcaseSelection.
     */
    public boolean validateId( Object id )
        {
        return id instanceof iTestcaseSelection;
        }

    /**
     * A transaction is its own target, and a web page targets its page transaction; a test case, a
     * replay or no selection gives null, which disables Add and Paste.
     */
    HttpTransaction getActorCreationTarget()
        {
        if (_selected_element instanceof HttpTransaction)
            return (HttpTransaction)_selected_element;
        if (_selected_element instanceof WebPage)
            return ((WebPage)_selected_element).getPageTransaction();
        return null;
        }

    /**
     * Returns whether there is anything to show: a replay selection or a selection with a null
     * element gives false.
     */
    public boolean showSelection( Object id )
        {
        _selection_title = null;
        iTestcaseSelection testcase_selection = (iTestcaseSelection)id;
        // Replays show no actors, so the element is cleared even though the selection has a
        // repository.
        if (testcase_selection.isReplay())
            {
            _selected_element = null;
            }
        else if (id instanceof TransactionSelection)
            {
            TransactionSelection xaction_selection = (TransactionSelection)id;
            _selected_element = xaction_selection._transaction;
            if (_selected_element != null)
                _selection_title = xaction_selection.getTestcase().getTitle(
                    xaction_selection._transaction );
            }
        else if (id instanceof WebPageSelection)
            {
            WebPageSelection page_selection = (WebPageSelection)id;
            _selected_element = page_selection._webpage;
            if (_selected_element != null)
                {
                // A page with exactly one transaction is narrowed to that transaction: for a page
                // of composite size 1, the element becomes transaction 0 and the title is that
                // transaction's title instead of the page's.
                if (page_selection._webpage.getCompositeSize() == 1)
                    {
                    _selected_element = page_selection._webpage.getTransaction( 0 );
                    _selection_title = page_selection.getTestcase().getTitle(
                        (HttpTransaction)_selected_element );
                    }
                else
                    {
                    _selection_title = page_selection.getTestcase().getTitle(
                        page_selection._webpage );
                    }
                }
            }
        else if (id instanceof TestcaseSelection)
            {
            TestcaseSelection testcase_sel = (TestcaseSelection)id;
            _selected_element = testcase_sel._testcase;
            _selection_title = testcase_sel._testcase.getName();
            }
        // The table is refreshed before the paste state is updated, and both use the new element.
        refreshTable();
        _paste_action.updateEnabledState();
        return _selected_element != null;
        }

    public void clearSel()
        {
        super.clearSel();
        // Later refreshes have no actors, creation target or repository to show.
        _selected_element = null;
        _selection_title = null;
        _paste_action.updateEnabledState();
        }

    /**
     * The RefreshManager may call this after the view's widgets are disposed; the heading label
     * serves as the marker for that.
     */
    public void refreshNow()
        {
        if (!_heading_label.isDisposed())
            refreshTable();
        }

    /**
     * Rebuilds the table for the current element and tab; Edit and Remove start disabled because
     * resetting the input drops the table selection, and they come back through selectionChanged.
     */
    void refreshTable()
        {
        _edit_action.setEnabled( false );
        // Disposing the menu makes the Add drop-down rebuild its items, with their enabled states,
        // for the current target on its next use.
        _add_action.getMenuCreator().dispose();
        // Add needs both a creation option for the target and a writable repository; it stays
        // disabled for a read-only repository even when options exist.
        _add_action.setEnabled(
            (_table_handler.getListProvider().getFirstCreationOption( getActorCreationTarget() ) != null)
                && getSelectedRepository().isWriteEnabled() );
        _del_action.setEnabled( false );
        // Order matters: reset clears the old actors, processTestElement adds actors from every
        // transaction under the element, and refreshInput shows the result.
        _table_handler.resetInput();
        processTestElement( _selected_element );
        _table_handler.refreshInput();
        // The heading format receives the tab name as argument 0 and the selection title as
        // argument 1, which is null after clearSel or a replay.
        _heading_label.setText(
            _heading_format.format(
                new Object[]
                {
                        _table_handler.getListProvider().getName(), _selection_title, }) );
        }

    /**
     * Recursive walk: a wrapper is unwrapped first, a transaction adds its actors, and a composite
     * recurses into each child; for example, a test case visits its pages and then each page's
     * transactions. Null and other types add nothing.
     */
    private void processTestElement( Object testcase_element )
        {
        if (testcase_element instanceof CompositeWrapper)
            testcase_element = ((CompositeWrapper)testcase_element).getWrappedObject();
        if (testcase_element instanceof HttpTransaction)
            _table_handler.includeActors( (HttpTransaction)testcase_element );
        else if (testcase_element instanceof iComposite)
            {
            for (Enumeration comp_enum = ((iComposite)testcase_element).getChildren(); comp_enum.hasMoreElements();)
                processTestElement( comp_enum.nextElement() );
            }
        }

    /**
     * Casts the current selection; this relies on validateId having limited selections to
     * iTestcaseSelection.
     */
    Repository getSelectedRepository()
        {
        return ((iTestcaseSelection)getSelection()).getRepository();
        }

    HTTPTestCase getSelectedTestCase()
        {
        return ((iTestcaseSelection)getSelection()).getTestcase();
        }

    public String getNoDisplayMessage()
        {
        return _no_display_message;
        }

    /**
     * Builds the Add drop-down with one item per creation option of the current tab; items that
     * are not enabled for the current target stay visible but greyed.
     */
    class AddMenuCreator extends BaseMenuCreator
        {
        protected void populateMenu( Menu menu )
            {
            Collection<? extends ActorCreationOption<?>> options =
                _table_handler.getListProvider().getCreationOptions();

            MenuItem first_enabled = null;
            HttpTransaction target = getActorCreationTarget();
            for (ActorCreationOption<?> creation_option : options)
                {
                MenuItem item = new MenuItem( menu, SWT.NONE );
                item.setData( creation_option );
                item.setText( creation_option.getDescription().toString() );
                item.setEnabled( creation_option.isEnabledFor( target ) );
                // The first enabled item becomes the menu default; when no item is enabled there
                // is no default.
                if ((first_enabled == null) && item.isEnabled())
                    first_enabled = item;
                item.addSelectionListener( _menu_launcher );
                }
            if (first_enabled != null)
                menu.setDefaultItem( first_enabled );
            }

        /**
         * One listener serves every item and reads the option from the item's data.
         */
        private final SelectionListener _menu_launcher = new SelectionAdapter() {
            public void widgetSelected( SelectionEvent e )
                {
                ActorCreationOption<?> option = (ActorCreationOption<?>)e.widget.getData();
                openCreateActor( option );
                }
            };
        }

    /**
     * Edits the first selected assignment; selectionChanged enables this only for a single
     * selection whose list provider has an edit option.
     */
    class EditAction extends Action
        {
        public void run()
            {
            edit( _table_handler.getSelectedAssignments().getFirstElement() );
            }

        public void edit( Object selection )
            {
            openEditActor( (SourceActorAssignment)selection );
            }
        }

    /**
     * Puts the selected actors on the clipboard in two formats: plain text with one description
     * per line, and the actor array itself for pasting.
     */
    class CopyAction extends Action
        {
        public void run()
            {
            IStructuredSelection selection = _table_handler.getSelectedAssignments();
            Class<?> actor_class = _table_handler.getListProvider().getListAccessor().getActorType();
            // The array's element type is the current tab's actor type, so on the Paste side
            // shouldBeEnabled can tell which tab the actors came from through the component type.
            Actor[] descriptions = (Actor[])Array.newInstance( actor_class, selection.size() );

            int pos = 0;
            for (Iterator iterator = selection.iterator(); iterator.hasNext();)
                {
                ActorAssignment actor_assignment = (ActorAssignment)iterator.next();
                descriptions[pos++] = actor_assignment._actor;
                }

            StringBuilder text_buff = new StringBuilder( 100 );
            for (Actor description : descriptions)
                text_buff.append( description.getDescription() ).append( Utils.EOL );
            Object[] clipboard_contents =
            { text_buff.toString(), descriptions };
            _clipboard.setContents(
                clipboard_contents,
                new Transfer[]
                {
                        TextTransfer.getInstance(), ObjectTransfer.getInstance(), } );
            // Copying can enable Paste at once, but only when there is a creation target and the
            // repository is writable.
            if (getActorCreationTarget() != null)
                _paste_action.setEnabled( getSelectedRepository().isWriteEnabled() );
            }
        }

    /**
     * Pastes the clipboard's actor array onto the current creation target; shouldBeEnabled has
     * already checked its type.
     */
    class PasteAction extends Action
        {
        public void run()
            {
            _table_handler.addActors(
                getActorCreationTarget(),
                (Actor[])_clipboard.getContents( ObjectTransfer.getInstance() ) );
            }

        public void updateEnabledState()
            {
            setEnabled( shouldBeEnabled() );
            }

        /**
         * Paste needs a creation target, actor contents on the clipboard, an array whose element
         * type fits the current tab's actor type, and a writable repository; for example, an array
         * copied from one tab is rejected on a tab whose actor type is not assignable from that
         * array's element type.
         */
        private boolean shouldBeEnabled()
            {
            if (getActorCreationTarget() == null)
                return false;
            Object contents = _clipboard.getContents( ObjectTransfer.getInstance() );
            if (contents == null)
                return false;
            Class<?> trans_class = contents.getClass();
            if (trans_class.isArray()
                && _table_handler.getListProvider().getListAccessor().getActorType().isAssignableFrom(
                    trans_class.getComponentType() ))
                {
                return getSelectedRepository().isWriteEnabled();
                }
            return false;
            }
        }

    /**
     * Releases the resources this view owns and nulls the fields, so a second dispose skips them.
     */
    public void dispose()
        {
        _selected_element = null;
        if (_clipboard != null)
            {
            _clipboard.dispose();
            _clipboard = null;
            }
        if (_disabled_images != null)
            {
            _disabled_images.dispose();
            _disabled_images = null;
            }
        super.dispose();
        }

    /**
     * Holds a transaction, web page or test case from showSelection, or null; the actor walk and
     * the creation target are both derived from it.
     */
    Object _selected_element = null;
    private Label _heading_label;
    final Action _add_action, _del_action;
    final EditAction _edit_action;
    final CopyAction _copy_action;
    final PasteAction _paste_action;
    final Action _cut_action;
    private ImageRegistry _disabled_images;
    Clipboard _clipboard;
    ActorsTableHandler _table_handler;
    private String _selection_title;

    /**
     * Runs on every tab switch: it disposes the previous table, installs the tab's list provider
     * and creates a new table and viewer in the tab.
     */
    class TableActivator extends SelectionAdapter implements ISelectionChangedListener
        {
        /**
         * Builds a new table for the selected tab, replacing the previous one
         */
        public void widgetSelected( SelectionEvent e )
            {
            if (_last_table != null)
                _last_table.dispose();
            _table_handler.setListProvider( (ActorListProvider<?>)e.item.getData() );
            CTabItem item = (CTabItem)e.item;
            Composite comp = item.getParent();
            _last_table = _table_handler._table_manager.createTable( comp, createColumnData(),
                SWT.FULL_SELECTION | SWT.MULTI, false );
            item.setControl( _last_table );
            ISelectionProvider viewer = _table_handler._table_manager.getViewer();
            refreshTable();
            // A synthetic empty selection disables Edit, Remove and Copy until the user selects
            // rows in the new table.
            selectionChanged( new SelectionChangedEvent( viewer, StructuredSelection.EMPTY ) );
            // Each new viewer gets this listener, since the previous viewer went away with its
            // table.
            viewer.addSelectionChangedListener( this );
            _paste_action.updateEnabledState();
            }

        public void selectionChanged( SelectionChangedEvent event )
            {
            // Enable or disable Edit, Remove and Copy depending on the selection
            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
            int sel_count = selection.size();
            _edit_action.setEnabled(
                sel_count == 1
                    && (_table_handler.getListProvider().getEditOptionFor(
                        (SourceActorAssignment)selection.getFirstElement() ) != null) );
            // Remove requires a writable repository, while Copy works with read-only repositories
            // too.
            _del_action.setEnabled( (sel_count >= 1) && getSelectedRepository().isWriteEnabled() );
            _copy_action.setEnabled( sel_count >= 1 );
            }

        /**
         * The table built for the last selected tab; it is disposed when the next tab is
         * activated.
         */
        private Table _last_table = null;
        }

    /**
     * The action id is the view ID, '#' and the text key, for example ID + "#Add"; the disabled
     * icon is set only when a name is given, and the action starts disabled.
     */
    private static void initAction( Action action, String text_key, String icon_name,
        String disabled_icon_name )
        {
        action.setText( TextFactory.getText( text_key ) );
        action.setId( ID + '#' + text_key );

        ImageDescriptor img_desc = getImageDescriptor( icon_name );
        action.setImageDescriptor( img_desc );
        if (disabled_icon_name != null)
            {
            img_desc = getImageDescriptor( disabled_icon_name );
            action.setDisabledImageDescriptor( img_desc );
            }
        action.setEnabled( false );
        }

    private static ImageDescriptor getImageDescriptor( String icon_name )
        {
        return ImageDescriptor.createFromImage( WPImageCache.getInstance().getImage( icon_name ) );
        }

    /**
     * Formats the heading from the tab name and the selection title.
     */
    private final MessageFormat _heading_format = new MessageFormat(
        TextFactory.getText( "ActorsView.heading_format" ) );

    private final String _title_tooltip = TextFactory.getText( "ActorsView.title_tooltip" );
    private final String _no_display_message = TextFactory.getText( "ActorsView.no_display" );

    public static final String ID = "com.dalvinia.plugin.wpicore.actors.ActorsView";
    /**
     * Derived from this class's name with ".ActorAnnotation" appended.
     */
    public static final String ACTOR_ANNOTATION_TYPE =
    ActorsView.class.getName() + ".ActorAnnotation";
    }
