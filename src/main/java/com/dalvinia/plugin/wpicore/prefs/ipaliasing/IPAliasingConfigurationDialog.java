/*
 * Shows the interface selection control for one engine's configuration in a titled dialog. It
 * loads the engine's interface lists once the dialog area exists, closes the dialog if that load
 * fails, and sends the selection back to the engine on OK.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class IPAliasingConfigurationDialog
    extends
        WpiTitleAreaDialog
{
    final IPAliasingControl _aliasing_control;
    final EngineConfiguration _config;

    public IPAliasingConfigurationDialog(final Shell parent_shell,
        final EngineConfiguration config) {
        super(parent_shell);
        _aliasing_control = new IPAliasingControl(config.getMonitor());
        _config = config;
    }

    @Override
    protected Control createDialogAreaControl(final Composite parent) {
        final Control control = _aliasing_control.createControl(parent);
        // Posted to run later on the UI thread, so the area is built before the blocking load; a
        // failed load closes the dialog rather than leaving an empty list.
        parent.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if(!_aliasing_control.populateList()) {
                    IPAliasingConfigurationDialog.this.close();
                }
            }
        });
        return control;
    }

    @Override
    protected void okPressed() {
        // Closes only when sending succeeded; otherwise the error dialog has already been shown
        // and this dialog stays open.
        if(_aliasing_control.apply()) {
            super.okPressed();
        }
    }

    @Override
    protected String getDefaultFormTitle() {
        return TextFactory.getText(
            "IPAliasingConfigurationDialog.title",
            new Object[] { _config.getEngineName() });
    }
}
