/*
 * Wizard page that collects an email address and lets the user either open a new support case or
 * attach to an existing one, identified by a request number written as FORM-NUMBER. Every text
 * edit or radio change runs validateFields, which sets the error message and whether the page is
 * complete; getNextPage then returns the wizard's attach page or new-request page depending on the
 * radio choice. When the page becomes visible it loads values from the owning SupportWizard and
 * validates them, and when it is hidden it writes them back to the wizard and its dialog settings.
 * The widgets are built in createControl, so they must exist before setVisible runs, and the
 * owning wizard must be a SupportWizard.
 */
package com.dalvinia.plugin.wpicore.support;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * The page registers itself as the listener on its own text fields and radio buttons, so all of
 * its input handling stays in this class.
 */
public class SupportRequestForm extends WizardPage implements ModifyListener, SelectionListener
{
	/**
	 * _reqNo and _comment only affect the result when _existing is selected; setReqFields enables
	 * and disables them together.
	 */
	private ValidatedText _emailField;
	private ValidatedText _reqNo;
	private Text          _comment;
	
	public static final String NAME = "support";

	private Button _openNew;
	private Button _existing;
	private Label  _example;
	private Label  _request;
	private Label  _comment_label;
	
	public SupportRequestForm()
	{
		super(NAME);
		setTitle(TextFactory.getText("SupportRequestForm.mytitle"));
		setDescription(TextFactory.getText("SupportRequestForm.description"));
		// The page starts incomplete so that Next stays disabled until validateFields accepts the
		// input.
		setPageComplete(false);
		setMessage(TextFactory.getText("SupportRequestForm.message"));
	}
	
	public void createControl(Composite parent)
	{
		SupportWizard wizard = (SupportWizard)getWizard();
		// The toolkit is shared from the wizard and takes the parent's background so the form
		// matches the dialog.
		FormToolkit   toolkit = wizard.getFormToolkit();
		toolkit.setBackground(parent.getBackground());
		Form form = toolkit.createForm(parent);
		form.setText(TextFactory.getText("SupportRequestForm.formtext") );
		
		Composite body = form.getBody();
		// Two-column grid; most rows span both columns, and the request widgets sit in the nested
		// composite below.
		GridLayout g = new GridLayout(2, false);
		g.verticalSpacing = 10;
		body.setLayout(g);
		setControl( form );
		
		IWorkbenchHelpSystem helps = PlatformUI.getWorkbench().getHelpSystem();
		helps.setHelp( form, wizard.getHelpContext() );
				
		
		Label line1 = new Label(body, SWT.WRAP);
		line1.setText( TextFactory.getText("SupportRequestForm.line1") );
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		line1.setLayoutData(gd);
		
		
		
		Label ef = new Label(body, SWT.WRAP);
		ef.setText( TextFactory.getText("Email_Address") );
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		ef.setLayoutData(gd);
		
		_emailField = new ValidatedText(body, SWT.BORDER);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		_emailField.setPreferredWidth(60);
		_emailField.setLayoutData(gd);
		_emailField.addModifyListener(this);
		
		_openNew = new Button(body, SWT.RADIO);
		_openNew.setText( TextFactory.getText("SupportRequestForm.new") );
		// "New" is the default choice, which is why every request-number widget below is created
		// disabled, matching setReqFields(false).
		_openNew.setSelection( true );
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		_openNew.setLayoutData(gd);
		_openNew.addSelectionListener(this);
		
		_existing = new Button(body, SWT.RADIO);
		_existing.setText( TextFactory.getText("SupportRequestForm.attach") );
		_existing.setSelection( false );
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		_existing.setLayoutData(gd);
		_existing.addSelectionListener(this);
		
		Composite c = new Composite(body, SWT.NONE);
		GridLayout cgl = new GridLayout(2, false);
		// The 15-pixel left margin indents the request-number fields under the "attach" radio
		// button.
		cgl.marginLeft = 15;
		c.setLayout(cgl);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		c.setLayoutData(gd);
		
		_request = new Label(c, SWT.NONE);
		_request.setText( TextFactory.getText("Request_Number") );
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		_request.setLayoutData(gd);
		_request.setEnabled( false );
		
		_reqNo  = new ValidatedText(c, SWT.BORDER);
		_reqNo.setText( "" );
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		_reqNo.setLayoutData(gd);
		_reqNo.setPreferredWidth(10);
		_reqNo.addModifyListener( this );
		_reqNo.setEnabled( false );
		
		// This empty label fills the first column so the example text lines up under the
		// request-number field.
		Label tmp = new Label(c, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1);
		tmp.setLayoutData(gd);

		_example  = new Label(c, SWT.NONE);
		_example.setText( TextFactory.getText("SupportRequestForm.example", new Object[]{SupportWizard.getDefaultForm().name()}) );
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		_example.setLayoutData(gd);
		_example.setEnabled( false );
		
		_comment_label = new Label(c, SWT.NONE);
		_comment_label.setText( TextFactory.getText("Comment:") );
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		_comment_label.setLayoutData(gd);
		_comment_label.setEnabled( false );
		
		_comment  = new Text(c, SWT.WRAP|SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL );
		// The comment box spans two rows of the nested grid.
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 2);
		_comment.setLayoutData(gd);
		_comment.addModifyListener( this );
		_comment.setEnabled( false );
		
		
		// push the fields up.
		new Spacer(c, 10, 100);
	}
	
	
	public void modifyText(ModifyEvent e)
	{
		validateFields();
	}
	
	
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			// current page is now pointing to self...
			SupportWizard wz = (SupportWizard)getWizard();
			// Makes Back on the attach page return here, since this page reports no previous page
			// of its own.
			wz._attachPage.setPreviousPage( this );
			initFields();
			// Validation runs after initFields so that the error message and completeness reflect
			// the loaded values.
			validateFields();
			
			// this officially dumb, but generates a nice looking blank
			// error field.
			getShell().getDisplay().asyncExec( new Runnable(){
				public void run()
				{
					// The change is queued to run after the current event, so the blank message is
					// set and then cleared once the page is already showing.
					setErrorMessage("  ");
					setErrorMessage(null);
				}});
		}
		else
		{
			// things are changing
			saveFields();
			
		}
	}
	
	private void saveFields()
	{
		SupportWizard wizard = (SupportWizard)getWizard();
		IDialogSettings d = ((SupportWizard)getWizard()).getSettings();
		String email = _emailField.getText();
		// An empty email is stored as "" in the settings but as null on the wizard.
		if ( email.length() > 0 )
		{
			d.put("support_email", email);
			wizard._email = email;
		}
		else
		{
			d.put("support_email", "");
			wizard._email = null;
		}
		
		String req = _reqNo.getText().trim();
		// The request number and comment are saved only when non-empty, so clearing a field leaves
		// the previously saved value in the settings.
		if (req.length() > 0)
		{
			d.put("support_reqnum", req);
		}
		
		String c = _comment.getText().trim();
		if ( c.length() > 0 )
		{
			d.put("support_comment", c);
		}
		
		// The request number and comment reach the wizard only when "attach" is selected and the
		// number passes validateRequest.
		if ( _existing.getSelection() )
		{
			if (validateRequest() == true )
			{
				wizard.setRequestNumber(req);
				wizard._comment = c;
			}
		}
		
	}
	
	private void initFields()
	{
		SupportWizard wizard = (SupportWizard)getWizard();
		
		// A known email is selected in full so that typing replaces it; otherwise the field takes
		// focus.
		if ( wizard._email.length() > 0 )
		{
			_emailField.setText( wizard._email );
			_emailField.setSelection(0, wizard._email.length());
		}
		else
		{
			_emailField.forceFocus();
		}
		
		_reqNo.setText( toUiString(wizard.getRequestNumber()) );
		_comment.setText( wizard._comment );
	}

	/**
	 * Turns null into "" because SWT's Text.setText throws on null.
	 */
	private static String toUiString(String val)
	{
		if (val == null ) return "";
		
		return val;
	}

	private void setReqFields(boolean flag)
	{
		_example.setEnabled( flag );
		_reqNo.setEnabled( flag );
		_request.setEnabled( flag );
		_comment.setEnabled( flag );
		_comment_label.setEnabled( flag );
	}
	
	/**
	 * Returning null while the page is incomplete keeps Next disabled.
	 */
	public IWizardPage getNextPage()
	{
		// only offer a next page once this page is complete.
		
		if ( isPageComplete() )
		{
			SupportWizard w = (SupportWizard)getWizard();
			if ( _existing.getSelection() )
			{
				return w._attachPage;
			}
			else
			{
				return w._newPage;
			}
		}
		return null;
	}
	
	public IWizardPage getPreviousPage()
	{
		// This is the first page, so no Back target is offered.
		return null;
	}

	public void widgetDefaultSelected(SelectionEvent e){}

	public void widgetSelected(SelectionEvent e) 
	{
		// The getSelection checks are needed because a radio button also fires when it loses
		// selection; only the newly selected button toggles the fields.
		if ( e.getSource() == _openNew &&
			 _openNew.getSelection() )
		{
			setReqFields(false);
		}
		else if ( e.getSource() == _existing &&
				  _existing.getSelection() )
		{
			setReqFields(true);
		}
		validateFields();
	}
	
	/**
	 * constraints:
	 * Email must not be 0 length.
	 * If a new support case, then the other inputs don't matter.
	 * If the support case is an "existing" then the form name - must match
	 * a valid name.
	 * 
	 * Note, they call this on each event, you might want to optimize this at some poitn.
	 *
	 */
	private void validateFields()
	{
		// Starts true so that with "new" selected only the email decides completeness.
		boolean valid_new_support = true;
		if ( _existing.getSelection() )
		{
			valid_new_support = validateRequest();
			if (valid_new_support)
			{
				setErrorMessage(null);
			}
			else
			{
				String m = TextFactory.getText("SupportRequestForm.invalid_request_number", new Object[]{SupportWizard.getDefaultForm().name()});
				setErrorMessage( m );
			}
		}
		

		// document got email???
		String email = _emailField.getText();
		// When the email is present but the request number is invalid, the request error set above
		// stays visible.
		if ( email != null &&
			 email.length() > 0 )
		{
			// document also valid entry.
			if (valid_new_support)
			{
				// both document and support number exist
				setErrorMessage( null );
				setPageComplete( true );
			}
			else
			{
				// document exists, but not the support number
				setPageComplete(false );
			}
		}
		else
		{
			// document does not exist, might not matter what happens with support number.
			setErrorMessage( TextFactory.getText("SupportRequestForm.invalid_email") );
			setPageComplete( false );
		}
	}
	
	
	private boolean validateRequest()
	{
		String rn = _reqNo.getText();
		if ( rn == null )
			return false;
		// Example: " xy-12 " becomes "XY-12"; the text before the first dash, "XY", must be in
		// VALID_SUPPORT_FORMS, and "12" parses to 12, which is positive, so the number is valid.
		rn = rn.trim().toUpperCase();
		int offset = rn.indexOf('-');
		if (offset < 0 )
			return false;
		try
		{
			String form = rn.substring(0, offset);
			if ( SupportWizard.VALID_SUPPORT_FORMS.contains(form) == false )
				return false;
			String num = rn.substring(offset+1, rn.length());
			// With a second dash, as in "XY-1-2", the number part "1-2" fails to parse; "XY-0" is
			// rejected by the check below.
			int id = Integer.parseInt(num);
			if (id <= 0) return false;
		}
		catch(IllegalArgumentException e)
		{
			// NumberFormatException is a subclass of IllegalArgumentException, so non-numeric text
			// and numbers outside the int range both end up here as invalid.
			return false;
		}
		return true;
		
	}
	
}
