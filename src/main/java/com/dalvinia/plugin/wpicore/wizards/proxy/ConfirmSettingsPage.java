/*
 * Builds the wizard's confirmation page, where the user picks a default browser and types a
 * maximum page duration in seconds. FirstRecordingWizard.performFinish reads both values back.
 * createControl must run before getSelectedBrowserIndex or getMaxDuration, because those read the
 * widgets it creates. The browser combo is filled in BrowserConfigurationManager's own index
 * order, so a selection index maps straight back to getBrowser. The duration field starts at the
 * stored default goal, converted from milliseconds to seconds.
 */
package com.dalvinia.plugin.wpicore.wizards.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Duration;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class ConfirmSettingsPage extends WizardPage {

    public ConfirmSettingsPage() {
        super("intro");
        setTitle(TextFactory.getText("ConfirmSettingsPage.title"));
        setDescription(TextFactory.getText("ConfirmSettingsPage.description"));
    }

    public void createControl(Composite parent) {
        // The cast holds because FirstRecordingWizard adds this page, and it supplies the shared
        // form toolkit.
        FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
        FormToolkit toolkit = w.getFormToolkit();

        toolkit.setBackground(parent.getBackground());
        
        Form f = toolkit.createForm(parent);
        f.setText(TextFactory.getText("ConfirmSettingsPage.prompt"));
        // Registering the form as the page control lets the wizard container show it.
        setControl(f);

        Composite body = f.getBody();
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 10;
        layout.topMargin = layout.bottomMargin = layout.leftMargin = layout.rightMargin = 10;
        body.setLayout(layout);

        //
        // add our description
        //

        Label l = toolkit.createLabel(body, TextFactory.getText("ConfirmSettingsPage.line1"), SWT.WRAP);
        TableWrapData td = createWrappedLabelLayout();
        l.setLayoutData(td);

        l = toolkit.createLabel(body, TextFactory.getText("ConfirmSettingsPage.line2"), SWT.WRAP);
        td = createWrappedLabelLayout();
        l.setLayoutData(td);

        //
        // Browser entry select
        //
        Composite row = new Composite(body, SWT.NONE);
        row.setLayout(new RowLayout());

        toolkit.createLabel(row, TextFactory.getText("ConfirmSettingsPage.field.browser"),
                SWT.RIGHT);
        _browser_field = new Combo(row, SWT.NONE);

        BrowserConfigurationManager bcm = BrowserConfigurationManager.getInstance();
        // Entries are added in manager index order, so combo entry i names bcm.getBrowser(i);
        // performFinish relies on this match.
        for (int i = 0, _n = bcm.getNumberBrowsers(); i < _n; i++) {
            Browser browser = bcm.getBrowser(i);
            _browser_field.add(browser.getName());
        }
        // Preselecting the first entry keeps getSelectionIndex from returning -1 when the user
        // never touches the combo, as long as at least one browser is configured.
        _browser_field.select(0);

        //
        // Goal Section
        //
        l = toolkit.createLabel(body, TextFactory.getText("ConfirmSettingsPage.field.perfgoal"),
                SWT.LEFT);

        // entry 
        row = new Composite(body, SWT.NONE);
        row.setLayout(new RowLayout());

        toolkit.createLabel(row, TextFactory.getText("ConfirmSettingsPage.field.maxduration"));

        _max_duration = new Text(row, SWT.BORDER);
        int def_ms = SystemProperties.getInstance().getDefaultPageDurationGoal();
        Duration default_duration = new Duration(def_ms, Duration.Unit.MILLISECONDS);
        // Trailing spaces are appended to the shown text; getMaxDuration trims them before
        // parsing, so they do not change the value read back.
        _max_duration.setText(default_duration.convertTo(Duration.Unit.SECONDS) + "   ");
    }

    private static TableWrapData createWrappedLabelLayout() {
        // A new layout object is made for each label, since SWT layout data is not shared between
        // controls. maxWidth caps the width at 450 so SWT.WRAP labels break into lines instead of
        // widening the page.
        TableWrapData td = new TableWrapData(128);
        td.maxWidth = 450;
        return td;
    }

    public int getSelectedBrowserIndex() {
        return _browser_field.getSelectionIndex();
    }

    public IWizardPage getPreviousPage() {
        FirstRecordingWizard w = (FirstRecordingWizard) getWizard();
        return w._intro;
    }

    /**
     * True when the field parses as an integer; unparseable text, including an empty field, yields
     * the -1 sentinel from getMaxDuration.
     */
    public boolean isMaxDurationSet() {
        int value = getMaxDuration();
        if (value == -1) return false;
        return true;
    }

    /**
     * Returns the whole seconds typed, or -1 when the trimmed text is not a valid int. For
     * example, "30   " gives 30, while "3.5" or "" gives -1. A typed "-1" gives the same result as
     * a bad entry.
     */
    public int getMaxDuration() {

        try {
            return Integer.parseInt(_max_duration.getText().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Combo _browser_field;
    private Text _max_duration;
}
