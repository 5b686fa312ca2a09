/*
 * Edits one HTTP transaction of a test case in a resizable titled dialog. createDialogArea builds
 * the rows and fills them: a truncated URL with the full URL as tooltip, an editable name, a
 * three-way performance-goal choice with a duration widget, an SSL checkbox and a red warning
 * label. okPressed reads those widgets back, writes name, goal and secure flag onto the
 * transaction, and closes with OK. If anything throws, it shows the warning and leaves the dialog
 * open. The widget fields are created in createDialogArea, so okPressed and widgetSelected depend
 * on it having run.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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
 * This dialog is for editing a web transaction.
 * 
 */
public class EditTransactionDialog extends TitleAreaDialog implements SelectionListener
{
	/**
	 * Read once at class load; EditWebPageDialog reads the same key, so one setting turns on
	 * progress logging for both dialogs.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("EditWebPageDialog.progress");
	
	
	private HTTPTestCase _testcase;
	private HttpTransaction _txn;
	
	private Label _warningLabel;
	private Composite _body;
	
	private Text _title;
	/**
	 * Name shown when the dialog opened; okPressed compares against it so an unchanged name is not
	 * written back to the transaction.
	 */
	private String _original_title;
	
	private Button _testcase_goal_button;
	private Button _no_goal_button;
	private Button _secure;
	private DurationWidget _goal_duration;
	
    
    public EditTransactionDialog(Shell shell, HTTPTestCase tc, HttpTransaction txn)
    {
        super(shell);
        _testcase = tc;
        _txn = txn;
        // Adds resizing to the default shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    
    /**
     * Override to set non-dialog area title and message. 
     */
    protected Control createContents(Composite parent)
    {
    	// The title area exists only after super.createContents runs, so setTitle and setMessage
    	// must come after this call.
    	Control control = super.createContents(parent);
        
		setTitle(TextFactory.getText("EditTransactionDialog.title"));
		setMessage(TextFactory.getText("EditTransactionDialog.message"), IMessageProvider.NONE);

		return control;
    }
	
	
    protected Control createDialogArea(Composite parent)
    {
    	if ( _debug_progress ) Debug.log.out("EditWebPageDialog.createDialogArea() -");
        
    	Composite dialogArea = (Composite) super.createDialogArea(parent);
        
    		Composite compositeWithBorder = new Composite(dialogArea, SWT.NONE);
    		// BorderLayout holds the body at CENTER so it fills the dialog area.
    		compositeWithBorder.setLayout(new BorderLayout());
    		//create the body
	        _body = new Composite(compositeWithBorder, SWT.NONE);
	        // Four columns: full-width rows span 4, while the name row is a label plus a text
	        // spanning 3.
	        GridLayout gridlayout = new GridLayout(4, false);
	        gridlayout.marginHeight = 20;
	        gridlayout.marginWidth  = 20;
	        _body.setLayout(gridlayout);
	        _body.setLayoutData(BorderLayout.CENTER);	
	        
	        // The URL is built with the transaction's current secure flag, so the scheme shown
	        // matches the SSL checkbox's initial state.
	        String url = _txn.getRequest().getFullURL(_txn.isSecure());
	        String tip = url;
			// A 120-character URL shows as its first 80 characters plus "...", 83 in all; the
			// tooltip still carries the full 120.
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
	        // The initial name comes from the test case's title for this transaction, not from the
	        // transaction itself.
	        _original_title = _testcase.getTitle(_txn);
	        _title = new Text(_body, SWT.BORDER);
	        _title.setText(_original_title);
	        _title.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 3,  1));
	        
	        // performance goal
	        (new Spacer(_body, 1, 5)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
	        Group goalGroup = new Group(_body, SWT.NONE);
	        goalGroup.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4, 1));
	        goalGroup.setText(TextFactory.getText("Performance_Goal"));
	        // Three columns: each radio spans all 3, and the next row pairs a 1-column spacer with
	        // the duration widget spanning 2, indenting it under the custom option.
	        goalGroup.setLayout(new GridLayout(3, false));

	        _testcase_goal_button = new Button(goalGroup, SWT.RADIO);
	        _testcase_goal_button.setText(TextFactory.getText("EditWebPageDialog.use_default_goal"));
	        _testcase_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
	        _testcase_goal_button.addSelectionListener(this);
	        
	        _no_goal_button = new Button(goalGroup, SWT.RADIO);
	        _no_goal_button.setText(TextFactory.getText("No_default_goal"));
	        _no_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
	        _no_goal_button.addSelectionListener(this);
	        
	        final Button custom_goal_button = new Button(goalGroup, SWT.RADIO);
	        custom_goal_button.setText(TextFactory.getText("EditWebPageDialog.custom_goal"));
	        custom_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
	        custom_goal_button.addSelectionListener(this);
	        (new Spacer(goalGroup, 20, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, false, false, 1,  1));
	        
	        _goal_duration = new DurationWidget(goalGroup, SWT.NONE, 
					EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
	        _goal_duration.setLayoutData( new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2,  1));
	        
	        (new Spacer(_body, 1, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
	        
	        _secure = new Button(_body, SWT.CHECK);
	        _secure.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
	        _secure.setText(TextFactory.getText("Use_SSL"));
	        _secure.setSelection(_txn.isSecure());
	        
	        // the warning label
	        (new Spacer(_body, 1, 10)).setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4,  1));
	        _warningLabel = new Label(_body, SWT.NONE);
	        _warningLabel.setForeground(ColorCache.RED);
	        _warningLabel.setText("");
	        _warningLabel.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 4, 1));
	
	        // now the layout and population
			TransactionDurationGoal tc_goal = _txn.getPerformanceGoal();
			// Picks the radio from the stored goal. Null means the test case default, so the
			// widget is disabled and shows the system default. A NoTransactionDurationGoal
			// disables the widget but prefills it. Any other goal enables it with that goal's
			// maximum duration. The widget always holds a value, so switching to custom starts
			// from something sensible.
			if ( tc_goal == null )
			{
				_testcase_goal_button.setSelection(true);
				_goal_duration.setEnabled(false);
				_goal_duration.setSelection(Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultTransactionDurationGoal()));
			}
			else if ( tc_goal instanceof NoTransactionDurationGoal )
			{
				_no_goal_button.setSelection(true);
				// A static last-entered value is preferred when positive; zero or less falls back
				// to the system default.
				if ( TransactionDurationGoal.LAST_ENTERED > 0 )
				{
					_goal_duration.setSelection(Duration.millisecondsToDuration(TransactionDurationGoal.LAST_ENTERED));
				}
				else
				{
					_goal_duration.setSelection(Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultTransactionDurationGoal()));
				}
				_goal_duration.setEnabled(false);
			}
			else
			{
				custom_goal_button.setSelection(true);
				_goal_duration.setSelection(Duration.millisecondsToDuration(tc_goal.getMaxDuration()));
				_goal_duration.setEnabled(true);
			}
			
			// Focus starts in the name field; laying out the body sizes the rows just populated.
			_title.forceFocus();
			_body.layout();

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
			// The text is trimmed first: blank input clears the transaction's title with null,
			// input equal to the original is skipped, and anything else is stored. For example "
			// Login  " becomes "Login" and writes nothing if the original was "Login".
			String title = _title.getText().trim();
			if ( title.length() == 0 )
			{
				_txn.setTitle(null);
			}
			else if ( ! title.trim().equals(_original_title) )
			{
				_txn.setTitle(title);
			}
			
			// Mirrors the population in createDialogArea: default radio stores null, no-goal
			// stores a NoTransactionDurationGoal, and custom stores a goal in milliseconds cast to
			// int. For example, 2 seconds becomes 2000.
			if (_testcase_goal_button.getSelection())
			{
				_txn.setPerformanceGoal(null);
			}
			else if (_no_goal_button.getSelection())
			{
				_txn.setPerformanceGoal(new NoTransactionDurationGoal());
			}
			else
			{
				_txn.setPerformanceGoal(new TransactionDurationGoal((int)(_goal_duration.getSelection().toMilliSeconds())));
			}
				
			// Writes the SSL checkbox back; the title and goal are already set on the transaction
			// when this runs.
			_txn.setSecure(_secure.getSelection());

			// Sets OK and closes here instead of calling super.okPressed; the catch below is
			// skipped only when every step above succeeded.
			setReturnCode(Window.OK);
			close();
        }
        catch (Exception exception)
        {
        	// bad entry on the user's part. Flag it and let them fix it.
        	_warningLabel.setText(TextFactory.getText("EditWebPageDialog.warning"));
        	// Any exception from the steps above lands here, and whatever was already written to
        	// the transaction stays written. Relaying out lets the label grow to fit the warning
        	// text.
        	_body.layout();
        }
    }


	public void widgetDefaultSelected(SelectionEvent event)
	{
	}


	/**
	 * Both the no-goal and default radios disable the duration widget. Every other event, which
	 * here can only come from the custom radio, enables it.
	 */
	public void widgetSelected(SelectionEvent e)
	{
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
}
