/*
 * Shows an error dialog with the HTTP and SSL port numbers it was given and embeds a
 * PortConfigurationPanel for choosing ports. The dialog registers itself as the panel's
 * PortConfigurationPanelUser, and the panel reports back through portsChanged and
 * manualConfigSelected. The OK button is always enabled except while manual configuration is
 * selected; in that mode it is enabled only when the last reported ports were valid. No Cancel
 * button is created, and okPressed saves the panel settings before closing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanel;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanelUser;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
 * PortWarningDialog
 */
public class PortWarningDialog extends TitleAreaDialog implements PortConfigurationPanelUser
{
	public static boolean _debug_progress = DebugProperties.getDebugState("PortWarningDialog.progress");

	private int _httpPort;
	private int _sslPort;
	private Composite _body;
	private Composite _parent;
	private PortConfigurationPanel _portConfig;
	private Button _okButton;
	/**
	 * _isManConfig, _validPorts and _initialState hold the latest panel reports, so the OK
	 * button's state can be recomputed whenever the button or the mode changes.
	 */
	private boolean _isManConfig = false;
	private boolean _validPorts = false;
	private boolean _initialState = false;
	

	public PortWarningDialog(Shell parentShell, int httpPort, int sslport)
	{
		super(parentShell);
		// Leaves out SWT.CLOSE, so the title bar gets no close control.
		int shellstyle = SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.TITLE;
		setShellStyle(shellstyle);
		_httpPort = httpPort;
		_sslPort = sslport;
	}

	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("PortWarningDialog.title"));
		setMessage(TextFactory.getText("PortWarningDialog.message1"), IMessageProvider.ERROR);
		return contents;
	}

	protected Control createDialogArea(Composite parent)
	{
		if(_debug_progress)
			Debug.log.out("PortWarningDialog.createDialogArea() -");

		// Dialog body

		_parent = (Composite)super.createDialogArea(parent);
		
		
		_body = new Composite(_parent, SWT.NONE);
		_body.setLayout(new GridLayout(1, false));
		_body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label label = new Label(_body, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label.setText(TextFactory.getText("PortWarningDialog.message2",new Object[] {_httpPort,_sslPort}));
		
		_portConfig = new PortConfigurationPanel(_body,SWT.NONE);
		// setUser returns whether the initial ports are valid; the value is kept for createButton.
		// JFace builds the dialog area before the button bar, so _okButton is normally still null
		// here.
		boolean validPorts = _portConfig.setUser(this);
		_initialState = validPorts;
		if(_okButton != null)
		{
			_okButton.setEnabled(validPorts);
		}
		_body.layout();
		return _parent;
	}

	public boolean close()
	{
		if(_debug_progress)
			Debug.log.out("PortWarningDialog.close() -");
		return super.close();
	}

	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
	{
		// OK is created and its enabled state set from the current mode. CANCEL returns null, so
		// no Cancel button appears. Any other id is created normally.
		if(id == IDialogConstants.OK_ID)
		{
			_okButton = super.createButton(parent, id, label, defaultButton);
			if(_isManConfig)
			{
				_okButton.setEnabled(_initialState);
			}
			else
			{
				_okButton.setEnabled(true);
			}
			return _okButton;
		}
		else if(id == IDialogConstants.CANCEL_ID)
		{
			// Return nothing as we don't want to display a cancel button
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}
	
	public String getTitle()
	{
		return "";
	}
	
	
	protected void okPressed()
	{
		if(_debug_progress)
			Debug.log.out("PortWarningDialog.okPressed() -");

		// Settings are saved before the return code is set and the dialog closes.
		_portConfig.saveSettings();
		setReturnCode(Dialog.OK);
		close();
	}
	
	@Override
	public void portsChanged(boolean validPorts)
	{
		 // Validity is stored even in automatic mode, so switching to manual configuration later
		 // enables OK correctly.
		 _validPorts = validPorts;
		//With manual configuration, enable the OK button only for valid ports
		//Otherwise the OK button is always enabled
		if(_isManConfig)
		{
			_okButton.setEnabled(validPorts);
		}
		else
		{
			_okButton.setEnabled(true);
		}
	}

	@Override
	public void manualConfigSelected(boolean selected)
	{
		// The null check covers calls that arrive before the button bar exists. createButton
		// applies the mode once the button is created.
		_isManConfig = selected;
		if(_okButton != null)
		{
			if(_isManConfig)
			{
				_okButton.setEnabled(_validPorts);
			}
			else
			{
				_okButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Closes with CANCEL without saving the panel settings.
	 */
	protected void cancelPressed() 
	{
		setReturnCode(Dialog.CANCEL);
		close();
	}
	
}
