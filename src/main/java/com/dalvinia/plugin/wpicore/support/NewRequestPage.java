package com.dalvinia.plugin.wpicore.support;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.Workbench;

/**
 * First page of a new support request: a required summary and an optional free-text description.
 */
public class NewRequestPage extends WizardPage implements ModifyListener
{
	private ValidatedText _title;
	private Text _desc;

	public static final String NAME = "newRequestPage"; //$NON-NLS-1$

	/**
	 * Create new WizardPage instance with specified name
	 */
	public NewRequestPage()
	{
		super(NAME);
		setTitle(TextFactory.getText("NewRequestPage.mytitle"));
		setDescription(TextFactory.getText("NewRequestPage.description"));
		setPageComplete(false);
		setMessage(TextFactory.getText("NewRequestPage.message"));
	}//end NewRequestPage

	/**
	 * Create the GUI portion of the request page
	 * 
	 * @param parent
	 *            the parent composite for this page
	 */
	@Override
	public void createControl(Composite parent)
	{
		//Get the performance wizard
		SupportWizard wizard = (SupportWizard) getWizard();

		//Create form to hold the wizard items
		Composite panel = new Composite(parent, SWT.NONE);

		//Setup general layout
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		panel.setLayout(layout);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		panel.setLayoutData(gd);

		Workbench.getInstance().getHelpSystem().setHelp(panel, wizard.getHelpContext());

		//Set the control to be the form
		setControl(panel);

		//Summary label and field
		Label lab = new Label(panel, SWT.NONE);
		lab.setText(TextFactory.getText("Summary:"));
		lab.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		_title = new ValidatedText(panel, SWT.BORDER);
		_title.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		// Prefilled from the wizard, so going Back and Forward keeps what was typed.
		_title.setText(wizard._title);
		_title.setPreferredWidth(60);
		_title.addModifyListener(this);
		
		lab = new Label(panel, SWT.NONE);
		lab.setText(TextFactory.getText("NewRequestPage.field_desc"));
		lab.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		_desc = new Text(panel, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
		// Preferred size in pixels. The grab flags let the box grow with the dialog beyond this.
		gd.heightHint = 200;
		gd.widthHint = 400;
		gd.horizontalSpan = 2;
		_desc.setLayoutData(gd);
		_desc.setText(wizard._desc);
	}//end createControl

	/**
	 * Change the state of the page visibility
	 * 
	 * @param b
	 *            the state of the page visibility
	 */
	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);

		if (b == true)
		{
			SupportWizard sw = (SupportWizard) getWizard();
			// Make this page the previous page of the attach page
			sw._attachPage.setPreviousPage(this);
			sw.setRequestNumber(null);

			if(_title.getText().length() == 0) {
				String strErr = TextFactory.getText("NewRequestPage.invalid_title");
				setErrorMessage(strErr);
			}

			validateFields();
			// The summary is the only required field, so the cursor starts there.
			_title.forceFocus();
		}
		else
		{
			saveFields();

		}
	}//end setVisible

	/**
	 * Empty or null text is stored as "" both in the dialog settings and in the wizard, so neither
	 * ever holds null afterwards.
	 */
	private void saveFields()
	{
		SupportWizard sw = (SupportWizard) getWizard();
		IDialogSettings ds = sw.getSettings();
		String t = _title.getText();
		if (t != null && t.length() > 0)
		{
			ds.put("support_title", t);
			sw._title = t;
		}
		else
		{
			ds.put("support_title", "");
			sw._title = "";
		}
		t = _desc.getText();
		if (t != null && t.length() > 0)
		{
			ds.put("support_desc", t);
			sw._desc = t;
		}
		else
		{
			ds.put("support_desc", "");
			sw._desc = "";
		}
		// Runs on every hide, so the wizard's support form is reset to the default each time this
		// page is left.
		sw.setSupportForm(SupportWizard.getDefaultForm());
	}

	/**
	 * Returns the attach page once this page is complete
	 * 
	 * @return the next page for the wizard, or null
	 */
	@Override
	public IWizardPage getNextPage()
	{
		//Get the performance wizard
		IWizardPage ret = null;
		// Returning null while incomplete keeps Next disabled until the summary has text.
		if(isPageComplete()) {
			SupportWizard wizard = (SupportWizard) getWizard();
			ret = wizard._attachPage;
		}
		return ret;

	}//end getNextPage

	@Override
	public IWizardPage getPreviousPage()
	{
		//Get the performance wizard
		SupportWizard wizard = (SupportWizard) getWizard();

		return wizard._form;

	}//end getPreviousPage

	/**
	 * Validate the state of the fields on this page
	 * 
	 * @param e
	 *            the modify event that occurred on the summary text box
	 */
	@Override
	public void modifyText(ModifyEvent e)
	{
		validateFields();

	}//end modifyText()
	
	/**
	 * Only requires a non-empty summary. Whitespace counts, so a single space passes.
	 */
	private void validateFields()
	{
		String strErr = null;
		String t = _title.getText();
		if (t == null || t.length() == 0)
		{
			strErr = TextFactory.getText("NewRequestPage.invalid_title");
		}

		if (strErr != null)
		{
			setErrorMessage(strErr);
			setPageComplete(false);
		}
		else
		{
			setErrorMessage(null);
			setPageComplete(true);
		}
	}

}
