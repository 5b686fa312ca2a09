/*
 * Runs a first-run setup wizard that tests proxy access, confirms settings and, on finish, writes
 * the chosen proxy, default browser and page-duration goal into their global managers. addPages
 * creates the pages and keeps them in public fields so sibling pages can reach each other.
 * IntroPage and ManualConfigurationPage push URLs and proxy candidates into TestingPage, and
 * performFinish reads back ConfirmSettingsPage's choices. setStartingRecording must be called
 * before addPages, because the finished page's text is fixed there. One FormToolkitCreator
 * supplies the toolkit that every page uses to build its form.
 */
package com.dalvinia.plugin.wpicore.wizards.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FirstRecordingWizard extends Wizard {
    public static final String SETTINGS_GROUP = "wizard.FirstRecordingWizard";

    /**
     * Read once from DebugProperties when the class loads; later changes to that debug property
     * are not seen.
     */
    public static boolean _debug_errors;
    static {
        _debug_errors = DebugProperties.getDebugState("FirstRecordingWizard.errors");
    }

    public FirstRecordingWizard() {
        ImageDescriptor desc = WPImageCache.getInstance().getImageDescriptor("logo32.png");
        setDefaultPageImageDescriptor(desc);

        // Created in the constructor so getFormToolkit works by the time any page's createControl
        // runs.
        _toolkit_factory = new FormToolkitCreator(this);
    }

    public void addPages() {
        _intro = new IntroPage();
        addPage(_intro);

        _testing_page = new TestingPage();
        addPage(_testing_page);

        _manual_page = new ManualConfigurationPage();
        addPage(_manual_page);

        _confirm_page = new ConfirmSettingsPage();
        addPage(_confirm_page);

        _finished_page = new PlainTextWizardPage("finished", _toolkit_factory);
        // Passed as the only message argument to the finished page text. It stays empty unless
        // recording is to start, in which case a localized phrase is used.
        String auto_record_arg = "";
        if (isStartingRecording()) {
            auto_record_arg = TextFactory.getText("FirstRecordingWizard.FinishedPage.autorecord_arg");
        }
        _finished_page.setParseWizardTextTags(true);
        _finished_page.configureText("FirstRecordingWizard.FinishedPage", null, null, null,
                null, new Object[] { auto_record_arg });
        addPage(_finished_page);

        setWindowTitle(TextFactory.getText("FirstRecordingWizard.window.title"));
    }

    public boolean canFinish() {
        // Finish is enabled only while the container shows the finished page.
        return (getContainer().getCurrentPage() == _finished_page) && (_finished_page != null);
    }

    /**
     * Lets a test running on TestingPage stop before the dialog closes; returning true always
     * allows the cancel.
     */
    public boolean performCancel() {
        if (_testing_page.isCurrentPage())
        	_testing_page.performCancel();
        return true;
    }

    /**
     * Sets _finished first so isFinished reports completion to the caller. The duration is entered
     * in seconds and stored in milliseconds, so 30 becomes 30000. A -1 (blank or unparseable
     * field) leaves the existing goal untouched.
     */
    public boolean performFinish() {
        _finished = true;

        BrowserProxySettings bps = _testing_page.getSuccessfullProxy();
        ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
        pcm.setDefaultConfiguration(bps);

        BrowserConfigurationManager bcm = BrowserConfigurationManager.getInstance();
        // The index matches the manager's order because ConfirmSettingsPage filled its combo by
        // walking the same indices.
        Browser browser = bcm.getBrowser(_confirm_page.getSelectedBrowserIndex());
        bcm.setDefaultBrowser(browser);

        SystemProperties sp = SystemProperties.getInstance();
        int max_seconds = _confirm_page.getMaxDuration();
        if (max_seconds != -1) {
            int max_duration = max_seconds * 1000;
            sp.setDefaultPageDurationGoal(max_duration);
        }

        return true;
    }

    public FormToolkit getFormToolkit() {
        return _toolkit_factory.getToolkit();
    }

    public boolean isFinished() {
        return _finished;
    }

    /**
     * Dialog settings are grouped under SETTINGS_GROUP; IntroPage stores the test URLs there
     * between runs.
     */
    public IDialogSettings getSettings() {
        IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP);

        return settings;
    }

    public void setStartingRecording(boolean starting_recording) {
        _will_start_recording = starting_recording;
    }

    public boolean isStartingRecording() {
        return _will_start_recording;
    }

    private boolean _finished = false;
    /**
     * Defaults to true, so the finished page mentions recording unless setStartingRecording(false)
     * is called before addPages.
     */
    private boolean _will_start_recording = true;

    private final FormToolkitCreator _toolkit_factory;

    public IntroPage _intro;
    public TestingPage _testing_page;
    public ManualConfigurationPage _manual_page;
    public ConfirmSettingsPage _confirm_page;
    private PlainTextWizardPage _finished_page;
}
