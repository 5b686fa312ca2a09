/*
 * Edits one web page of a test case: its name, think time and performance goal, with an option to
 * apply the think time to many pages. createDialogArea builds and fills the widgets from the page,
 * and widgetSelected and modifyText keep the duration widget's enablement and the warning label in
 * step with user input. okPressed parses the think time first, then writes think time, name and
 * goal back, and closes with OK. Every think-time change goes through setThinkTime, which also
 * shifts the test case's stop time by the difference. Any exception shows a red warning and keeps
 * the dialog open.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.events.TextSelector;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog is for editing a web page: its name, think time and
 * performance goal.
 * 
 */
public class EditWebPageDialog extends TitleAreaDialog implements ModifyListener, SelectionListener
{
	private Button _applyToAll;
	/**
	 * Read once at class load; EditTransactionDialog reads the same key, so one setting enables
	 * logging in both dialogs.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("EditWebPageDialog.progress");
	
	
	private HTTPTestCase _testcase;
	private WebPage _page;
	
	private ValidatedText _delay;
	private Label _warningLabel;
	private Composite _body;
	
	private Text _title;
	/**
	 * Name shown on open; okPressed skips writing a name that still equals it.
	 */
	private String _original_title;
	
	private Button _testcase_goal_button;
	private Button _no_goal_button;
	private DurationWidget _goal_duration;
	
    
    public EditWebPageDialog(Shell shell, HTTPTestCase tc, WebPage page)
    {
        super(shell);
        _testcase = tc;
        _page = page;
        // Adds resizing to the default shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    
    /**
     * Override to set non-dialog area title and message. 
     */
    protected Control createContents(Composite parent)
    {
    	// The title area is only built by super.createContents, so the title and message are set
    	// after it.
    	Control control = super.createContents(parent);
        
		setTitle(TextFactory.getText("EditWebPageDialog.title"));
		setMessage(TextFactory.getText("EditWebPageDialog.message"), IMessageProvider.NONE);

		return control;
    }
	
	
    protected Control createDialogArea(Composite parent)
    {
    	if ( _debug_progress ) Debug.log.out("EditWebPageDialog.createDialogArea() -");
        
    	Composite dialogArea = (Composite)super.createDialogArea(parent);
        
    	//create the body
        _body = new Composite(dialogArea, SWT.NONE);
        // Four columns: full rows span 4, and label-plus-field rows use 1 and 3.
        GridLayout gridlayout = new GridLayout(4, false);
        gridlayout.marginHeight = 20;
        gridlayout.marginWidth  = 20;
        _body.setLayout(gridlayout);
        _body.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true));	
        
		String url = _page.getURL();
		String tip = url;

		// URLs longer than 80 characters are cut to 80 plus "...", while the tooltip keeps the
		// full text.
		if ( url.length() > 80 )
		{
			url = url.substring(0,80) + "...";
		}
		
		Label urlLabel = new Label(_body, SWT.NONE);
        urlLabel.setText(url);
        urlLabel.setToolTipText(tip);
        urlLabel.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
        (new Spacer(_body, 1, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
        
        Label name = new Label(_body, SWT.NONE);
        name.setText(TextFactory.getText("Name:"));
        name.setLayoutData( new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        // The initial name is the test case's title for this page.
        _original_title = _testcase.getTitle(_page);
        _title = new Text(_body, SWT.BORDER);
        _title.setText(_original_title);
        TextSelector.attachTo(_title);
        _title.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 3,  1));
        
        (new Spacer(_body, 1, 5)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
        Label label = new Label(_body, SWT.NONE);
		label.setText(TextFactory.getText("Think_time:"));
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		_delay = new ValidatedText(_body, SWT.BORDER);
		// Shows the page's current think time as an elapsed-time string, which okPressed parses
		// back with DateUtil.parseDurationString.
		_delay.setText(DateUtil.toElapsedTimeString(_page.getTimeDelay(), 0));
		_delay.setPreferredWidth(10);
		_delay.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		// Edits to the think time clear the warning through modifyText.
		_delay.addModifyListener(this);
		Label units = new Label(_body, SWT.NONE);
		units.setText(TextFactory.getText("EditWebPageDialog.units"));
		units.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		
		(new Spacer(_body, 20, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, false, false, 1,  1));
		_applyToAll = new Button(_body, SWT.CHECK);
		// Starts unticked, so by default okPressed changes only this page's think time.
		_applyToAll.setSelection(false);
		_applyToAll.setEnabled(true);
		_applyToAll.setText(TextFactory.getText("EditWebPageDialog.apply"));
		_applyToAll.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
		// this button is always available
        
        // performance goal
        (new Spacer(_body, 1, 5)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
        Group goalGroup = new Group(_body, SWT.NONE);
        goalGroup.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4, 1));
        goalGroup.setText(TextFactory.getText("Performance_Goal"));
        // Three columns: the radios span 3, and the duration row is a 1-column spacer plus the
        // widget.
        goalGroup.setLayout(new GridLayout(3, false));

        _testcase_goal_button = new Button(goalGroup, SWT.RADIO);
        _testcase_goal_button.setText(TextFactory.getText("EditWebPageDialog.use_default_goal"));
        _testcase_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _testcase_goal_button.addSelectionListener(this);
        
        _no_goal_button = new Button(goalGroup, SWT.RADIO);
        _no_goal_button.setText(TextFactory.getText("No_goal"));
        _no_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _no_goal_button.addSelectionListener(this);
        
        Button custom_goal_button = new Button(goalGroup, SWT.RADIO);
        custom_goal_button.setText(TextFactory.getText("EditWebPageDialog.custom_goal"));
        custom_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        custom_goal_button.addSelectionListener(this);
        (new Spacer(goalGroup, 20, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, false, false, 1,  1));
        
        _goal_duration = new DurationWidget(goalGroup, SWT.NONE, 
				EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
        _goal_duration.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, false, false, 1,  1));
        
        // the warning label
        (new Spacer(_body, 1, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
        _warningLabel = new Label(_body, SWT.NONE);
        _warningLabel.setForeground(ColorCache.RED);
        _warningLabel.setText("");
        _warningLabel.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4, 1));

        // now the layout and population
		PageDurationGoal tc_goal = _page.getPerformanceGoal();
		// A null goal selects the test case default, with the widget disabled at the system page
		// default. A NoPageDurationGoal selects no-goal, disabled but prefilled with a positive
		// static last-entered value or else the system default. Any other goal selects custom,
		// enabled with its maximum duration.
		if ( tc_goal == null )
		{
			_testcase_goal_button.setSelection(true);
			_goal_duration.setEnabled(false);
			_goal_duration.setSelection(Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultPageDurationGoal()));
		}
		else if ( tc_goal instanceof NoPageDurationGoal )
		{
			_no_goal_button.setSelection(true);
			if ( PageDurationGoal.LAST_ENTERED > 0 )
			{
				_goal_duration.setSelection(Duration.millisecondsToDuration(PageDurationGoal.LAST_ENTERED));
			}
			else
			{
				_goal_duration.setSelection(Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultPageDurationGoal()));
			}
			_goal_duration.setEnabled(false);
		}
		else
		{
			custom_goal_button.setSelection(true);
			_goal_duration.setSelection(Duration.millisecondsToDuration(tc_goal.getMaxDuration()));
			_goal_duration.setEnabled(true);
		}

		// The name field gets focus first.
		_title.forceFocus();
        
        return dialogArea;
    }
    
    
    public boolean close()
    {
    	if ( _debug_progress ) Debug.log.out("EditWebPageDialog.close() -");
    	return super.close();
    }
    
    
    public String getTitle()
    {
    	return "";
    }
        
    
    protected void okPressed()
    {
    	if ( _debug_progress ) Debug.log.out("ReplayWarningDialog.okPressed() -");
        try
        {
        	// Parsing happens before any write, so text that fails to parse throws to the catch
        	// with the page and test case still unchanged.
        	long delay = DateUtil.parseDurationString(_delay.getText());
			if ( _applyToAll.getSelection() )
			{
				// Covers children at indices 0 through size-2; with 5 children that is 0 to 3, so
				// the last child is not updated. Each child is cast to WebPage, and a child of
				// another type throws into the catch after earlier pages were already changed.
				for ( int i = 0; i < _testcase.getCompositeSize() -1; ++i )
				{
					WebPage page = (WebPage) _testcase.childAt(i);
					setThinkTime(page, delay);
				}
			}
			else
			{
				setThinkTime(_page, delay);
			}
			
			// Trims the name: blank clears the user-defined title with null, a name equal to the
			// original is left alone, and any other name is stored.
			String title = _title.getText().trim();
			if ( title.length() == 0 )
			{
				_page.setUserDefinedTitle(null);
			}
			else if ( ! title.trim().equals(_original_title) )
			{
				_page.setUserDefinedTitle(title);
			}
			
			// The selected radio decides the stored goal: null for the test case default, a
			// NoPageDurationGoal for no goal, or a PageDurationGoal of the widget's value in
			// milliseconds cast to int.
			if (_testcase_goal_button.getSelection())
			{
				_page.setPerformanceGoal(null);
			}
			else if (_no_goal_button.getSelection())
			{
				_page.setPerformanceGoal(new NoPageDurationGoal());
			}
			else
			{
				_page.setPerformanceGoal(new PageDurationGoal((int)(_goal_duration.getSelection().toMilliSeconds())));
			}
				
			// Returns OK and closes only when every step above completed without throwing.
			setReturnCode(Window.OK);
			close();
        }
        catch (Exception exception)
        {
        	// bad entry on the user's part. Flag it and let them fix it.
        	_warningLabel.setText(TextFactory.getText("EditWebPageDialog.warning"));
        	// Relaying out lets the warning label show its new text; the dialog stays open for
        	// correction.
        	_body.layout();
        }
    }


	public void widgetDefaultSelected(SelectionEvent event)
	{
	}


	public void widgetSelected(SelectionEvent e)
	{
		// The no-goal and default radios disable the duration widget; events from the custom
		// radio, the only other registered source, enable it.
		if ( e.getSource() == _no_goal_button )
		{
			_goal_duration.setEnabled(false);
		}
		else if ( e.getSource() == _testcase_goal_button )
		{
			_goal_duration.setEnabled(false);
		}
		else
		{
			_goal_duration.setEnabled(true);
		}
	}
	
	
	private void setThinkTime(WebPage page, long delay)
	{
		// delay is the new think time
		// this will change the stop time of the test case
		_testcase.adjustStopTime(delay - page.getTimeDelay());
		page.setTimeDelay(delay);
	}


	public void modifyText(ModifyEvent e)
	{
		// whenever there is any new text in the box, clear the warning
		if ( e.getSource() == _delay.getTextWidget() )
		{
			_warningLabel.setText("");
		}
	}
}
