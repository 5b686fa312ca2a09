package com.dalvinia.plugin.wpicore.prefs.license;

import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.menuItem;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.settle;
import static com.dalvinia.plugin.wpicore.WindowUser.type;
import static com.dalvinia.plugin.wpicore.WindowUser.chooseFile;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import elreren.jlm.model.KeyModel;
import elreren.jlm.model.LicenseModel;

/**
 * In the workbench, unlicensed: the licence page lists no licence, its licence buttons but Import
 * are off; importing a licence made with another key is refused and installs nothing; switching
 * to the Lite mode offers buying or importing a licence and, cancelled, stays in the Demo mode.
 */
public class LicenceInWorkbench {

    @Test
    public void licencePageRefusesAForeignLicenceAndTheLiteModeNeedsALicence() throws Exception {
        File folder = Files.createTempDirectory("licence").toFile();
        KeyModel keys = new KeyModel(new File(folder, "keys.db").getPath(), "secret");
        keys.createLicenseKey("own");
        Properties terms = new Properties();
        terms.setProperty(PrivilegeSet.SERIAL_PROPNAME, "OWN-1");
        File terms_file = new File(folder, "terms.properties");
        try (FileOutputStream out = new FileOutputStream(terms_file)) {
            terms.store(out, null);
        }
        File licence = new File(folder, "own.license");
        new LicenseModel(keys).createLicense("own", terms_file.getPath(), licence.getPath());

        List<String> refusals = new ArrayList<String>();
        ui(() -> {
            Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.privilege", null, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            Shell preferences = dialog.getShell();
            for (String off : new String[] {"remove", "backup", "activate", "deactivate"})
                assertFalse(off, find(preferences, Button.class, TextFactory.getText("LicenseSettingsEditor.button." + off)).isEnabled());
            // the file dialog takes the licence's path, then the refusal is told
            inDialog(shell -> {
                if (shell.getText().length() > 0 || shell.getDefaultButton() != null) {
                    refusals.add(String.valueOf(org.eclipse.jface.dialogs.Dialog.class.cast(shell.getData()).getShell().getText()));
                    press(shell.getDefaultButton());
                }
            });
            chooseFile(licence.getPath(), () -> press(find(preferences, Button.class, TextFactory.getText("LicenseSettingsEditor.button.import"))));
            settle(500);
            press(find(preferences, Button.class, IDialogConstants.CANCEL_LABEL));

            inDialog(shell -> { refusals.add(shell.getText()); press(find(shell, Button.class, IDialogConstants.CANCEL_LABEL)); });
            MenuItem lite = menuItem(window, "Tools", "Application Mode", "Lite");
            lite.setSelection(true); // as a click on the radio item does
            click(lite, null);
            return null;
        });
        assertEquals(refusals.toString(), 2, refusals.size());
        assertEquals(0, PrivilegeManager.getInstance().getNumberPrivilegeSets());
        assertEquals(ApplicationMode.Mode.DEMO, ApplicationMode.getInstance().getCurrentMode());
    }
}
