/*
 * Provides a page for typing proxy host and port by hand for HTTP and HTTPS. modifyText
 * revalidates on each edit and copies the HTTP host into the SSL host. The page completes only
 * when all four fields are non-empty. When the page is hidden with every field filled,
 * sendSettingsToTestPage builds one BrowserProxySettings from the fields and gives it to
 * TestingPage as the only candidate. Navigation is overridden: Next goes to TestingPage and Back
 * to IntroPage, whatever order the wizard added its pages in.
 */
package com.dalvinia.plugin.wpicore.wizards.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class ManualConfigurationPage extends WizardPage implements ModifyListener {

    public ManualConfigurationPage() {
        super("intro");
        setTitle(TextFactory.getText("ManualConfigurationPage.title"));
        setDescription(TextFactory.getText("ManualConfigurationPage.description"));

        // Incomplete until checkFields passes, so Next is disabled on a fresh page.
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
        FormToolkit toolkit = w.getFormToolkit();

        toolkit.setBackground(parent.getBackground());

        Form f = toolkit.createForm(parent);
        f.setText(TextFactory.getText("ManualConfigurationPage.prompt"));
        setControl(f);

        Composite body = f.getBody();
        TableWrapLayout layout = new TableWrapLayout();
        // Each proxy row uses four columns: label, host field, ":" separator and port field. The
        // description labels span all four.
        layout.numColumns = 4;
        layout.verticalSpacing = 10;
        layout.topMargin = layout.bottomMargin = layout.leftMargin = layout.rightMargin = 10;
        body.setLayout(layout);

        //
        // add our description
        //
        Label l = toolkit.createLabel(body, TextFactory.getText("ManualConfigurationPage.line1"), SWT.WRAP);
        TableWrapData td = createWrappedLabelLayoutData();
        l.setLayoutData(td);

        l = toolkit.createLabel(body, TextFactory.getText("ManualConfigurationPage.line2"), SWT.WRAP);
        td = createWrappedLabelLayoutData();
        l.setLayoutData(td);

        //
        // HTTP test field
        //
        l = toolkit.createLabel(body, TextFactory.getText("ManualConfigurationPage.field.url"), SWT.RIGHT);
        l.setLayoutData(new TableWrapData(128, 128, 1, 1));

        _http_host_field = new ValidatedText(body, SWT.BORDER);
        _http_host_field.setPreferredWidth(40);
        // Typed input passes through the host-name verifier, which can reject characters before
        // they reach the field.
        _http_host_field.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        _http_host_field.setLayoutData(new TableWrapData(128));
        _http_host_field.addModifyListener(this);
        
        l = toolkit.createLabel(body, ":", SWT.NONE);
        
        _http_port_field = new ValidatedText(body, SWT.BORDER);
        _http_port_field.setPreferredWidth(5);
        // Port input passes through the positive-integer verifier before it reaches the field;
        // sendSettingsToTestPage later parses the text with Integer.parseInt.
        _http_port_field.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _http_port_field.addModifyListener(this);

        //
        // SSL test field
        //
        l = toolkit.createLabel(body, TextFactory.getText("ManualConfigurationPage.field.ssl"), SWT.RIGHT);
        l.setLayoutData(new TableWrapData(128, 128, 1, 1));

        _ssl_host_field = new ValidatedText(body, SWT.BORDER);
        _ssl_host_field.setPreferredWidth(40);
        _ssl_host_field.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        _ssl_host_field.setLayoutData(new TableWrapData(128));
        _ssl_host_field.addModifyListener(this);
        
        l = toolkit.createLabel(body, ":", SWT.NONE);
        
        _ssl_port_field = new ValidatedText(body, SWT.BORDER);
        _ssl_port_field.setPreferredWidth(5);
        _ssl_port_field.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _ssl_port_field.addModifyListener(this);        
    }

    private static TableWrapData createWrappedLabelLayoutData() {
        TableWrapData td = new TableWrapData(128, 32, 1, 4);
        td.maxWidth = 450;
        return td;
    }
    
    /**
     * Null until the page has been hidden once with all fields filled; after that it holds the
     * last settings sent to TestingPage.
     */
    public BrowserProxySettings getProxySettings() {
        return _settings;
    }

    public void modifyText(ModifyEvent e) {
        Object source = e.getSource();
        // The event source is the inner SWT text control, so it is compared with getTextWidget
        // rather than with the wrapper. Editing the HTTP host overwrites the SSL host with a copy.
        // Editing the SSL host leaves the HTTP host alone, so the copy can be changed by hand
        // until the next HTTP edit.
        if (source == _http_host_field.getTextWidget()) {
            _ssl_host_field.setText(_http_host_field.getText());
        }
        
        if (checkFields()) {
            setErrorMessage(null);
            setPageComplete(true);
        } else {
            setErrorMessage(TextFactory.getText("ManualConfigurationPage.validation_error"));
            setPageComplete(false);
        }
    }
    
    /**
     * Check to see if we have good field values.
     * @return true if the field values are good
     */
    private boolean checkFields() {
        String httpHost = _http_host_field.getText();
        String httpPort = _http_port_field.getText();
        String sslHost = _ssl_host_field.getText();
        String sslPort = _ssl_port_field.getText();
        
        boolean success = true;

        if (httpHost == null || httpHost.length() == 0) success = false;
        if (httpPort == null || httpPort.length() == 0) success = false;
        if (sslHost == null || sslHost.length() == 0) success = false;
        if (sslPort == null || sslPort.length() == 0) success = false;
        
        return success;
    }

    /**
     * Next returns to TestingPage, which by then has received the manual proxy from setVisible,
     * instead of following the wizard's page order.
     */
    public IWizardPage getNextPage() {
        FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
        return w._testing_page;
    }

    /**
     * Back skips TestingPage and returns to IntroPage.
     */
    public IWizardPage getPreviousPage() {
        FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
        return w._intro;
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if( !visible ) {
            // Settings are sent only when all fields are filled. Leaving an incomplete page, for
            // example through Back, keeps TestingPage's previous candidates.
            if (checkFields()) {
                sendSettingsToTestPage();
            } 
        }
    }
    
    private void sendSettingsToTestPage() {
        // A new settings object is built on each send, with proxy use on and auto-configuration
        // off. The "http" and "https" entries take their host and parsed port from the fields, for
        // example host "proxy" and port 8080.
        _settings = new BrowserProxySettings();
        _settings.setUseProxy(true);
        _settings.setUseAutoProxy(false);
        
        _settings.setProxy("http", _http_host_field.getText(), Integer.parseInt(_http_port_field.getText()));
        _settings.setProxy("https", _ssl_host_field.getText(), Integer.parseInt(_ssl_port_field.getText()));
        
        FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
        TestingPage testingPage = w._testing_page;
        testingPage.setProxySettings(new BrowserProxySettings[] {_settings});
    }

    private ValidatedText _http_host_field;
    private ValidatedText _http_port_field;
    private ValidatedText _ssl_host_field;
    private ValidatedText _ssl_port_field;
    private BrowserProxySettings _settings;
}
