/*
 * Lets the user add one engine in one of three ways: the local engine, a remote engine at a host
 * and port, or cloud engines for a saved account. okPressed saves the chosen type in
 * SystemProperties and checks the input. For cloud it opens CreateCloudEnginesDialog; for local or
 * remote it locks the dialog and starts an EngineConnector thread. That thread registers the
 * configuration, stores it in _added, enables it, and posts each result back with
 * Display.asyncExec. If validation fails, the configuration stays in _added, so a second OK
 * accepts it; editing the address or port, or cancelling, removes it through
 * clearLastConfiguration.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineValidationException;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.swt.events.RadioButtonGroup;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.DetailedError;

import com.dalvinia.net.hostname.HostPort;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog listens to its own radio buttons, so selecting an option updates which fields are
 * enabled.
 */
class AddEngineDialog extends TitleAreaDialog implements SelectionListener {
    public AddEngineDialog(final Shell shell) {
        super(shell);
        // The shell can be resized and has the standard dialog trim.
        this.setShellStyle(SWT.RESIZE | SWT.DIALOG_TRIM);
    }

    /**
     * Calls the inherited okPressed, skipping the override below, so the dialog closes with the OK
     * code without checking input or connecting again.
     */
    void closeDialog() {
        super.okPressed();
    }
    
    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText(TextFactory.getText("AddEngine.title_bar"));
    }
    
    @Override
    protected Control createContents(final Composite parent) {
        final Control contents = super.createContents(parent);
        this.setTitle(TextFactory.getText("AddEngine.title"));
        this.resetDefaultMessage();
        
        return contents;
    }
    
    @Override
    protected void cancelPressed() {
        // Unregisters any configuration left from a failed validation before the dialog closes.
        this.clearLastConfiguration();
        super.cancelPressed();
    }
    
    /**
     * Written by the EngineConnector thread and read by okPressed on the UI thread, hence
     * volatile; it is non-null only while an added configuration is pending.
     */
    volatile EngineConfiguration _added = null;
    
    @Override
    protected void okPressed() {
        // Cloud is recorded whenever neither the local nor the remote button is selected.
        if (_local_button.getSelection()) {
            SystemProperties.getInstance().setLastEngineTypeAdded(SystemProperties.ENGINE_TYPE_LOCAL);
        } else if (_remote_button.getSelection()) {
            SystemProperties.getInstance().setLastEngineTypeAdded(SystemProperties.ENGINE_TYPE_REMOTE);
        } else {
            SystemProperties.getInstance().setLastEngineTypeAdded(SystemProperties.ENGINE_TYPE_CLOUD);
        }
        
        // Adding from a successful configuration.
        if (_added != null) {
            // A previous attempt registered a configuration that failed validation, and this
            // second OK keeps it as it is.
            this.closeDialog();
            return;
        }
        
        // Otherwise adding for the first time...
        _is_remote = false;
        if (_remote_button.getSelection()) {
            if (this.getHost().length() == 0) {
                this.setErrorMessage(TextFactory.getText("AddEngine.no_host"));
                // One-shot listener: the first edit of the address runs validate, which clears the
                // no-host error unless the port is invalid, and then removes itself.
                _address._content.addModifyListener(new ModifyListener() {
                    public void modifyText(final ModifyEvent e) {
                        AddEngineDialog.this.validate();
                        ((Text) e.widget).removeModifyListener(this);
                    }
                });
                return;
            }
            _is_remote = true;
        } else if (_cloud_button.getSelection()) {
            // The index matches _account_list because the combo was filled from that list in the
            // same order; the cast assumes that account is an AmazonConfiguration.
            final int index = _account_chooser.getSelectionIndex();
            final CreateCloudEnginesDialog create_engines_dialog = new CreateCloudEnginesDialog(this.getShell(),
                (AmazonConfiguration) _account_list.get(index));
            // If the child dialog is cancelled, this dialog stays open.
            if (create_engines_dialog.open() == Window.OK) {
                this.closeDialog();
            }
            
            return;
        }
        
        // Remote engine connection or the localhost was selected
        this.setErrorMessage(null);
        // Locks the buttons and fields so no second attempt or cancel can start while the worker
        // runs.
        this.setModifiable(false);
        this.setMessage(TextFactory.getText("AddEngine.connecting"), IMessageProvider.INFORMATION);
        
        // The connection and enable run off the UI thread, so the dialog keeps repainting.
        final Thread t = new Thread(new EngineConnector());
        t.start();
    }
    
    /**
     * Its field initializers run at construction on the UI thread, copying the host, port, remote
     * flag and display, so the worker thread never reads a widget.
     */
    class EngineConnector implements Runnable {
        public void run() {
            Runnable status;
            
            try {
                EngineConfiguration engine;
                if (_remote) {
                    // A remote configuration comes from the manager by host and port; the local
                    // singleton must be added to the manager explicitly.
                    engine = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort(
                        _host, _port));
                } else {
                    engine = LocalEngineConfiguration.INSTANCE;
                    EngineConfigurationManager.INSTANCE.addConfiguration(engine);
                }
                // Stored before enable so each catch block can decide whether to keep the
                // configuration or remove it.
                AddEngineDialog.this._added = engine;
                
                _display.asyncExec(new MessageUpdater(TextFactory.getText("AddEngine.verifying"),
                    IMessageProvider.INFORMATION));
                
                engine.enable();
                status = new Runnable() {
                    public void run() {
                        AddEngineDialog.this.closeDialog();
                    }
                };
            } catch (final EngineValidationException v) {
                // The message is filled with the exception text and the OK label. After it is
                // shown, listeners are attached so that any later edit discards the kept
                // configuration.
                status = new MessageUpdater(TextFactory.getText("AddEngine.validation_failure", new Object[] {
                    v.getMessage(), IDialogConstants.OK_LABEL}), IMessageProvider.WARNING) {
                    public void run() {
                        super.run();
                        AddEngineDialog.this.attachConfigurationClearer();
                    }
                };
            } catch (final Throwable t) {
                // Any other failure is logged and turned into error text: the long description,
                // plus the detailed one on a new line when present. Then the configuration is
                // unregistered, so the next OK connects afresh.
                Debug.log.out("EngineConnector.run()", t);
                
                final DetailedError err = EnginesView.connectionError(t, _host);
                String message = err.getLongDescription();
                if (err.getDetailedDescription() != null) message += '\n' + err.getDetailedDescription();
                status = new MessageUpdater(message, IMessageProvider.ERROR);
                if (_added != null) {
                    EngineConfigurationManager.INSTANCE.removeConfiguration(_added);
                    _added = null;
                }
            }
            
            // Return the dialog to a modifiable state first so 
            // that it can be closed if necessary.
            _display.asyncExec(new Runnable() {
                public void run() {
                    AddEngineDialog.this.setModifiable(true);
                }
            });
            _display.asyncExec(status);
        }
        
        /**
         * Read when the EngineConnector is constructed inside okPressed, which runs on the UI
         * thread.
         */
        private final String _host = AddEngineDialog.this.getHost();
        private final int _port = AddEngineDialog.this.getPort();
        private final boolean _remote = _is_remote;
        private final Display _display = AddEngineDialog.this.getDialogArea().getDisplay();
    }
    
    /**
     * Shows a message on the UI thread: the ERROR type goes through setErrorMessage and every
     * other type through setMessage.
     */
    class MessageUpdater implements Runnable {
        MessageUpdater(final String message, final int type) {
            _message = message;
            _type = type;
        }
        
        public void run() {
            if (_type == IMessageProvider.ERROR) {
                AddEngineDialog.this.setErrorMessage(_message);
            } else {
                AddEngineDialog.this.setMessage(_message, _type);
            }
        }
        
        private final String _message;
        private final int _type;
    }
    
    void resetDefaultMessage() {
        this.setMessage(TextFactory.getText("AddEngine.message"));
    }
    
    /**
     * Enables or disables both the OK and Cancel buttons together with the whole dialog area.
     */
    void setModifiable(final boolean modifiable) {
        this.getButton(OK).setEnabled(modifiable);
        this.getButton(CANCEL).setEnabled(modifiable);
        
        this.getDialogArea().setEnabled(modifiable);
    }
    
    /**
     * A port is valid from 1 to 65535. An empty or non-numeric field gives -1 from getPort, so it
     * is reported as invalid; for example, "1099" clears any error, while "0" or "70000" sets the
     * port error.
     */
    void validate() {
        String error = null;
        final int port = this.getPort();
        if (0 >= port || port > 65535) error = TextFactory.getText("AddEngine.port_invalid");
        
        // The default message is restored underneath the error so it reappears once the error is
        // cleared.
        if (error != null) this.resetDefaultMessage();
        this.setErrorMessage(error);
    }
    
    String getHost() {
        return _address._content.getText();
    }
    
    int getPort() {
        try {
            // The five-character limit and the positive-integer verifier still allow values up to
            // 99999, so the range is checked in validate.
            return Integer.parseInt(_port._content.getText());
        } catch (final NumberFormatException ex) {
            return -1;
        }
    }
    
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Four columns: each radio button spans all four, and the address and port blocks each
        // take a label and a text field, which fills one row.
        container.setLayout(new GridLayout(4, false));
        
        final RadioButtonGroup button_group = new RadioButtonGroup();
        _local_button = new Button(container, SWT.RADIO);
        button_group.addButton(_local_button);
        _local_button.setText(TextFactory.getText("AddEngine.add_local"));
        _local_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
        _local_button.addSelectionListener(this);
        // The local option is unavailable once the local engine is already enabled.
        if (LocalEngineConfiguration.INSTANCE.isEnabled()) {
            _local_button.setEnabled(false);
        }
        
        _remote_button = new Button(container, SWT.RADIO);
        button_group.addButton(_remote_button);
        _remote_button.setText(TextFactory.getText("AddEngine.add_remote"));
        _remote_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
        _remote_button.addSelectionListener(this);
        
        _address = new TextBlock(container, "Address", true);
        _address._content.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        
        _port = new TextBlock(container, "Port", false);
        _port._content.setTextLimit(5);
        _port._content.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _port._content.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent e) {
                AddEngineDialog.this.validate();
            }
        });
        // Set after the modify listener is attached, so validate runs on this default port.
        _port._content.setText("1099");
        
        final ContextHelpContainer help_container = new ContextHelpContainer(container,
            "com.dalvinia.analyzer.help.add_engine_dialog_create_option");
        help_container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 4, 1));
        
        // The cloud radio sits inside the help container but is still grouped with the other two
        // buttons.
        _cloud_button = new Button(help_container, SWT.RADIO);
        button_group.addButton(_cloud_button);
        _cloud_button.setText(TextFactory.getText("AddEngineDialog.cloud_prompt"));
        _cloud_button.addSelectionListener(this);
        
        _account_label = new Label(container, SWT.RIGHT);
        _account_label.setText(TextFactory.getText("Account"));
        _account_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));
        
        _account_chooser = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        _account_list = CloudAccountConfiguration.readConfigurations();
        for (final CloudAccountConfiguration account : _account_list) {
            _account_chooser.add(account.getDisplayName());
        }
        // With no saved accounts, both the combo and the cloud option are disabled.
        if (_account_chooser.getItemCount() > 0) {
            _account_chooser.select(0);
        } else {
            _account_chooser.setEnabled(false);
            _cloud_button.setEnabled(false);
        }
        
        // Restores the last added type only when that option is usable; otherwise it falls back to
        // remote, which is never disabled here. Focus goes to the field the user is likely to fill
        // next.
        if (!LocalEngineConfiguration.INSTANCE.isEnabled()
            && SystemProperties.getInstance().getLastEngineTypeAdded() == SystemProperties.ENGINE_TYPE_LOCAL) {
            _local_button.setSelection(true);
        } else if (_account_chooser.getItemCount() > 0
            && SystemProperties.getInstance().getLastEngineTypeAdded() == SystemProperties.ENGINE_TYPE_CLOUD) {
            _cloud_button.setSelection(true);
            _account_chooser.setFocus();
        } else {
            _remote_button.setSelection(true);
            _address._content.setFocus();
        }
        
        this.updateFieldStates();
        return container;
    }
    
    void clearLastConfiguration() {
        // Nothing to do when no configuration is pending, which also makes repeated calls from the
        // listeners harmless.
        if (_added == null) return;
        EngineConfigurationManager.INSTANCE.removeConfiguration(_added);
        _added = null;
        
        // The listener is removed from both fields, so it fires at most once per failed
        // validation.
        if (_config_clearer != null) {
            _address._content.removeModifyListener(_config_clearer);
            _port._content.removeModifyListener(_config_clearer);
            _config_clearer = null;
        }
        
        this.resetDefaultMessage();
    }
    
    ModifyListener _config_clearer = null;
    
    void attachConfigurationClearer() {
        // The same listener instance goes on both fields, so clearLastConfiguration can remove it
        // from each of them.
        _config_clearer = new ModifyListener() {
            public void modifyText(final ModifyEvent e) {
                AddEngineDialog.this.clearLastConfiguration();
            }
        };
        
        _address._content.addModifyListener(_config_clearer);
        _port._content.addModifyListener(_config_clearer);
    }
    
    /**
     * The radio group leaves one button selected, so only one of these blocks applies. Local
     * disables all fields, remote enables the address and port, and cloud enables only the account
     * chooser.
     */
    private void updateFieldStates() {
        if (_local_button.getSelection()) {
            _address.setEnabled(false);
            _port.setEnabled(false);
            _account_label.setEnabled(false);
            _account_chooser.setEnabled(false);
        }
        if (_remote_button.getSelection()) {
            _address.setEnabled(true);
            _port.setEnabled(true);
            _account_label.setEnabled(false);
            _account_chooser.setEnabled(false);
        }
        if (_cloud_button.getSelection()) {
            _address.setEnabled(false);
            _port.setEnabled(false);
            _account_label.setEnabled(true);
            _account_chooser.setEnabled(true);
        }
    }
    
    /**
     * A right-aligned, indented label paired with a bordered single-line text field. The fill
     * argument decides whether the text field takes extra width: the address does and the port
     * does not.
     */
    static class TextBlock {
        public TextBlock(final Composite parent, final String label_key, final boolean fill) {
            _label = new Label(parent, SWT.RIGHT);
            _label.setText(TextFactory.getText(label_key));
            final GridData label_data = new GridData(GridData.FILL_HORIZONTAL);
            label_data.horizontalIndent = 5;
            _label.setLayoutData(label_data);
            
            _content = new Text(parent, SWT.SINGLE | SWT.BORDER);
            final GridData content_data = new GridData(SWT.FILL, SWT.BEGINNING, fill, false);
            _content.setLayoutData(content_data);
        }
        
        public void setVisible(final boolean visibility) {
            _label.setVisible(visibility);
            _content.setVisible(visibility);
        }
        
        public void setEnabled(final boolean enabled) {
            _label.setEnabled(enabled);
            _content.setEnabled(enabled);
        }
        
        private final Label _label;
        final Text _content;
    }
    
    Button _local_button;
    boolean _is_remote;
    Button _remote_button;
    private TextBlock _address;
    private TextBlock _port;
    
    Button _cloud_button;
    Label _account_label;
    Combo _account_chooser;
    private List<CloudAccountConfiguration> _account_list;
    
    public void widgetDefaultSelected(final SelectionEvent e) {
        // Ignore since radio buttons do not have event defaults
    }
    
    public void widgetSelected(final SelectionEvent e) {
        final Button src = (Button) e.getSource();
        // Deselecting a radio also fires this event; only the newly selected button triggers the
        // update.
        if (src.getSelection()) this.updateFieldStates();
    }
}
