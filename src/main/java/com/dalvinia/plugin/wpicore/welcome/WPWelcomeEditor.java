package com.dalvinia.plugin.wpicore.welcome;

import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserLaunchContext;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.EclipseTranslationHelper;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.swt.BorderLayout;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Creates a new editor window to display WPIcon use information and tutorials.
 */
public class WPWelcomeEditor extends EditorPart implements SelectionListener {
    public static final String ID_EDITOR = "com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor";

    public static final String SHOW_WELCOME = "showWelcome";
    public static final String SETTINGS = "WelcomeView.SETTINGS";

    private Browser _browser;
    private Button _show_on_startup;

    public WPWelcomeEditor() {
        super();
    }

    public void createPartControl(Composite parent) {
        // Primary panel to contain browser
        parent.setLayout(new FillLayout());
        Composite browser_layer = new Composite(parent, SWT.NULL);
        browser_layer.setLayout(new BorderLayout());

        _browser = new Browser(browser_layer, SWT.BORDER);
        _browser.setLayoutData(BorderLayout.CENTER);
        _browser.addLocationListener(new LocationListener() {
            // If we are to go outside the built-in browser, open a new browser instead
            public void changing(LocationEvent event) {
                if (!event.location.startsWith("http")) {
                    return;
                }

                Process p = null;
                try {
                    p = BrowserConfigurationManager.getInstance().getDefaultBrowser()
                            .displayURL(event.location, BrowserLaunchContext.INDEPENDANT_PROCESS);
                } catch (IOException e) {
                    Debug.log.out("WPWelcomeEditor$LocationListener.changing - unable to start new browser", e);
                }

                if (p == null) {
                    event.doit = true;
                } else {
                    event.doit = false;
                }
            }

            public void changed(LocationEvent event) {}
       });
        URL page = EclipseTranslationHelper.getLocaleSpecificResourceURL("html/welcome.html");
        if (page != null) {
            _browser.setUrl(page.toExternalForm());
        }

        // Option for the user to not always open the welcome panel on startup
        _show_on_startup = new Button(browser_layer, SWT.CHECK);
        _show_on_startup.setText(TextFactory.getText("Show_on_startup"));
        _show_on_startup.setSelection(isAutoStartEnabled());
        _show_on_startup.setLayoutData(BorderLayout.SOUTH);
        _show_on_startup.addSelectionListener(this);
        
        getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(parent,
        "com.dalvinia.analyzer.help.welcome_editor");
    }
    
    /**
     * Initialize the editor with a reference to the site and input being
     * edited.
     *
     * @param site The site where the editor appears
     * @param input The information that is displayed.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (!(input instanceof WPWelcomeInput)) {
            throw new PartInitException("Invalid Input: Must be WPWelcomeInput");
        }
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }
    

    /**
     * Saving this editor is not allowed
     */
    public void doSave(IProgressMonitor monitor) {
    }
    
    /**
     * Saving this editor is not allowed
     */
    public void doSaveAs() {
    }
    
    /**
     * Saving this editor is not allowed
     *
     * @return false
     */
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * The text in the editor is never dirty since it is uneditable.
     *
     * @return false - never dirty.
     */
    public boolean isDirty() {
        return false;
    }


    /**
     * Override required by the interface
     */
    public void setFocus() {
        _browser.setFocus();
    }

    /**
     * Change the value of the flag that indicates whether or not the welcome
     * view is to show up on startup.
     * 
     * @param e Source widget
     */
    public void widgetDefaultSelected(SelectionEvent e) {}
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == _show_on_startup) {
            setAutoStart(_show_on_startup.getSelection());
        }
    }

    /**
     * Getter for the flag that indicates whether or not the welcome editor is
     * to be opened automatically at startup. 
     */
    public static boolean isAutoStartEnabled() {
        String enabled = WpiCore.getDefault().getSettings(SETTINGS).get(SHOW_WELCOME);
        return enabled == null ||  Boolean.parseBoolean(enabled);        
    }

    public static void setAutoStart(boolean b) {
        WpiCore.getDefault().getSettings(SETTINGS).put(SHOW_WELCOME, Boolean.toString(b));
    }

    /**
     * Startup method called by the startup manager to display the editor as appropriate.
     * @return true if the welcome editor was opened
     */
    public static boolean startup() {
        if (isAutoStartEnabled()) {
            try {
                EditorManager.getInstance().openWPWelcomeEditor(true);
            } catch (PartInitException e) {
                Debug.log.out("GuidedTourView.openWelcomeEditor(): Unable to create part: ", e);
                return false;
            }
            return true;
        }
        return false;
    }
}
