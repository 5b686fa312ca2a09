package com.dalvinia.plugin.wpicore.prefs;

import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.view.engines.EnginesView;

/**
 * In the workbench, the cloud accounts page: verifying an account's keys sends its request to the
 * cloud service (through the proxy set to this machine, which ends the connection) and tells the
 * keys were rejected; an account added without keys is listed and saved, and creating cloud engines of it
 * from the Engines view stops at its missing keys, Create staying off.
 */
public class CloudAccountsInWorkbench {

    @Test
    public void verifyingAnAccountIsRefusedAndCreatingEnginesStopsAtTheAccount() throws Exception {
        BrowserProxySettings here = new BrowserProxySettings();
        here.setName("this machine");
        here.setUseProxy(true);
        // the proxy on this machine takes the request's first line and closes the connection
        ServerSocket proxy = new ServerSocket(0);
        List<String> asked = new CopyOnWriteArrayList<String>();
        new Thread(() -> {
            while (true)
                try (Socket in = proxy.accept()) {
                    asked.add(new BufferedReader(new InputStreamReader(in.getInputStream())).readLine());
                } catch (IOException e) {
                    return;
                }
        }).start();
        here.setProxy("http", "127.0.0.1", proxy.getLocalPort());
        here.setProxy("https", "127.0.0.1", proxy.getLocalPort());
        BrowserProxySettings before = ProxyConfigurationManager.getInstance().getDefaultConfiguration();
        ProxyConfigurationManager.getInstance().addConfiguration(here);
        ProxyConfigurationManager.getInstance().setDefaultConfiguration(here);
        List<String> told = new ArrayList<String>();
        try {
            ui(() -> {
                Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, CloudAccountPage.ID, null, null);
                dialog.setBlockOnOpen(false);
                dialog.open();
                Button add = find(dialog.getShell(), Button.class, TextFactory.getText("Add..."));
                // the warning, then the account: its keys verified
                inDialog(warning -> {
                    inDialog(account -> {
                        List<Text> fields = findAll(account, Text.class);
                        fields.get(1).setText("AKIAEXAMPLE");
                        fields.get(2).setText("secret");
                        press(find(account, Button.class, TextFactory.getText("Verify...")));
                        told.add(label(account, 60, TextFactory.getText("CloudAccounts.amazon.credentials_rejected")));
                        press(find(account, Button.class, IDialogConstants.CANCEL_LABEL));
                    });
                    press(warning.getDefaultButton());
                });
                press(add);
                // an account without keys and security group, then the subscription note
                inDialog(warning -> {
                    inDialog(account -> {
                        Button group = find(account, Button.class, TextFactory.getText("CloudAccounts.amazon.create_security_group_label"));
                        group.setSelection(false);
                        inDialog(subscription -> press(subscription.getDefaultButton()));
                        press(account.getDefaultButton());
                    });
                    press(warning.getDefaultButton());
                });
                press(add);
                press(dialog.getShell().getDefaultButton());

                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(EnginesView.ID);
                inDialog(engine -> {
                    choose(find(engine, Button.class, TextFactory.getText("AddEngineDialog.cloud_prompt")));
                    inDialog(create -> {
                        // the queries of groups and images fail; the later one is told
                        told.add(String.valueOf(label(create, 60, TextFactory.getText("CreateCloudEnginesDialog.error.groups"),
                            TextFactory.getText("CreateCloudEnginesDialog.error.images")) != null));
                        told.add(String.valueOf(find(create, Button.class, TextFactory.getText("Create")).isEnabled()));
                        press(find(create, Button.class, IDialogConstants.CANCEL_LABEL));
                    });
                    press(engine.getDefaultButton());
                    press(find(engine, Button.class, IDialogConstants.CANCEL_LABEL));
                });
                press(find(window, Button.class, TextFactory.getText("EngineView.add_engine")));
                return null;
            });
            assertEquals(1, CloudAccountConfiguration.readConfigurations().size());
        } finally {
            CloudAccountConfiguration.deleteConfigurations(CloudAccountConfiguration.readConfigurations());
            ProxyConfigurationManager.getInstance().setDefaultConfiguration(before);
            ProxyConfigurationManager.getInstance().delete(here);
            proxy.close();
        }
        assertTrue(asked.toString(), asked.toString().contains("CONNECT ec2."));
        assertEquals("[" + TextFactory.getText("CloudAccounts.amazon.credentials_rejected") + ", true, false]", told.toString());
    }

    /** The first of the texts a label of the dialog shows within the seconds, or null. */
    static String label(Shell dialog, int seconds, String... texts) {
        String[] shown = new String[1];
        waitFor(() -> {
            for (Label label : findAll(dialog, Label.class))
                for (String text : texts)
                    if (text.equals(label.getText()))
                        shown[0] = text;
            return shown[0] != null;
        }, seconds);
        return shown[0];
    }
}
