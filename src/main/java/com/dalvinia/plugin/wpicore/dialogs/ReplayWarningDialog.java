package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * <code>ReplayWarningDialog</code> provides the title area and associated text for a dialog warning about
 * the replay of a test case, and offers to remove network errors from test cases.
 */
public class ReplayWarningDialog extends TitleAreaDialog
{
    public ReplayWarningDialog(Shell shell, HTTPTestCase httptc)
	{
		super(shell);
		_testcase = httptc;
	}
	
    protected Control createContents(final Composite parent)
    {
        // Title and message are set after super.createContents() because the title area only
        // exists once it has been built. The message names the test case and uses the WARNING type.
        Control c = super.createContents(parent);
        setTitle(TextFactory.getText("ReplayWarningDialog.title"));
        setMessage(TextFactory.getText("ReplayWarningDialog.message", new Object[] { _testcase.getName() }), 
        		   IMessageProvider.WARNING);
        return c;
    }
    
	/**
	 * Creates the dialog area and returns the control for it.
	 * 
	 * @param parent the top level composite for this dialog
	 * @return the top level dialog area
	 */
	protected Control createDialogArea(Composite parent)
    {
		if (_debug_progress)
		{
			Debug.log.out("ReplayWarningDialog.createDialogArea() -");
		}
		
		Composite top_area = (Composite) super.createDialogArea(parent);
		
		// map the border layout
		Composite border_layout = new Composite(top_area, SWT.NONE);
		border_layout.setLayout(new BorderLayout());
        
        // map the virtual body
        Composite sub_panel = new Composite(border_layout, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
        layout.marginWidth = 20;
		sub_panel.setLayout(layout);
        
        // map the text panel to headline the container
        Composite text_panel = new Composite(sub_panel, SWT.NONE);
        text_panel.setLayout(new GridLayout(1, false));
        text_panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        Label warning_text = new Label(text_panel, SWT.NONE);
        warning_text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        warning_text.setText(TextFactory.getText("ReplayWarningDialog.warning_text"));

        Composite conclusion = new Composite(border_layout, SWT.NONE);
        conclusion.setLayout(new GridLayout(1, false));
        conclusion.setLayoutData(BorderLayout.SOUTH);
        
        _removeErrors = new Button(conclusion, SWT.CHECK);
        _removeErrors.setText(TextFactory.getText("ReplayWarningDialog.remove_errors"));
        
        Label label = new Label(conclusion, SWT.NONE);
        label.setText(TextFactory.getText("ReplayWarningDialog.reset_text"));
        
        // Lays out the body once its controls are added, so the label and check box get their
        // sizes before the dialog is shown.
        sub_panel.layout();
        return top_area;
    }
    
    public boolean close()
    {
    	if (_debug_progress)
    	{
    		Debug.log.out("ReplayWarningDialog.close() -");
    	}
    	return super.close();
    }
    
    public String getTitle()
    {
        return "";
    }

    /**
     * Records the remove errors choice when it is selected, then closes the dialog with the OK return code.
     */
    protected void okPressed()
    {
		if (_debug_progress)
		{
			Debug.log.out("ReplayWarningDialog.okPressed() -");
		}
        
        // This only turns the property on. Leaving the box unchecked does not clear a value set
        // earlier.
        if(_removeErrors.getSelection())
        {
            // set the system properties to remove network errors
            SystemProperties.getInstance().setRemoveNetworkErrors(true);
        }
        
        // The return code is set and close() is called directly; super.okPressed() is not used.
        setReturnCode(OK);
        
        close();
    }
    
    private Button _removeErrors;

/**
     * Debug properties to trace changes in the activity of the replay warning dialog.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("ReplayWarningDialog.progress");
	private HTTPTestCase _testcase;
}
