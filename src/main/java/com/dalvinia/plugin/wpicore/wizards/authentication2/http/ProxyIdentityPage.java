package com.dalvinia.plugin.wpicore.wizards.authentication2.http;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationUsageAnalysis;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.FinishablePage;
import com.dalvinia.util.ExceptionUtils;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Wizard page for proxy credentials. On finish it writes the identity into the default proxy
 * configuration and saves it.
 */
class ProxyIdentityPage extends PlainTextWizardPage implements FinishablePage
{
    /**
     * @param pageName
     * @param toolkit_creator
     * @param analysis			proxy authentication found in the traffic
     */
    public ProxyIdentityPage(
            String pageName, 
            FormToolkitCreator toolkit_creator,
            AuthenticationUsageAnalysis analysis)
    {
        super(pageName, toolkit_creator);
        _analysis = analysis;
        // This may be null, in which case any non-null identity is accepted.
        _scheme = analysis.getDominantScheme();
        
        // not valid until an identity is set
        setPageComplete(false);
        
        configureText("ConnectionNegotiationWizard.proxy");
        
        // finish modifies this configuration object in place before saving it.
        _global_settings = ProxyConfigurationManager.getInstance().getDefaultConfiguration();
    }

	@Override
	protected Form createToolkitControl(Composite comp)
	{
		Form form = super.createToolkitControl(comp);
		// Both creation paths build the identity viewer, so _identity_editor exists whichever
		// control type is used.
		createIdentityViewer(form.getBody());
		return form;
	}
	
    
    @Override
	protected Control createPlainControl(Composite comp)
    {
        Composite wrap = new Composite(comp, SWT.NONE);
        wrap.setLayout(new TableWrapLayout());
        
        createTextWrapData(super.createPlainControl(wrap), _suggested_height);
        
        createIdentityViewer(wrap);
        return wrap;
    }
    
    private Control createIdentityViewer(Composite comp)
    {
        _identity_editor = new FixedIdentityEditor(comp, TextFactory.getText("User_Identity"));
    	
        /*
         * select one of the following identities, if it can be used at all:
         * 1) current global configuration
         * 2) identity sniffed from traffic, if any
         * 3) blank
         * 
         * this assumes the global variable has a valid value for current usage; if not,
         * it should NEVER be used
         */
        FixedIdentity sniffed = _analysis.getTopIdentity();
        
        FixedIdentity suggested = null;
        // A stored proxy identity is reused only when it is non-null and not anonymous, and either
        // nothing was sniffed or it matches the sniffed one. In every other case the sniffed
        // identity, possibly null, is suggested.
        if (_global_settings.useProxy())
        {
        	FixedIdentity old_global_id = _global_settings.getProxyCredentials();
        	
        	// disregard if anonymous or obviously different than sniffed
        	if (old_global_id == null)
        	{
        		suggested = sniffed;
        	}
        	// no sniffed, so we can't compare
        	else if (sniffed == null && !old_global_id.isAnonymous())
        	{
        		suggested = old_global_id;
        	}
        	// anonymous auth, so let's not reuse
        	else if (old_global_id.isAnonymous())
        	{
        		suggested = sniffed;
        	}
        	// not anonymous, but different permissions
        	else if (old_global_id.isDifferentFrom(sniffed))
        	{
        		suggested = sniffed;
        	}
        	else
        	{
        		// configuration is valid
        		suggested = old_global_id;
        	}
        }
        else
        {
        	// no identity known; try guessing from authentication
            suggested = sniffed;
        }
        
        // set the identity in place
        _identity_editor.setIdentity(suggested);
        
        // A null suggestion leaves the page incomplete until the user enters an identity.
        setPageComplete(isValidId(suggested));
        
        // Completeness is rechecked on every edit.
        _identity_editor.addModifyListener(new ModifyListener()
                {
                    public void modifyText(ModifyEvent event)
                    {
                        validateIdentity();
                    }
                });

        Control ret = _identity_editor.getControl();
        ret.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
        return ret;
    }
    
    void validateIdentity()
    {
        setPageComplete(isValidId(_identity_editor.getIdentity()));
    }

    private boolean isValidId(FixedIdentity id)
    {
        if (id == null) return false;
        // Without a dominant scheme there is no rule to check against.
        if (_scheme == null) return true;
        return _scheme.validateIdentity(id);
    }

    // @see FinishablePage.finish()
    public void finish()
    {
    	// save credentials configuration
    	_global_settings.setProxyCredentials(_identity_editor.getIdentity());
    	
    	// A failed save is logged and shown to the user but not rethrown. The new credentials stay
    	// set in memory.
    	try
		{
			ProxyConfigurationManager.getInstance().saveConfiguration();
		}
		catch (IOException e)
		{
            Debug.log.out("ProxyIdentityPage.finish() - unable to save new proxy credentials", e);
            ErrorDialog.openError(getShell(), null, null,
                   new Status(IStatus.ERROR,
                            "com.dalvinia.wpicore",
                            ExceptionUtils.getMessageForUser(e),
                            e));
		}
    }
    
    /* configuration variables */
    private final AuthenticationUsageAnalysis _analysis;
    private final HttpAuthenticationScheme _scheme;
    
    /** editor for the proxy identity */
    private FixedIdentityEditor _identity_editor;
    /** currently configured proxy settings */
    private BrowserProxySettings _global_settings;
}
