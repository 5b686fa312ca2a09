/*
 * Builds an embedded preference page that edits several testcase run settings. These are which of
 * its web pages the testcase restarts from and runs to, an optional loop-iteration limit, when
 * user state is reset, and whether dataset lifespans are adjusted. The owning dialog calls
 * initialLayout to build the widgets and later okPressed to commit them. Radio and combo
 * selections arrive at widgetSelected, which enables the matching page combo and re-validates,
 * reporting the outcome to the ValidationListener given at construction. okPressed turns the
 * widget state into one compound command and executes it.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.command.Command;
import com.aldelix.command.CompoundCommand;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.command.AdjustDataSetLifespanCommand;
import com.aldelix.trainer.command.TestCaseConfigurationCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.tcloops.FixedIterationLoopCondition;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ValidationListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Allows configuring of the user's start page.
 */
public class TestcaseRestartPage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener {
    /**
     * noDefaultAndApplyButton has to run here, before any control exists, because PreferencePage
     * decides whether to add its Restore Defaults and Apply buttons when createControl runs.
     */
    public TestcaseRestartPage(Repository repository, HTTPTestCase httptc, ValidationListener listener) {
        _listener = listener;
        
        _testcase = httptc;
        _repository = repository;

        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
        noDefaultAndApplyButton();
    }

    /**
     * PreferencePage.createControl calls createContents, so this is how the page is built outside
     * a preference dialog. It returns the page's top-level control.
     */
    public Control initialLayout(Composite parent)
    {
        super.createControl(parent);
        return getControl();
    }

    public void init(IWorkbench workbench) {
    }
    
    /**
     * When there is no testcase, only an empty composite is built and none of the widget fields is
     * assigned.
     */
    protected Control createContents( Composite parent_composite)
    {
        Composite composite = new Composite(parent_composite, SWT.NONE);
        composite.setLayoutData( new GridData( GridData.FILL_BOTH));
        composite.setLayout( new GridLayout(1, false));
        composite.setData(this);
        
        if ( _testcase == null ) 
        {
            return getControl();
        }

        Label description = new Label( composite, SWT.NONE);
        description.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, false, false));
        description.setText( TextFactory.getText( "TestcaseRestartPage.description" ) + " " + ( _testcase== null? "invalid testcase" : _testcase.getName() ) );
        
        GridData gd = new GridData( SWT.BEGINNING, SWT.TOP, true, false );
        gd.verticalIndent=5;
        
        Group group = new Group( composite, SWT.NONE );
        group.setLayout( new GridLayout(2,false) );
        group.setText( TextFactory.getText("TestcaseRestartPage.restart_header") );
        group.setLayoutData( gd );
        
        // Restart options
        
        _restart_beginning = new Button(group, SWT.RADIO);
        _restart_beginning.setText( TextFactory.getText( "Beginning" ) );
        _restart_beginning.setSelection( ! _testcase.isOverrideRestartPage() );
        _restart_beginning.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, false, false, 2, 1 ) );
        _restart_beginning.addSelectionListener( this );
        
        _restart_page = new Button(group, SWT.RADIO);
        _restart_page.setText( TextFactory.getText("Web_Page") );
        _restart_page.setSelection( _testcase.isOverrideRestartPage() );
        _restart_page.addSelectionListener( this );
        // Choosing a specific page is possible only when the testcase has at least one child page.
        // The combo is likewise enabled only when this radio is both enabled and selected.
        _restart_page.setEnabled( _testcase.getCompositeSize() > 0 );
        _restart_page.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, false, false, 1, 1) );
        
        _restart_page_choice = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        _restart_page_choice.setEnabled( _restart_page.isEnabled() && _restart_page.getSelection() );
        // Titles are added in the testcase's child order, so a combo index equals the page's
        // position among the children and is passed straight back as the restart page index.
        Enumeration pageList = _testcase.getChildren();
        while( pageList.hasMoreElements())
        {
            WebPage page = (WebPage) pageList.nextElement();
            _restart_page_choice.add( _testcase.getTitle( page ) );
        }
        int restartPageIndex = _testcase.getRestartPageIndex();
        // An out-of-range stored index, such as -1 or one past the last page, leaves the combo
        // with no selection, and getSelectionIndex then returns -1.
        if ( 0 <= restartPageIndex && restartPageIndex < _restart_page_choice.getItemCount() )
            _restart_page_choice.select( _testcase.getRestartPageIndex() );
        _restart_page_choice.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false, 1, 1) );
        _restart_page_choice.addSelectionListener( this );
        
        // And the run to options...
        
        Group g = new Group( composite, SWT.NONE );
        g.setLayout( new GridLayout(2,false) );
        g.setText( TextFactory.getText("TestcaseRestartPage.runto_header") );
        g.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, true, false ) );
        
        _runto_end = new Button(g, SWT.RADIO);
        _runto_end.setText( TextFactory.getText( "End" ) );
        _runto_end.setSelection( ! _testcase.isOverrideRuntoPage() );
        _runto_end.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, false, false, 2, 1 ) );
        _runto_end.addSelectionListener( this );
        
        _runto_page = new Button(g, SWT.RADIO);
        _runto_page.setText( TextFactory.getText("Web_Page") );
        _runto_page.setSelection( _testcase.isOverrideRuntoPage() );
        _runto_page.addSelectionListener( this );
        _runto_page.setEnabled( _testcase.getCompositeSize() > 0 );
        _runto_page.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, false, false, 1, 1) );
        
        _runto_page_choice = new Combo(g, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        _runto_page_choice.setEnabled( _runto_page.isEnabled() && _runto_page.getSelection() );
        pageList = _testcase.getChildren();
        while( pageList.hasMoreElements())
        {
            WebPage page = (WebPage) pageList.nextElement();
            _runto_page_choice.add( _testcase.getTitle(page) );
        }
        
        int runtoPageIndex = _testcase.getRuntoPageIndex();
        if ( 0 <= runtoPageIndex && runtoPageIndex < _runto_page_choice.getItemCount() )
            _runto_page_choice.select( _testcase.getRuntoPageIndex() );
        
        _runto_page_choice.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false, 1, 1) );
        _runto_page_choice.addSelectionListener( this );
        
        Composite limitgroup = new Composite( composite, SWT.NONE );
        RowLayout limitlayout = new RowLayout( SWT.HORIZONTAL );
        limitlayout.center = true;
        limitgroup.setLayout( limitlayout );
        limitgroup.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
        
        _loop_count_limit_active = new Button( limitgroup, SWT.CHECK );
        _loop_count_limit_active.setText( TextFactory.getText( "TestcaseRestartPage.iteration_limit") );
        _loop_count_limit_active.setSelection( _testcase.getLoopIterationLimit() > 0 );
        
        _loop_count_limit = new Spinner( limitgroup, SWT.BORDER );
        // Arguments are selection, minimum 1, maximum Integer.MAX_VALUE, no digits, step 1 and
        // page step 100. A stored limit of 0 means no limit, so the spinner shows 1 and the check
        // box starts cleared.
        _loop_count_limit.setValues( Math.max( 1, _testcase.getLoopIterationLimit() ) , 1, Integer.MAX_VALUE, 0, 1, 100);

        SelectionAdapter limitenabler = new SelectionAdapter() 
        { 
            public void widgetSelected( SelectionEvent event )
            {
                _loop_count_limit.setEnabled( _loop_count_limit_active.getSelection() && _loop_count_limit_active.isEnabled() );
            }
        };
        _loop_count_limit_active.addSelectionListener( limitenabler );

        // The limit check box is enabled only while either page radio is selected. The spinner's
        // enabled state is then refreshed from the check box.
        SelectionListener listener = new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                _loop_count_limit_active.setEnabled( _runto_page.getSelection() || _restart_page.getSelection() );
                limitenabler.widgetSelected( event );
            }
        };
        
        _runto_page.addSelectionListener( listener );
        _restart_page.addSelectionListener( listener );
        // Called once with a null event, which neither adapter reads, to set the starting enabled
        // states from the radios' initial selections.
        listener.widgetSelected( null );
        
        Group state = new Group( composite, SWT.NONE );
        state.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        state.setText( TextFactory.getText( "TestcaseRestartPage.reset_userstate") );
        state.setLayout( new RowLayout( SWT.VERTICAL) );
        
        // The three radios encode two testcase flags, and exactly one is selected. If state is not
        // kept after the testcase, the reset_after_bc radio is selected. If it is kept after the
        // testcase but not after a loop, the loop radio is selected. If it is kept after both,
        // Never is selected.
        _reset_user_state_loop = new Button( state, SWT.RADIO );
        _reset_user_state_loop.setText( TextFactory.getText( "TestcaseRestartPage.reset_after_loop") );
        _reset_user_state_loop.setSelection( _testcase.isKeepUserStateAfterTestcase() && !_testcase.isKeepUserStateAfterLoop() );
        
        _reset_user_state_bc = new Button( state, SWT.RADIO );
        _reset_user_state_bc.setText( TextFactory.getText( "TestcaseRestartPage.reset_after_bc") );
        _reset_user_state_bc.setSelection( !_testcase.isKeepUserStateAfterTestcase() );
        
        Button keep = new Button( state, SWT.RADIO );
        keep.setText( TextFactory.getText( "Never") );
        keep.setSelection( _testcase.isKeepUserStateAfterLoop() && _testcase.isKeepUserStateAfterTestcase() );

        _autoconfig = new Button( composite, SWT.CHECK );
        _autoconfig.setText( TextFactory.getText( "TestcaseRestartPage.autoconfig_datasets" ) );
        _autoconfig.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false, 1, 1 ) );

        // Dataset adjustment always starts unchecked and is not read from the testcase; it acts
        // only on the OK of this visit.
        _autoconfig.setSelection( false );

        _warning_label = new Label( composite, SWT.NONE );
        _warning_label.setForeground( _warning_label.getDisplay().getSystemColor( SWT.COLOR_RED ));
        _warning_label.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false, 1, 1 ) );

        return getControl();
    }

    /**
     * Does nothing without a testcase, since createContents then built no widgets.
     */
    public void okPressed() {
        
        if ( _testcase == null ) return;
        
        List<Command> commands = new ArrayList<Command>( 3 );
        int loop_limit = 0;
        // An unchecked limit box yields 0, which is passed as a null loop condition. A checked box
        // with spinner value 5 gives a FixedIterationLoopCondition of 5.
        if ( _loop_count_limit_active.getSelection() )
            loop_limit = _loop_count_limit.getSelection();
        // The two user-state flags are the negations of the two reset radios. With Never selected
        // both are true; with the loop radio selected the first is false and the second true; with
        // the reset_after_bc radio selected it is the reverse. Combo indices of -1 are passed as
        // they are.
        commands.add( new TestCaseConfigurationCommand( _testcase, _testcase.getName(), _restart_page.getSelection(), 
                                                        _restart_page_choice.getSelectionIndex(), _runto_page.getSelection(), 
                                                        _runto_page_choice.getSelectionIndex(), 
                                                        loop_limit > 0 ? new FixedIterationLoopCondition( loop_limit ) : null,
                                                        !_reset_user_state_loop.getSelection(), !_reset_user_state_bc.getSelection() ) );

        // Datasets are adjusted against the repository's dataset list only when the box was
        // ticked.
        if ( _autoconfig.getSelection() )
        {
            commands.add( new AdjustDataSetLifespanCommand( _testcase, _repository.getDatasetList() ) );
        }

        // Both commands run as a single compound edit. An exception is logged and not rethrown, so
        // the owning dialog still saves its other pages and closes.
        try
        {
            ( new CompoundCommand( "Edit Testcase", HTTPTestCase.class, commands )).execute();
        }
        catch (Exception e)
        {            
            Debug.log.out( "TestcaseRestartPage.okPressed()", e );
            
        }
    }

    /**
     * The restart page must not come after the run-to page. With both page radios selected,
     * restart index 3 against run-to index 1 shows the warning and disables OK. Restart 1 against
     * run-to 3, or either radio on Beginning or End, clears the warning and enables OK.
     */
    private void validatePageSelections()
    {
        if ( _restart_page.getSelection() && _runto_page.getSelection() &&
             _restart_page_choice.getSelectionIndex() > _runto_page_choice.getSelectionIndex() )
        {
            _warning_label.setText( TextFactory.getText( "TestcaseRestartPage.warning.pageloop" ) );
            _listener.validationFailed( null, null );
        }
        else
        {
            _warning_label.setText( "" );
            _listener.validationSucceeded();
        }
    }
    
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    /**
     * Registered on all four radios and both combos. A page radio enables its combo, Beginning or
     * End disables it, and a combo change only re-validates.
     */
    public void widgetSelected(SelectionEvent e)
    {
        if ( e.widget == _restart_page )
        {
            _restart_page_choice.setEnabled( true );
        }
        else if ( e.widget == _restart_beginning )
        {
            _restart_page_choice.setEnabled( false );
        }

        if ( e.widget == _runto_end )
        {
            _runto_page_choice.setEnabled( false );
        }
        else if ( e.widget == _runto_page )
        {
            _runto_page_choice.setEnabled( true );
        }
        
        validatePageSelections();
    }

    /**
     * The widget fields are assigned in createContents and stay null if the page was built without
     * a testcase.
     */
    private Combo _restart_page_choice;
    Button _restart_page;
    Button _runto_page;
    Combo _runto_page_choice;
    Button _loop_count_limit_active;
    Button _reset_user_state_loop, _reset_user_state_bc;
    Spinner _loop_count_limit;
    private Button _autoconfig;
    private Label _warning_label;
    private HTTPTestCase _testcase;
    private Repository _repository;
    ValidationListener _listener;
    private Button _restart_beginning, _runto_end;
}
