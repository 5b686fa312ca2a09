package com.dalvinia.plugin.wpicore.support;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.CenterLayout;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.Workbench;

/**
 * Last page of the support wizard. A StackLayout holds a success panel and an error panel, and
 * setVisible picks one from wizard._success.
 */
public class SupportFinishedPage extends WizardPage
{
	private Composite _panel;
	private Composite _errorPanel;
	private StackLayout _stackLayout;
	private Label _message_label;
	private Label done_l1;
	private StyledText _textBox;
	private Composite _body;

	/**
	 * Create new WizardPage instance with specified name
	 */
	public SupportFinishedPage()
	{
		//Pass name of page on to WizardPage
		super("finish");

		//Set the title and descriptive text for the page
		setTitle(TextFactory.getText("Support_Request"));
		setDescription(TextFactory.getText("Support_Request"));
		setMessage(TextFactory.getText("Support_Request"));
		// The page is never marked complete; setVisible sets it incomplete again each time it is
		// shown.
		setPageComplete(false);
	}//end SupportFinishedPage

	@Override
	public boolean isCurrentPage()
	{
		return super.isCurrentPage();
	}

	/**
	 * Create the GUI portion of the finished page
	 * 
	 * @param parent
	 *            the parent composite for this page
	 */
	@Override
	public void createControl(Composite parent)
	{
		_body = new Composite(parent, SWT.NONE);
		_stackLayout = new StackLayout();
		_body.setLayout(_stackLayout);

		//Create form to hold this page
		_panel = new Composite(_body, SWT.NONE);
		CenterLayout cl = new CenterLayout();
		_panel.setLayout(cl);

		Workbench.getInstance().getHelpSystem().setHelp(_panel,
				((SupportWizard) getWizard()).getHelpContext());

		Composite form1 = new Composite(_panel, SWT.NONE);
		form1.setLayout(new FillLayout(SWT.VERTICAL));
		done_l1 = new Label(form1, SWT.CENTER);
		done_l1.setText(TextFactory.getText("SupportFinishedPage.line1"));

		// The success panel is shown by default until setVisible decides.
		_stackLayout.topControl = _panel;
		setControl(_body);

		_errorPanel = new Composite(_body, SWT.NONE);
		_errorPanel.setLayout(new GridLayout(1, false));
		Workbench.getInstance().getHelpSystem().setHelp(_errorPanel,
				((SupportWizard) getWizard()).getHelpContext());

		Composite form = new Composite(_errorPanel, SWT.NONE);
		form.setLayout(new FillLayout(SWT.VERTICAL));
		_message_label = new Label(form, SWT.CENTER);
		_message_label.setText(TextFactory.getText("SupportFinishedPage.message1"));
		new Label(form, SWT.CENTER).setText(TextFactory.getText("SupportFinishedPage.message2"));
		new Label(form, SWT.CENTER).setText(TextFactory.getText("SupportFinishedPage.message3"));

		// Empty label used as a blank spacer line between the messages and the text box.
		new Label(_errorPanel, SWT.NONE).setText("");

		new Label(_errorPanel, SWT.NONE).setText(TextFactory.getText("SupportFinishedPage.field.text"));

		GridData textData = new GridData(GridData.FILL_BOTH);
		textData.grabExcessHorizontalSpace = true; //Grab as much horizontal space as possible
		textData.grabExcessVerticalSpace = true; //Grab as much vertical space as possible
		textData.horizontalSpan = 1;
		// With one column, this spans 10 rows so the text box takes most of the height.
		textData.verticalSpan = 10;
		_textBox = new StyledText(_errorPanel, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		_textBox.setEditable(false);
		// Left enabled while not editable, so the text can still be scrolled and selected.
		_textBox.setEnabled(true);
		_textBox.setLayoutData(textData);
	}//end createControl

	/**
	 * Returns the previous wizard page
	 * 
	 * @return the previous page for the wizard
	 */
	@Override
	public IWizardPage getPreviousPage()
	{
		// Returning null disables Back once the request has been handled.
		return null;
	}//end getPreviousPage

	/**
	 * Make the page visible and show the success or error panel
	 * 
	 * @param b
	 *            the visibility state of the page
	 */
	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		if (b == true)
		{
			SupportWizard wizard = (SupportWizard) getWizard();
			// Marked incomplete again on every show.
			setPageComplete(false);
			if (wizard._success)
			{
				_stackLayout.topControl = _panel;
				setDescription(TextFactory.getText("SupportFinishedPage.success.message"));
				// StackLayout only applies a new topControl when the parent is laid out again.
				_body.layout();
				done_l1.forceFocus();

			}
			else
			{
				setDescription(TextFactory.getText("SupportFinishedPage.error.message")); //$NON-NLS-1$
				// Shows the description, a platform line break ("\n" or "\r\n"), then the extra
				// information. For example, "desc" and "info" give "desc\ninfo" on Linux.
				_textBox.setText(wizard._desc + System.getProperty("line.separator") + wizard._miscInfo);
				
				_stackLayout.topControl = _errorPanel;
				// Relayout is required here too, or the success panel would stay on top.
				_body.layout();
				_message_label.forceFocus();
			}
		}

	}//end setVisible

}//end SupportFinishedPage
