package com.dalvinia.plugin.wpicore.prefs;

import static com.dalvinia.plugin.wpicore.WindowUser.answerDialogs;
import static com.dalvinia.plugin.wpicore.WindowUser.call;
import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.settle;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.WpiUtils;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklistSettings;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.NamedProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.UseControllerDefinedProxyStrategy;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanel;
import com.dalvinia.swt.ValidatedText;

/**
 * In the workbench: Window > Preferences shows every page of the program, a stored value shown on
 * its page; Restore Defaults and Apply on each page (a think time generator added and deleted
 * first), then OK (its questions answered with their default button), leave no error, and the
 * values stored stay, also once the program has stopped and read its settings again from the
 * preferences folder, as at a new start (the sample period typed on the Load Test page among them).
 */
public class PreferencesInWorkbench {

    @Test
    public void everyPageOpensShowsStoredValuesRestoresDefaultsAndApplies() throws Exception {
        List<String> errors = new ArrayList<String>();
        ILogListener log = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR)
                errors.add(status.getMessage() + " " + status.getException());
        };
        Platform.addLogListener(log);
        SystemProperties.getInstance().setShowLeadingZeroesEnabled(true);
        List<String> pages = ui(() -> {
            List<String> shown = new ArrayList<String>();
            Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, null, null, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            Runnable answering = answerDialogs(new ArrayList<String>(), window, dialog.getShell());
            try {
                for (IPreferenceNode node : PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER)) {
                    if (!node.getId().startsWith("com.dalvinia.plugin.wpicore.prefs"))
                        continue;
                    // as a click on the page in the tree does, without the dialog's own error message
                    if (!(Boolean) call(dialog, PreferenceDialog.class, "showPage", new Class<?>[] {IPreferenceNode.class}, node)
                            || node.getPage().getControl() == null) {
                        errors.add(node.getId() + " did not open");
                        continue;
                    }
                    shown.add(node.getId());
                    PreferencePage page = (PreferencePage) node.getPage();
                    if (node.getId().equals("com.dalvinia.plugin.wpicore.prefs"))
                        assertTrue(find(page.getControl(), Button.class, TextFactory.getText("PreferencePage.numbers.showLeadingZeroes")).getSelection());
                    if (node.getId().equals("com.dalvinia.plugin.wpicore.prefs.loadtest"))
                        find(page.getControl(), ValidatedText.class, null).setText("20");
                    // a think time generator added and deleted again: the table is left without a selection
                    if (node.getId().endsWith(".thinktime"))
                        for (String button : new String[] {"Add", "Delete"})
                            press(find(page.getControl(), Button.class, TextFactory.getText(button)));
                    settle(300);
                    // pages without these buttons hold none
                    for (String button : new String[] {"getDefaultsButton", "getApplyButton"})
                        if (call(page, PreferencePage.class, button, new Class<?>[0]) != null)
                            press((Button) call(page, PreferencePage.class, button, new Class<?>[0]));
                    settle(300);
                    if (!page.isValid()) {
                        errors.add(node.getId() + " invalid: " + page.getErrorMessage());
                        break;
                    }
                }
                press(dialog.getShell().getDefaultButton());
                settle(300);
            } finally {
                answering.run();
            }
            return shown;
        });
        Platform.removeLogListener(log);
        assertTrue(pages + "\n" + errors, pages.size() >= 30);
        assertEquals(new ArrayList<String>(), errors);
        // the program stops, and starts again: its settings read from its preferences folder
        WpiUtils.getDefault().stop(null);
        SystemProperties.setPreferencesFileLocation(SystemProperties.getPreferencesFileLocation());
        assertTrue(SystemProperties.getInstance().isShowLeadingZeroesEnabled());
        assertEquals(20, SystemProperties.getInstance().getDefaultSamplePeriod());
    }

    /** Apply and Close on Server Metrics keeps the value typed last without Apply. */
    @Test
    public void applyAndCloseKeepsTheServerMetricTypedLast() throws Exception {
        String shown = ui(() -> {
            String value = null;
            for (String typed : new String[] {"77", null}) {
                Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.serverchecklist", null, null);
                dialog.setBlockOnOpen(false);
                dialog.open();
                Table metrics = find(((PreferencePage) dialog.getSelectedPage()).getControl(), Table.class, null);
                metrics.setSelection(1);
                Event click = new Event();
                click.item = metrics.getItem(1);
                metrics.notifyListeners(SWT.Selection, click);
                // the metric's name, then its value
                Text field = findAll(((PreferencePage) dialog.getSelectedPage()).getControl(), Text.class).get(1);
                value = field.getText();
                if (typed != null)
                    field.setText(typed);
                press(dialog.getShell().getDefaultButton());
                settle(300);
            }
            return value;
        });
        assertEquals("77", shown);
    }

    /** OK on the replay's Proxy page keeps a stored proxy configuration that no longer exists, not the first one listed. */
    @Test
    public void okOnTheProxyPageKeepsAConfigurationNoLongerListed() throws Exception {
        BrowserProxySettings listed = new BrowserProxySettings();
        listed.setName("listed");
        ProxyConfigurationManager.getInstance().addConfiguration(listed);
        DefaultProxyStrategyConfiguration config = DefaultProxyStrategyConfiguration.getInstance();
        ProxySelectionStrategy before = config.getStrategy();
        boolean proxify = config.willProxifyTestcase();
        ProxySelectionStrategy removed = new UseControllerDefinedProxyStrategy(new NamedProxySelectionStrategy("removed"));
        config.setStrategy(removed, true);
        List<String> errors = new ArrayList<String>();
        ILogListener log = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR)
                errors.add(status.getMessage());
        };
        Platform.addLogListener(log);
        try {
            ui(() -> {
                Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.playbackproxy", null, null);
                dialog.setBlockOnOpen(false);
                dialog.open();
                press(dialog.getShell().getDefaultButton());
                settle(300);
                return null;
            });
            assertEquals(new ArrayList<String>(), errors);
            assertEquals(removed, config.getStrategy());
        } finally {
            Platform.removeLogListener(log);
            config.setStrategy(before, proxify);
            ProxyConfigurationManager.getInstance().delete(listed);
        }
    }

    /** On Server Metrics, Restore Defaults, Delete and then Cancel leave the stored metrics as they were. */
    @Test
    public void cancelAfterRestoreDefaultsKeepsTheServerMetrics() throws Exception {
        ServerPerformanceChecklistSettings before = new ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings.getInstance());
        String id = (String) before.enumerateCheckIds().nextElement();
        ServerPerformanceChecklistSettings stored = new ServerPerformanceChecklistSettings(before);
        stored.setCheckValue(id, before.getCheckValue(id) + 1234);
        ServerPerformanceChecklistSettings.setSettings(stored);
        try {
            ui(() -> {
                Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.serverchecklist", null, null);
                dialog.setBlockOnOpen(false);
                dialog.open();
                PreferencePage page = (PreferencePage) dialog.getSelectedPage();
                Table metrics = find(page.getControl(), Table.class, null);
                metrics.setSelection(1);
                Event click = new Event();
                click.item = metrics.getItem(1);
                metrics.notifyListeners(SWT.Selection, click);
                press((Button) call(page, PreferencePage.class, "getDefaultsButton", new Class<?>[0]));
                press(find(page.getControl(), Button.class, TextFactory.getText("Delete")));
                press(find(dialog.getShell(), Button.class, IDialogConstants.CANCEL_LABEL));
                settle(300);
                return null;
            });
            assertEquals(before.getCheckValue(id) + 1234, ServerPerformanceChecklistSettings.getInstance().getCheckValue(id));
            assertEquals(before.getCheckValue(id) + 1234, new ServerPerformanceChecklistSettings().getCheckValue(id));
        } finally {
            ServerPerformanceChecklistSettings.setSettings(before);
        }
    }

    /** On Recording, an HTTP port typed with twelve digits is warned of as no valid port. */
    @Test
    public void aPortOfTwelveDigitsOnRecordingIsWarnedOf() throws Exception {
        boolean warned = ui(() -> {
            Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.recording", null, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            try {
                PortConfigurationPanel ports = find(((PreferencePage) dialog.getSelectedPage()).getControl(), PortConfigurationPanel.class, null);
                find(ports, ValidatedText.class, null).setText("123456789012");
                return findAll(ports, Label.class).stream().anyMatch(l -> l.getText().equals(TextFactory.getText("PortConfigPanel.warning_http")));
            } finally {
                dialog.close();
            }
        });
        assertTrue(warned);
    }

    /** OK on Client Certificates with a unique certificate for each user but no dataset says so and keeps the page open. */
    @Test
    public void okWithoutADatasetForUniqueCertificatesKeepsThePageOpen() throws Exception {
        List<String> answered = new ArrayList<String>();
        boolean open = ui(() -> {
            Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.certificates", null, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            Shell shell = dialog.getShell();
            Runnable answering = answerDialogs(answered, window, shell);
            try {
                choose(find(((PreferencePage) dialog.getSelectedPage()).getControl(), Button.class, TextFactory.getText("ClientCertificatePreference.unique_cert")));
                press(shell.getDefaultButton());
                settle(300);
                return !shell.isDisposed();
            } finally {
                answering.run();
                dialog.close();
            }
        });
        assertTrue(open);
        assertEquals(1, answered.size());
    }
}
