/*
 * Presents a tabbed dialog for editing one HTTP testcase and writes each tab's edits back to it
 * only when OK passes its checks. createDialogAreaControl builds five tabs and keeps a handle to
 * each page, so okPressed can validate them and then save them in a fixed order. The restart page
 * reports its own validation through the ValidationListener methods, which turn the OK button on
 * and off. A static index remembers the last selected tab, so a new dialog opens on the tab the
 * previous one closed with.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.plugin.wpicore.performance.TestcasePerformanceGoalsPage;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ValidationListener;
import com.dalvinia.vm.VmProperties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * This dialog allows the editing of properties pertaining to a particular
 * testcase
 */
public class TestcasePropertiesDialog extends WpiTitleAreaDialog implements ValidationListener {
    public TestcasePropertiesDialog(Shell parentShell, Repository repository, HTTPTestCase testcase) {
        super(parentShell);
        _testcase = testcase;
        _repository = repository;
    }

    /**
     * The tab index must be read before super.close() disposes the tab folder, because SWT throws
     * on access to a disposed widget.
     */
    public boolean close() {
        // Save the last-selected tab for the next visit to this dialog
        _lastSelectedTab = _tabFolder.getSelectionIndex();

        return super.close();
    }

    public String getTitle() {
        return TextFactory.getText("Testcase_Properties");
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
    }

    private Composite createGeneralPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        page.setLayoutData(gd);

        page.setLayout(new GridLayout(1, false));

        Group group = new Group(page, SWT.NONE);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        group.setText(TextFactory.getText("Network"));

        Label label_connections = new Label(group, SWT.NONE);
        label_connections.setText(TextFactory.getText("TestcasePropertiesDialog.num_connections"));

        _connection_spinner = new Spinner(group, SWT.BORDER);
        // Arguments are selection, minimum 1, maximum 100, no decimal digits, step 1 and page step
        // 2, so the count saved on OK is always a whole number from 1 to 100.
        _connection_spinner.setValues(_testcase.getNumberConnectionsPerHost(), 1, 100,
                0, 1, 2);

        _use_sni_button = new Button(group, SWT.CHECK);
        _use_sni_button.setText(TextFactory.getText("sni.enable"));
        _use_sni_button.setSelection(_testcase.getUseSNI());
        _use_sni_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        // The box is greyed out when the VM reports SNI as unavailable, but its checked state is
        // still written to the testcase on OK.
        _use_sni_button.setEnabled(VmProperties.isSNIEnabled());

        return page;
    }

    private Composite createGoalsPage(Composite parent) {
        _goals_page = new TestcasePerformanceGoalsPage(parent, _testcase);

        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        _goals_page.setLayoutData(gd);

        return _goals_page;
    }

    /**
     * TestcaseRestartPage is a preference page rather than a composite, so it is hosted in a fresh
     * composite and built through initialLayout. Passing this dialog as its ValidationListener
     * lets the page enable or disable OK.
     */
    private Composite createRestartPage(Composite parent) {
        _restart_page = new TestcaseRestartPage(_repository, _testcase, this);

        Composite page = new Composite(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        page.setLayoutData(gd);

        page.setLayout(new GridLayout());
        _restart_page.initialLayout(page);
        return page;
    }

    private Composite createPageDataPage(Composite parent) {
        _think_time_profile_page = new ThinkTimeProfilePage(parent, _testcase);

        return _think_time_profile_page;
    }

    /**
     * The order in which tabs are created fixes their indices: 0 General, 1 Performance Goals, 2
     * Restart Options, 3 Think Time Profile, 4 User Identity. setInitialSelections and the
     * remembered index rely on these positions.
     */
    protected Control createDialogAreaControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        _tabFolder = new TabFolder(container, SWT.NONE);

        GridData gd = new GridData(GridData.FILL_BOTH);
        _tabFolder.setLayoutData(gd);

        TabItem tab_general = new TabItem(_tabFolder, SWT.NONE);
        tab_general.setText(TextFactory.getText("General"));
        tab_general.setControl(createGeneralPage(_tabFolder));

        TabItem tab_goals = new TabItem(_tabFolder, SWT.NONE);
        tab_goals.setText(TextFactory.getText("Performance_Goals"));
        tab_goals.setControl(createGoalsPage(_tabFolder));

        TabItem restart = new TabItem(_tabFolder, SWT.NONE);
        restart.setText(TextFactory.getText("Restart_Options"));
        restart.setControl(createRestartPage(_tabFolder));

        TabItem thinktime = new TabItem(_tabFolder, SWT.NONE);
        thinktime.setText(TextFactory.getText("Think_Time_Profile"));
        thinktime.setControl(createPageDataPage(_tabFolder));

        final TabItem id_tab = new TabItem(_tabFolder, SWT.NONE);
        id_tab.setText(TextFactory.getText("User_Identity"));

        _id_page = new IdentityPage(_tabFolder);
        id_tab.setControl(_id_page.getControl());

        // Shows a different banner image while the User Identity tab is selected, and restores the
        // standard dialog banner for any other tab.
        _tabFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (_tabFolder.getSelectionIndex() == _tabFolder.indexOf(id_tab))
                    setTitleImage(WPImageCache.getInstance().getImage("ProBanner-54x44.png"));
                else
                    setTitleImage(JFaceResources.getImage("dialog_title_banner_image"));
            }
        });

        setInitialSelections();
        return container;
    }

    /**
     * Every check runs before any page is saved, so an early return leaves the testcase unchanged
     * and the dialog open.
     */
    protected void okPressed() {
        Identity id = _id_page._id_editor.getIdentity();
        // requestNewMode is reached only when the edited identity has dynamic content. A result of
        // LITE means the switch was refused, so nothing is saved.
        if (id != null && id.hasDynamicContent() &&
                ApplicationMode.getInstance().requestNewMode(ApplicationMode.Mode.DEMO, _testcase)
                        == ApplicationMode.Mode.LITE) {
            // User does not wish to enable dynamic content, and does not wish
            // to get a license.
            return;
        }

        // A non-null string from validate is the error text, shown in an error dialog under the
        // com.dalvinia.wpicore plug-in id.
        String error = _think_time_profile_page.validate();
        if (error != null) {
            Status status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", error, null);
            ErrorDialog.openError(getShell(), null, null, status);
            return;
        }

        // Each page writes its own values. The restart page runs its changes as a command, and the
        // identity page applies last and then notifies the application mode.
        _goals_page.saveSettings();
        _restart_page.okPressed();
        _testcase.setNumberConnectionsPerHost(_connection_spinner.getSelection());
        _testcase.setUseSNI(_use_sni_button.getSelection());
        _think_time_profile_page.okPressed();
        _id_page.applySettings();

        super.okPressed();
    }

    /**
     * With no remembered tab (the static starts at -1), the dialog opens on index 1, Performance
     * Goals. After that it reopens on whichever tab was selected at the last close.
     */
    private void setInitialSelections() {
        if (_lastSelectedTab != -1)
            _tabFolder.setSelection(_lastSelectedTab);
        else
            _tabFolder.setSelection(1);
    }

    /**
     * Keeps track of the last selected tab in the dialog between invocations.
     */
    private static int _lastSelectedTab = -1;

    private Spinner _connection_spinner;
    private Button _use_sni_button;
    private TabFolder _tabFolder;
    private TestcasePerformanceGoalsPage _goals_page;
    private TestcaseRestartPage _restart_page;
    private ThinkTimeProfilePage _think_time_profile_page;
    private IdentityPage _id_page;
    final HTTPTestCase _testcase;
    final Repository _repository;

    /**
     * The restart page calls this when its page choices are inconsistent. The widget and message
     * are ignored; the OK button is only disabled until validationSucceeded enables it again.
     */
    public void validationFailed(Object widget, String message) {
        Button okButton = getButton(Dialog.OK);
        okButton.setEnabled(false);
    }

    public void validationSucceeded() {
        Button okButton = getButton(Dialog.OK);
        okButton.setEnabled(true);
    }

    /**
     * Wraps the identity editor and two authentication check boxes in one composite. It also
     * tracks whether the user has edited the identity into dynamic content while the testcase is
     * in lite mode.
     */
    private class IdentityPage {
        IdentityPage(Composite parent) {
            _control = new Composite(parent, SWT.NONE);
            _control.setLayout(new GridLayout(1, true));

            _id_editor = new IdentityEditor(_control, _repository, _testcase);
            _id_editor.setIdentity(_testcase.getIdentity(null));
            _id_editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            _id_editor.addEditListener(new Listener() {
                public void handleEvent(Event event) {
                    // The flag is OR-ed, so it turns true on the first edit that sets dynamic
                    // content under lite mode and stays true even if later edits remove that
                    // content.
                    _dynamic_content_touched |= isSettingDynamicContent();
                    setDynamicWarningText();
                }
            });

            _speculative_auth = createButton("Use_speculative_auth", _testcase.useSpeculativeAuthentication());
            _proxy_auth = createButton("Use_identity_for_proxy", _testcase.useIdentitiesForProxies());

            _dynamic_warning = new Label(_control, SWT.NONE);
            _dynamic_warning.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
            _dynamic_warning.setForeground(ColorCache.RED);
            _dynamic_warning.setAlignment(SWT.RIGHT);
            // Runs once at construction. Since _dynamic_content_touched is still false, the
            // warning starts empty even when the loaded identity already has dynamic content.
            setDynamicWarningText();
        }

        private Button createButton(String key, boolean initialState) {
            Button b = new Button(_control, SWT.CHECK);
            b.setText(TextFactory.getText(key));
            b.setSelection(initialState);
            b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
            return b;
        }

        public Control getControl() {
            return _control;
        }

        /**
         * Writes the identity under the same null argument it was read with, then the
         * speculative-auth and proxy flags, and finally calls notifyNewMode on the application
         * mode.
         */
        public void applySettings() {
            _testcase.setIdentity(null, _id_editor.getIdentity());
            _testcase.setSpeculativeAuthentication(_speculative_auth.getSelection());
            _testcase.setUseIdentitiesForProxy(_proxy_auth.getSelection());
            ApplicationMode.getInstance().notifyNewMode();
        }

        /**
         * True only when an identity is set, it has dynamic content and the application is in lite
         * mode for this testcase. Both the warning and the touched flag depend on it.
         */
        private boolean isSettingDynamicContent() {
            return _id_editor.getIdentity() != null &&
                    _id_editor.getIdentity().hasDynamicContent() &&
                    ApplicationMode.getInstance().isLite(_testcase);
        }

        /**
         * The warning shows only after an edit has triggered the dynamic-content case and while
         * that case still holds; otherwise the label is set to an empty string.
         */
        private void setDynamicWarningText() {
            if (_dynamic_content_touched && isSettingDynamicContent())
                _dynamic_warning.setText(TextFactory.getText("TestcasePropertiesDialog.requires_dynamic_content"));
            else
                _dynamic_warning.setText("");
        }

        private final Composite _control;
        private final IdentityEditor _id_editor;
        private final Button _speculative_auth;
        private final Button _proxy_auth;
        private final Label _dynamic_warning;
        private boolean _dynamic_content_touched = false;
    }
}
