/*
 * Lets the user choose which recorded hostnames of an HTTP test case to keep, and saves those
 * choices. The constructor builds a HostnamePreferences from the test case's recorded hostnames,
 * loads saved properties into it, and hands it to a HierarchicalHostnameSelector that
 * createControl places on the page. apply() writes the unselected hostnames back to the test case
 * as its filter and saves the preferences to the user's domains file, which the next page
 * constructed reads back.
 */
package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.HierarchicalHostnameSelector;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class HostnameFilterWizardPage extends WizardPage
{
    public HostnameFilterWizardPage(String pageName, HTTPTestCase testcase)
    {
        super(pageName);
        _testcase = testcase;
        _preferences = new HostnamePreferences(testcase.getRecordedHostnames(false), testcase.getRecordedHostnames(true));
        _selector = new HierarchicalHostnameSelector(_preferences);
        // Starts as an empty table, so a read error other than file-not-found on the config file
        // reaches the outer catch and leaves _preferences loading from an empty table.
        _properties = new Properties();
        try {
            Properties original = new Properties();
            // A missing config file only skips this inner load. The outer FileNotFoundException
            // catch is reached only when the user file is missing.
            try (FileReader reader = new FileReader(ORIG_DOMAINS_TXT)) {
                original.load(reader);
            }
            catch (FileNotFoundException fnfe) {}
            // The config-file entries become defaults that the user file overrides. If the config
            // file is missing, the user file is still read, without defaults.
            _properties = new Properties(original);
            try (FileReader reader = new FileReader(DOMAINS_TXT)) {
                _properties.load(reader);
            }
        }
        // FileNotFound is a normal exception here. The file is created within
        // the apply() method below, so typically exists on the 2nd test case recorded.
        catch (FileNotFoundException fnfe) {}
        catch (IOException ioe) { Debug.log.out("HostnameFilterWizardPage: while trying to load properties - ", ioe); }

        // Runs whatever happened above, so preferences load from an empty table, from config
        // defaults only, or from defaults plus user entries.
        _preferences.load(_properties);
    }

    public boolean needsPreferredHostname()
    {
        return _preferences.needsPreferredHostname();
    }

    @Override
    public void createControl(Composite parent)
    {
        setTitle(TextFactory.getText("HostnameFilterWizardPage.title"));
        setDescription(TextFactory.getText("HostnameFilterWizardPage.description"));
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, true));

        Text description = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
        description.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        description.setText(TextFactory.getText("HostnameFilterWizardPage.explanation"));

        _selector.createControl(composite);
        _selector.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _selector.addListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Finish stays disabled while nothing is selected. For example, deselecting the
                // last selected hostname marks the page incomplete again.
                setPageComplete(!_selector.getSelection().isEmpty());
            }});

        setControl(composite);
    }

    public void apply()
    {
        // Hostnames left unselected become the test case's filtered set.
        _testcase.setFilteredHostnames(_selector.getInverseSelection());
        _preferences.store(_properties);
        try {
            // Properties.store writes only this table's own entries and not its defaults.
            // Config-file entries therefore reach the user file only if _preferences.store copied
            // them in.
            try (FileWriter writer = new FileWriter(DOMAINS_TXT)) {
                _properties.store(writer, "");
            }
        }
        catch (IOException ioe) { Debug.log.out("HostnameFilterWizardPage: "); }
    }

    public void setPrimaryHostname(String newHostname)
    {
        _preferences.setPrimaryHostname(newHostname);
        refresh();
    }

    public HostnamePreferences getPreferences()
    {
        return _preferences;
    }

    public void refresh()
    {
        _selector.refresh();
    }

    /**
     * Example: one hostname selected and none filtered gives false. Two selected, or any filtered
     * hostname, gives true.
     */
    public boolean hasMeaningfulChoices()
    {
        // Consider meaningful choices to be at least two selected hostnames OR
        // at least one filtered hostname
        return _selector.getSelection().size() > 1 || _selector.getInverseSelection().size() > 0;
    }

    private final HierarchicalHostnameSelector _selector;
    private final HTTPTestCase _testcase;
    private Properties _properties;
    private final HostnamePreferences _preferences;

    /**
     * Both paths are resolved once, when the class is loaded.
     */
    private static final File DOMAINS_TXT = new File(SystemProperties.getPreferencesFileLocation(), "domains.txt");
    private static final File ORIG_DOMAINS_TXT = new File(SystemProperties.getConfigFile("domains.txt"));
}
