/*
 * Preference page that edits the local engine's interface selection through the shared aliasing
 * control. The page stays invalid until the control has loaded the engine's lists, and shows an
 * error message if that load fails. Restore Defaults resets the control's checks and radio
 * buttons, and OK sends the selection.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.aldelix.trainer.controller.engines.EngineAccessor;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class
IPAliasingPreferencePage
    extends
        PreferencePage
    implements
        IWorkbenchPreferencePage
{
    IPAliasingControl _aliasing_control;

    public
    IPAliasingPreferencePage()
    {
        super(TextFactory.getText("IPAliasingPreferencePage.title"),
            WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }

    @Override
    public void
    init(IWorkbench workbench)
    {
    }

    @Override
    protected Control
    createContents(Composite parent)
    {
        // Stays invalid unless the deferred load below succeeds, so OK cannot be used before the
        // configuration is loaded.
        setValid(false);
        _aliasing_control = new IPAliasingControl(
            EngineAccessor.LOCAL_ENGINE_ACCESSOR);

        Composite control = new Composite (parent, SWT.NONE);
        control.setLayout(new BorderLayout());
        // Set up a label to indicate the purpose of this control
        Label message = new Label (control,
            SWT.LEFT | SWT.WRAP);
        message.setText(TextFactory.getText(
            "IPAliasingPreferencePage.message"));
        message.setLayoutData(BorderLayout.NORTH);

        // set up the rest of the control
        _aliasing_control.createControl(control).setLayoutData(
            BorderLayout.CENTER);

        // Deferred to a later UI event so the page is built and shown before the blocking download
        // runs.
        control.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run()
            {
                if(_aliasing_control.populateList()) {
                    setValid(true);
                } else {
                    setErrorMessage(TextFactory.getText(
                        "IPAliasingPreferencePage.load_error"));
                }
            }
        });
        return control;
    }

    @Override
    protected void
    performDefaults()
    {
        _aliasing_control.restoreDefaults();
    }

    @Override
    public boolean
    performOk()
    {
        // A false result from a failed send keeps the preference dialog open.
        return _aliasing_control.apply();
    }
}
