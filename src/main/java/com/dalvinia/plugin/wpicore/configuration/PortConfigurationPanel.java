/*
 * Builds a settings panel for the recorder's HTTP and SSL ports and for the browser launch
 * options, and writes the choices to the SystemProperties singleton. The constructor fills the
 * widgets from SystemProperties and locks the manual-port box while the Recorder is recording.
 * Edits to the port fields and clicks on the manual box run validatePorts, which shows a red
 * warning and reports the result to the optional PortConfigurationPanelUser. saveSettings checks
 * the ports again and stores them. It calls Recorder.updatePorts when the ports in use would
 * differ, and opens a PortWarningDialog if that call fails.
 */
package com.dalvinia.plugin.wpicore.configuration;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.net.PortTester;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.PortWarningDialog;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.swt.text.CharacterVerifier;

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
import org.eclipse.ui.PlatformUI;

/**
 * Panel that lets the user choose the recording ports and the browser
 * launch options.
 */
public class PortConfigurationPanel extends Composite implements ModifyListener, SelectionListener
{
    public PortConfigurationPanel(final Composite parent, final int style)
    {
        super(parent, style);
        // Two columns; each row added straight to the panel spans both, so the panel stacks
        // full-width rows: the manual box row, the ports row, then the two browser check boxes.
        setLayout(new GridLayout(2, false));

        // Port Configuration Group
        final Composite port_config_group = new Composite(this, SWT.NONE);
        port_config_group.setLayout(new GridLayout(2, false));
        ((GridLayout)port_config_group.getLayout()).marginHeight = 0;
        ((GridLayout)port_config_group.getLayout()).marginWidth = 0;
        port_config_group.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 2, 1));
            _manual_configure = new Button(port_config_group, SWT.CHECK);
            _manual_configure.setText(TextFactory.getText("PortConfigPanel.ports"));
            // The box starts from the saved manual-port flag; the last step of the constructor may
            // still uncheck it if validation fails.
            _manual_configure.setSelection(SystemProperties.getInstance().isManualConfigurePorts());
            _manual_configure.addSelectionListener(this);
            _manual_configure.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));

            new ContextHelpButton(port_config_group, "com.dalvinia.analyzer.help.browser_config_help")
            .setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 1, 1));

            // Parented to the panel itself rather than to port_config_group, so the port fields
            // form their own full-width row below the check box.
            final Composite select_port_composite = new Composite(this, SWT.NONE);
            select_port_composite.setLayout(new GridLayout(2, false));
            ((GridLayout)select_port_composite.getLayout()).marginHeight = 0;
            ((GridLayout)select_port_composite.getLayout()).marginWidth = 0;
            select_port_composite.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 2, 1));
                final Composite port_column = new Composite(select_port_composite, SWT.NONE);
                port_column.setLayout(new GridLayout(2, false));
                port_column.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false));
                        final Label http_label = new Label(port_column, SWT.NONE);
                        http_label.setText(TextFactory.getText("HTTP"));
                        http_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));

                        _http_port = new ValidatedText(port_column, SWT.BORDER);
                        _http_port.setPreferredWidth(5);
                        _http_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                        _http_port.setText(Integer.toString(SystemProperties.getInstance().getPort()));
                        _http_port.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));
                        // From here on, each change to this field runs modifyText, which validates
                        // both ports and may check or uncheck the manual box.
                        _http_port.addModifyListener(this);

                        final Label ssl_label = new Label(port_column, SWT.NONE);
                        ssl_label.setText(TextFactory.getText("SSL"));
                        ssl_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));

                        _ssl_port = new ValidatedText(port_column, SWT.BORDER);
                        _ssl_port.setPreferredWidth(5);
                        _ssl_port.setText(Integer.toString(SystemProperties.getInstance().getSecurePort()));
                        _ssl_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                        _ssl_port.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 1, 1));
                        _ssl_port.addModifyListener(this);

            // Sits in the second column of select_port_composite, to the right of the port fields,
            // and holds the single red warning line.
            final Composite warning_composite = new Composite(select_port_composite, SWT.NONE);
            warning_composite.setLayout(new GridLayout(1, false));
            warning_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                _warningLabel = new Label(warning_composite, SWT.NONE);
                _warningLabel.setForeground(ColorCache.RED);
                _warningLabel.setText("");
                _warningLabel.setLayoutData(new GridData(SWT.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false, 1, 2));

        // Launch Browser Group
        _launch_browser = new Button(this, SWT.CHECK);
        _launch_browser.setText(TextFactory.getText("PortConfigPanel.launch"));
        _launch_browser.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));
        _launch_browser.setSelection(SystemProperties.getInstance().isLaunchBrowser());

        // Keep Target Proxified Until Terminated Group
        _keep_browser_proxified_button = new Button(this, SWT.CHECK);
        _keep_browser_proxified_button.setText(TextFactory.getText("PortConfigPanel.keep_proxified"));
        _keep_browser_proxified_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));
        _keep_browser_proxified_button.setSelection(SystemProperties.getInstance().keepBrowserProxifiedUntilTerminated());
        // Starts enabled only when the launch box was loaded as selected.
        _keep_browser_proxified_button.setEnabled(_launch_browser.getSelection());
        ControlEnableSynchronizer.synchronize(_launch_browser, _keep_browser_proxified_button, false);

        // While recording, the manual box is locked and the warning is cleared without any port
        // check. Otherwise a saved manual setting triggers validation now, which can uncheck and
        // disable the box if a port is empty, zero, duplicated or busy. No user is set yet, so
        // nobody is notified.
        if (Recorder.getInstance().getRecording())
        {
        	_manual_configure.setEnabled(false);
        	setupPortFields(false);
        }
        else
        {
        	setupPortFields(_manual_configure.getSelection());
        }
    }

    /**
     * Sets the panel's user, which is then notified of changes to the
     * proposed ports.
     * 
     * @param panel_user user for this panel
     * 
     * @return true if the ports are OK, false otherwise
     */
    public boolean setUser(final PortConfigurationPanelUser panel_user)
    {
        // validatePorts runs before manualConfigSelected, whatever the box state, so the user gets
        // the box state as it stands after validation. E.g. a saved manual setting with an empty
        // HTTP field leaves the box unchecked, sends false and returns false; a passing check
        // re-enables the box.
        this._user = panel_user;
        final boolean enabled = validatePorts();
        _user.manualConfigSelected(_manual_configure.getSelection());
        return enabled;
    }

    /**
     * Saves the current settings in the current SystemProperties instance.
     * If a conflict occurs, a dialog pops up informing the user, and then
     * the port settings are updated.
     */
    public void saveSettings()
    {
        final SystemProperties properties = SystemProperties.getInstance();

        // While recording, no port setting is touched; only the two browser options at the end are
        // saved.
        if (!Recorder.getInstance().getRecording())
        {
            // A checked box is enabled only if the last validation passed, since updateWarning
            // disables it on each failure.
            if (_manual_configure.getSelection() && _manual_configure.isEnabled())
            {
                final PortWarningDialog dialog;
                boolean okHttp = false;
                boolean okSSL = false;
                int val;

                final String sHttp = _http_port.getText().trim();
                if (sHttp.length() > 0)
                {
                    val = new Integer(sHttp).intValue();
                    if (val > 0)
                    {
                        // The port is stored before the availability test, so a busy port is still
                        // stored. The else branch below then clears the manual flag and compares
                        // the default ports instead.
                        properties.setPort(val);
                        if (val == Recorder.getInstance().getHttpPort())
                        {
                            // since the recorder already has this port, then it's ok with us
                            okHttp = true;
                        }
                        else
                        {
                            // A result equal to val is taken to mean that val is free; any other
                            // result leaves okHttp false.
                            if (PortTester.findAvailableServerPorts(val, 1) == val)
                            {
                                okHttp = true;
                            }
                        }
                    }
                }

                final String sSSL = _ssl_port.getText().trim();
                if (sSSL.length() > 0)
                {
                    val = new Integer(sSSL).intValue();
                    if (val > 0)
                    {
                        // Same rule as for HTTP: the port is stored first, then accepted if the
                        // recorder already holds it or the probe returns it unchanged.
                        properties.setSecurePort(val);
                        if (val == Recorder.getInstance().getHttpsPort())
                        {
                            // since the recorder already has this port, then it's ok with us
                            okSSL = true;
                        }
                        else
                        {
                            if (PortTester.findAvailableServerPorts(val, 1) == val)
                            {
                                okSSL = true;
                            }
                        }
                    }
                }

                // Both ports must pass; e.g. a free HTTP port with a taken SSL port sends control
                // to the default branch, even though both entered ports were stored.
                if (okHttp && okSSL)
                {
                    // user specified which ports to use
                    properties.setManualConfigurePorts(true);

                    // reconfigure recorder if necessary:
                    if (properties.getPort() != Recorder.getInstance().getInUseHttpPort()
                            || properties.getSecurePort() != Recorder.getInstance().getInUseSslPort())
                    {
                        try
                        {
                            Recorder.getInstance().updatePorts();
                        }
                        catch (final Exception e)
                        {
                            // A failed update does not roll back the stored ports; the warning
                            // dialog gets the ports just saved and is opened through AsyncUpdater.
                            dialog = new PortWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                           properties.getPort(), properties.getSecurePort());
                            AsyncUpdater.getInstance().openDialog(dialog);
                        }
                    }
                }
                else
                {
                    // user didn't choose what to use... pick some defaults:
                    properties.setManualConfigurePorts(false);
                    // Here the default ports, not the entered ones, are compared with the ports in
                    // use.
                    if (properties.getDefaultPort() != Recorder.getInstance().getInUseHttpPort()
                            || properties.getDefaultSecurePort() != Recorder.getInstance().getInUseSslPort())
                    {
                        try
                        {
                            Recorder.getInstance().updatePorts();
                        }
                        catch (final Exception e)
                        {
                            // The dialog is given the default ports, matching the comparison
                            // above.
                            dialog = new PortWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                           properties.getDefaultPort(), properties.getDefaultSecurePort());
                            AsyncUpdater.getInstance().openDialog(dialog);
                        }
                    }
                }
            }
            else
            {
                // The box is unchecked or disabled: only a saved manual setting needs undoing, and
                // if manual was already off, no port setting changes.
                if (properties.isManualConfigurePorts())
                {
                    // user wants to use default ports:
                    properties.setManualConfigurePorts(false);
                    if (properties.getDefaultPort() != Recorder.getInstance().getInUseHttpPort()
                            || properties.getDefaultSecurePort() != Recorder.getInstance().getInUseSslPort())
                    {
                        try
                        {
                            Recorder.getInstance().updatePorts();
                        }
                        catch (final Exception e)
                        {
                            final PortWarningDialog dialog = new PortWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                                                   properties.getDefaultPort(), properties.getDefaultSecurePort());
                            AsyncUpdater.getInstance().openDialog(dialog);
                        }
                    }
                }
            }
        }

        // The browser options are saved on every call, recording or not.
        properties.setLaunchBrowser(_launch_browser.getSelection());
        properties.setKeepBrowserProxifiedUntilTerminated(_keep_browser_proxified_button.getSelection());
    }

    /**
     * Clears the warning when manual configuration is off, otherwise
     * validates the entered ports.
     */
    private void setupPortFields(final boolean manual_configure_selected)
    {
        // Unchecking only clears the text and leaves the box's enabled state as it was.
        if (manual_configure_selected == false)
        {
            _warningLabel.setText("");
        }
        else
        {
            validatePorts();
        }
    }

    /*
     * ModifyListener methods
     */
    public void modifyText(final ModifyEvent event)
    {
        // Only edits in the two port fields count; other widgets sending modify events here are
        // ignored.
        if (event.getSource() == _http_port.getTextWidget() || event.getSource() == _ssl_port.getTextWidget())
        {
            // portsChanged is sent before manualConfigSelected. A valid edit checks the manual
            // box, since a typed port means manual setup. An invalid one leaves the box unchecked
            // and disabled by updateWarning, and reports false for both.
            final boolean valid = validatePorts();

            if (this._user != null)
            {
                _user.portsChanged(valid);
            }

            if (valid)
            {
                // if an edit was done, mark manual selection
                _manual_configure.setSelection(true);
                if (this._user != null)
                {
                    _user.manualConfigSelected(true);
                }
            }
            else if (this._user != null)
            {
                _user.manualConfigSelected(false);
            }
        }
    }

    private void updateWarning(final String warning)
    {
        // Every failed check also unchecks and disables the manual box, so saveSettings skips the
        // entered ports until a later validation passes and validatePorts enables the box again.
        _warningLabel.setText(warning);
        _manual_configure.setEnabled(false);
        _manual_configure.setSelection(false);
    }

    private boolean validatePorts()
    {
        // Checks run in a fixed order and stop at the first failure, so only one warning shows:
        // empty HTTP, empty SSL, unparsable, zero HTTP, zero SSL, equal ports, busy HTTP, busy
        // SSL. E.g. HTTP 8080 with SSL 8080 gives the duplicate warning without probing either
        // port.
        final String SSL = _ssl_port.getText().trim();
        final String HTTP = _http_port.getText().trim();

        if (HTTP.equals(""))
        {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_http"));
            return false;
        }
        else if (SSL.equals(""))
        {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_ssl"));
            return false;
        }
        int http = -1;
        final int ssl;
        try
        {
            http = new Integer(HTTP).intValue();
            ssl = new Integer(SSL).intValue();
        }
        catch (final NumberFormatException e)
        {
            // Digits beyond the int range; http is still -1 when its own text failed.
            updateWarning(TextFactory.getText(http < 0 ? "PortConfigPanel.warning_http" : "PortConfigPanel.warning_ssl"));
            return false;
        }

        if (http == 0)
        {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_http_nonzero"));
            return false;
        }
        else if (ssl == 0)
        {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_ssl_nonzero"));
            return false;
        }
        else if (http == ssl)
        {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_duplicate"));
            return false;
        }
        else if (PortTester.findAvailableServerPorts(http, 1) != http && http != Recorder.getInstance().getInUseHttpPort())
        {
            // The message is built from the translated prefix, the port number and the translated
            // failure text.
            updateWarning(TextFactory.getText("port:") + " " + http + " " + TextFactory.getText("PortConfigPanel.fail2"));
            return false;
        }
        else if (PortTester.findAvailableServerPorts(ssl, 1) != ssl && ssl != Recorder.getInstance().getInUseSslPort())
        {
            updateWarning(TextFactory.getText("port:") + " " + ssl + " " + TextFactory.getText("PortConfigPanel.fail2"));
            return false;
        }

        // Success clears the warning and re-enables the box but keeps its checked state;
        // modifyText or the user's own click sets the check.
        _warningLabel.setText("");
        _manual_configure.setEnabled(true);

        return true;
    }

    /*
     * SelectionListener methods
     */
    public void widgetDefaultSelected(final SelectionEvent event)
    {
    }

    public void widgetSelected(final SelectionEvent event)
    {
        // Only the manual box is handled. Checking it validates in setupPortFields and again for
        // portsChanged, so a failure also unchecks it through updateWarning. Unchecking reports
        // true, since the defaults need no check.
        if (event.getSource() == _manual_configure)
        {
            setupPortFields(_manual_configure.getSelection());

            if (this._user != null)
            {
                if (_manual_configure.getSelection())
                {
                    _user.portsChanged(validatePorts());
                }
                else
                {
                    // default ports, which are ok
                    _user.portsChanged(true);
                }
            }
        }
    }

    /**
     * Port text fields; their content is checked in validatePorts and parsed again in
     * saveSettings.
     */
    private ValidatedText _http_port;
    private ValidatedText _ssl_port;
    private Button _manual_configure;
    private Button _launch_browser;
    private Button _keep_browser_proxified_button;

    private Label _warningLabel;
    /**
     * Null until setUser is called; every notification checks for it first.
     */
    private PortConfigurationPanelUser _user;
}
