/*
 * Lets the user choose a default client certificate and password for recording, and how replay
 * supplies certificates: none, the recording certificate, or per-row certificate and password
 * columns from a workspace dataset. createContents builds the widgets, gathers every dataset of
 * every repository into two parallel lists, then fills the widgets from the singleton
 * ClientCertificateManager. widgetSelected handles every button and combo event by comparing the
 * event source. performOk validates the choices and writes them back to the manager. In every
 * combo, item 0 is the NONE entry, so dataset combo index i maps to list index i-1.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.net.ssl.CertificateLoadException;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ClientCertificatePreferencePage
    extends org.eclipse.jface.preference.PreferencePage
    implements IWorkbenchPreferencePage, SelectionListener
{
    public final static String SETTINGS_GROUP = "preference.ClientCertificatePreferencePage";

    private Composite _body;

    private CCombo _certs;
    private CCombo _dataset;
    private CCombo _uniqueCert;
    private CCombo _password;

    private Button _importButton;
    private Button _deleteButton;
    private Button _testButton;
    private Button _testAll;
    private Button _noCC;
    private Button _recCC;
    private Button _uniqueCC;

    private Text _pwd;

    /**
     * Holds DataElement entries in repository order, filled only by initializeDatasets; each
     * entry's position matches the DataSet at the same position in _params and sits one item below
     * its row in the _dataset combo.
     */
    private ArrayList _workspaceDatasets;

    /**
     * The bare DataSet objects, in the same order as _workspaceDatasets, passed to the manager
     * while the test-all action runs.
     */
    private java.util.List<DataSet> _params;

    public static boolean _debug_progress = DebugProperties.getDebugState("ClientCertificatePreferencePage.progress");

    /**
     * Set to true by saveProperties when it writes a new recording certificate or password;
     * performOk reads it afterwards.
     */
    private boolean _record_property_changed = false;

    public ClientCertificatePreferencePage()
    {
        super();

        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("ProIcon-25x16.png"));

        // Only OK and Cancel are offered, so settings are written solely through performOk.
        noDefaultAndApplyButton();

        _workspaceDatasets = new ArrayList();
        _params = new ArrayList();
    }


    protected Control createContents(Composite parent)
    {
        _body = new Composite(parent, SWT.NONE);
        _body.setLayoutData(new GridData(GridData.FILL_BOTH));
        // One column stacks the recording group above the replay group.
        _body.setLayout(new GridLayout(1, false));
        _body.setData(this);
        org.eclipse.ui.internal.Workbench.getInstance().getHelpSystem().setHelp(_body, "com.dalvinia.analyzer.help.client_cert_help");

        // Recording Group
        Group recordingGroup = new Group(_body, SWT.NONE);

        recordingGroup.setLayout(new GridLayout(2, false));
        recordingGroup.setText(TextFactory.getText("Recording"));
        recordingGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
                                                  true, false));

        // this holds the Cert and Password fields
        Composite c = new Composite(recordingGroup, SWT.NONE);
        c.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
                                       true, false, 1, 1));
        // A two-column grid pairs each label with its field: certificate combo, then password
        // text.
        c.setLayout(new GridLayout(2, false));
        Label certs = new Label(c, SWT.NONE);
        certs.setText(TextFactory.getText("ClientCertificatePreference.cert"));
        certs.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));

        _certs = new CCombo(c, SWT.BORDER);
        _certs.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
                                          true, false, 1, 1));
        // Read-only, so the certificate can only be one of the names loadRecordingProperties puts
        // in, and the delete and test handlers can look it up by index.
        _certs.setEditable(false);

        Label pwd = new Label(c, SWT.NONE);
        pwd.setText(TextFactory.getText("Password"));
        pwd.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));

        _pwd = new Text(c, SWT.BORDER);
        _pwd.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
                                          true, false, 1, 1));

        // These are the buttons Import..., Delete and Test.
        Composite certButtons = new Composite(recordingGroup, SWT.NONE);
        // Sits in the second column of the recording group, to the right of the certificate and
        // password fields.
        certButtons.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        RowLayout layout = new RowLayout(SWT.VERTICAL);
        layout.fill = true;
        certButtons.setLayout(layout);

        _importButton = new Button(certButtons, SWT.PUSH);
        _importButton.setText(TextFactory.getText("Import..."));
        _importButton.addSelectionListener(this);

        _deleteButton = new Button(certButtons, SWT.PUSH);
        _deleteButton.setText(TextFactory.getText("Delete"));
        _deleteButton.addSelectionListener(this);

        _testButton = new Button(certButtons, SWT.PUSH);
        _testButton.setText(TextFactory.getText("ClientCertificatePreference.button_test"));
        _testButton.addSelectionListener(this);

        // Forces a layout pass so the new children are sized at once.
        recordingGroup.layout();

        // Replay Group
        Group replayGroup = new Group(_body, SWT.NONE);
        replayGroup.setLayout(new GridLayout(1, false));
        replayGroup.setText(TextFactory.getText("Replay"));
        replayGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
                                               true, false));

        Composite common = new Composite(replayGroup, SWT.NONE);
        common.setLayout(new GridLayout(2, false));
        common.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Client certificate radio buttons
        _noCC = new Button(common, SWT.RADIO);
        _noCC.setText(TextFactory.getText("ClientCertificatePreference.no_cert"));
        // Spans both columns of the grid so the radio takes a whole row.
        _noCC.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
        _noCC.addSelectionListener(this);
        _recCC = new Button(common, SWT.RADIO);
        _recCC.setText(TextFactory.getText("ClientCertificatePreference.rec_cert"));
        _recCC.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
        _recCC.addSelectionListener(this);
        _uniqueCC = new Button(common, SWT.RADIO);
        _uniqueCC.setText(TextFactory.getText("ClientCertificatePreference.unique_cert"));
        // Spans a single column, unlike the other two radios, leaving the second cell for the
        // image label created next.
        _uniqueCC.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        _uniqueCC.addSelectionListener(this);

        Label empty = new Label(common, SWT.RADIO);
        empty.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
        empty.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

        // this holds the Dataset, Cert and Password combos
        c = new Composite(replayGroup, SWT.NONE);
        c.setLayout(new GridLayout(2, false));
        c.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label label = new Label(c, SWT.NONE);
        label.setText(TextFactory.getText("Dataset"));
        label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));

        _dataset = new CCombo(c, SWT.BORDER);
        _dataset.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        // Choosing a dataset refills the certificate and password column combos through
        // widgetSelected.
        _dataset.addSelectionListener(this);

        label = new Label(c, SWT.NONE);
        label.setText(TextFactory.getText("ClientCertificatePreference.cert"));
        label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));

        _uniqueCert = new CCombo(c, SWT.BORDER);
        _uniqueCert.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _uniqueCert.addSelectionListener(this);

        label = new Label(c, SWT.NONE);
        label.setText(TextFactory.getText("Password"));
        label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));

        _password = new CCombo(c, SWT.BORDER);
        _password.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _password.addSelectionListener(this);

        _testAll = new Button(replayGroup, SWT.PUSH);
        _testAll.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 1));
        _testAll.setText(TextFactory.getText("ClientCertificatePreference.button_testall"));
        _testAll.addSelectionListener(this);

        // The dataset and column combos start disabled; loadPlaybackProperties enables them again
        // when the stored style is the unique-certificate mode.
        enableUniqueCombos(false);

        // Must run before the load calls below, since fillDataSetList, validateDatasetName and
        // getSelectedSet all read _workspaceDatasets.
        initializeDatasets();

        loadRecordingProperties();
        loadPlaybackProperties();

        return _body;
    }

    /**
     * Walks each repository from the RepositoryManager and each of its datasets, appending a
     * DataElement to _workspaceDatasets and the DataSet to _params, so both lists keep the same
     * order. With two repositories holding 2 and 1 datasets, both lists end up with 3 entries.
     */
    private void initializeDatasets()
    {
        RepositoryManager rm = RepositoryManager.getInstance();
        ObservableList list = rm.getRepositoryList();
        DataElement element;

        for(int i=0; i<list.size(); i++)
        {
            Repository repository = (Repository)list.get(i);
            Iterator it = repository.getDatasetList().iterator();
            while(it.hasNext())
            {
                DataSet dataset = (DataSet)it.next();
                element = new DataElement(dataset, repository);
                _workspaceDatasets.add(element);
                _params.add(dataset);
            }
        }
    }

    public void widgetDefaultSelected(SelectionEvent evt)
    {
    }

    public void widgetSelected(SelectionEvent evt)
    {
        // Radio buttons fire on both the newly selected and the deselected button, so the
        // unique-mode branch checks getSelection before turning the combos on or off.
        if(evt.getSource() == _uniqueCC)
        {
            if(_uniqueCC.getSelection())
            {
                // set enabled the two combos
                enableUniqueCombos(true);
            }
            else
            {
                enableUniqueCombos(false);
            }
        }
        else if(evt.getSource() == _noCC)
        {
            enableUniqueCombos(false);
        }
        else if(evt.getSource() == _recCC)
        {
            enableUniqueCombos(false);
        }
        else if(evt.getSource() == _deleteButton)
        {
            // deletes the certificate from the list
            int idx = _certs.getSelectionIndex();
            // Item 0 of _certs is always the NONE entry added by loadRecordingProperties, so it is
            // never passed to the manager for deletion.
            if(idx == 0)    // user trying to delete (none), which is the first item.
                return;
            ClientCertificateManager manager = ClientCertificateManager.getInstance();
            // The combo is rebuilt only when the manager reports a successful delete, so it shows
            // the remaining certificates and the manager's current default.
            if(manager.deleteCertificate(_certs.getItem(idx)))
                loadRecordingProperties();
        }
        else if(evt.getSource() == _testButton)
        {
            // test the cert
            ClientCertificateManager manager = ClientCertificateManager.getInstance();
            try
            {
                // Tests the chosen certificate with the password as typed, before anything is
                // saved.
                manager.testCertificate(_certs.getItem(_certs.getSelectionIndex()), _pwd.getText());
                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_success1"));
            }
            catch(CertificateLoadException demple)
            {
                // A load failure and any other exception give the same message to the user; the
                // cause is logged only when the debug property is on.
                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_error"));
                if(_debug_progress)
                {
                    Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", demple);
                }
            }
            catch(Exception e)
            {
                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_error"));
                if(_debug_progress)
                {
                    Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", e);
                }
            }
        }
        else if(evt.getSource() == _dataset)
        {
            DataSet set = getSelectedSet();
            // Column lists are rebuilt only for a real dataset; picking the NONE item leaves the
            // column combos as they were.
            if(set != null && !set.getName().equals(ClientCertificateManager.NONE))
            {
                fillColumnLists();
            }
        }
        else if(evt.getSource() == _testAll)
        {
            ClientCertificateManager manager = ClientCertificateManager.getInstance();
            // Save and then set the manager's datasets.
            java.util.List backup = manager.getDatasets();
            // The manager is pointed at this page's workspace datasets only for the test; the
            // previous list is put back below.
            manager.setDatasets(_params);
            try
            {
                // Tests every certificate named in the chosen dataset's certificate column, using
                // the chosen password column.
                manager.testCertificates(getSelectedSet().getName(),
                                         _uniqueCert.getItem(_uniqueCert.getSelectionIndex()),
                                         _password.getItem(_password.getSelectionIndex()));

                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_success2"));
            }
            catch(CertificateLoadException demple)
            {
                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_error"));
                if(_debug_progress)
                    Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", demple);
            }
            catch(Exception e)
            {
                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_error"));
                if(_debug_progress)
                    Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", e);
            }

            // Restore the manager's datasets.
            manager.setDatasets(backup);
        }
        else if(evt.getSource() == _importButton)
        {
            String[] filterExts = {"*.p12", "*.pfx"};
            // SWT.MULTI lets several files be picked at once; getFileNames then returns names
            // relative to getFilterPath.
            FileDialog dialog = new FileDialog(_body.getShell(), SWT.MULTI);
            dialog.setFilterExtensions(filterExts);
            dialog.open();

            // Import and manage certificate.
            String[] fnames = dialog.getFileNames();
            File[] files = new File[fnames.length];
            String path = dialog.getFilterPath();

            // When the dialog is cancelled or nothing is chosen the name array is empty and
            // nothing is imported.
            if(fnames.length > 0)
            {
                for(int u=0; u<fnames.length; u++)
                {
                    // Rebuilds each full path from the dialog's folder, for example folder /certs
                    // and name a.p12 give /certs/a.p12 on a system whose separator is a slash.
                    files[u] = new File(path + System.getProperty("file.separator") + fnames[u]);
                }

                try
                {
                    ClientCertificateManager.getInstance().importCertificates(files, new ClientCertificateFilenameFilter());
                }
                catch(Exception e)
                {
                    MessageDialog.openError(_body.getShell(), TextFactory.getText("Error"),
                                            TextFactory.getText("ClientCertificatePreference.certificate_import_error"));
                    if(_debug_progress)
                    {
                        Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to import client certificate.", e);
                    }
                    // Returning here skips the success message and the list reload when the import
                    // throws.
                    return;
                }

                MessageDialog.openInformation(_body.getShell(), TextFactory.getText("Information"),
                                              TextFactory.getText("ClientCertificatePreference.certificate_success2"));

                // reloads certificate list with new certificates.
                loadRecordingProperties();
            }
        }
    }

    /**
     * Passed to the manager's import call together with the selected files.
     */
    public class ClientCertificateFilenameFilter implements FilenameFilter {
        public ClientCertificateFilenameFilter() {

        }

        /**
         * Accepts a name only if it ends in .p12 or .pfx; the check is case-sensitive, so cert.P12
         * is rejected, and the dir argument is not used.
         */
        public boolean accept(File dir, String name)
        {
            if(!name.endsWith(".p12") && !name.endsWith(".pfx"))
            {
                // Return "false" if filename does not have the proper extension (.p12 or .pfx).
                return false;
            }
            return true;
        }
    }

    /**
     * Enables or disables the three replay combos together; they take effect only in the
     * unique-certificate mode.
     */
    private void enableUniqueCombos(boolean flag)
    {
        _dataset.setEnabled(flag);
        _uniqueCert.setEnabled(flag);
        _password.setEnabled(flag);
    }

    /**
     * Rebuilds _certs as NONE followed by the manager's key store file names, then selects the
     * stored default with its password if that name is in the list, else NONE with an empty
     * password. For default a.p12 and names a.p12 and b.pfx, the items are NONE, a.p12, b.pfx and
     * index 1 is selected.
     */
    private void loadRecordingProperties()
    {
        ClientCertificateManager manager = ClientCertificateManager.getInstance();
        String def = manager.getDefaultCertificateName();
        String pwd = manager.getDefaultCertificatePassword();
        boolean found = false;

        _certs.removeAll();
        _certs.add(ClientCertificateManager.NONE);
        String[] names = manager.getKeyStoreFilenames(true);
        for(int t=0; t<names.length; t++)
        {
            String name = names[t];
            if(def != null && name.compareTo(def) == 0)
                found = true;
            _certs.add(name);
        }
        if(found)
        {
            _certs.select(_certs.indexOf(def));
            _pwd.setText(pwd);
        }
        else
        {
            _certs.select(_certs.indexOf(ClientCertificateManager.NONE));
            _pwd.setText("");
        }
    }

    /**
     * Maps the stored playback style to a radio button: 2 selects _uniqueCC and enables the replay
     * combos, 1 selects _recCC, and any other value selects _noCC.
     */
    private void loadPlaybackProperties()
    {
        ClientCertificateManager manager = ClientCertificateManager.getInstance();
        int style   = manager.getPlaybackStyle();
        if(style == 2)
        {
            _uniqueCC.setSelection(true);
            enableUniqueCombos(true);
        }
        else if(style == 1)
        {
            _recCC.setSelection(true);
            enableUniqueCombos(false);
        }
        else    // default
        {
            _noCC.setSelection(true);
            enableUniqueCombos(false);
        }

        fillDataSetList();
        String set = manager.getDatasetName();
        // If the stored dataset name matches no workspace dataset, all three replay combos fall
        // back to their NONE item.
        if(!validateDatasetName(set))
        {
            _dataset.select(0);
            _uniqueCert.select(0);
            _password.select(0);
        }
        else
        {
            // The loop does not stop at the first hit, so when datasets in several repositories
            // share the stored name, the last one in list order stays selected; y+1 skips the NONE
            // item.
            for(int y=0; y<_workspaceDatasets.size(); y++)
            {
                DataElement element = (DataElement)_workspaceDatasets.get(y);
                if(element.getDataset().getName().equals(set))  // dataset name
                    _dataset.select(y+1);
            }

            // Once a dataset is selected, its field names fill the column combos and the stored
            // columns are preselected.
            fillColumnLists();
        }
    }

    private void fillDataSetList()
    {
        // fill the items with the workspace datasets
        _dataset.removeAll();
        _dataset.add(ClientCertificateManager.NONE);
        // The column combos are reset to just NONE because their contents come from the selected
        // dataset's fields, which fillColumnLists adds later.
        _uniqueCert.removeAll();    // depends on the selected value on Dataset
        _password.removeAll();      // same as _uniqueCert list()
        _uniqueCert.add(ClientCertificateManager.NONE);
        _password.add(ClientCertificateManager.NONE);
        if(!_workspaceDatasets.isEmpty())
        {
            for(int t=0; t< _workspaceDatasets.size(); t++)
            {
                DataElement element = (DataElement)_workspaceDatasets.get(t);
                // Labels come from DataElement.toString, which adds the repository short name so
                // datasets with the same name in different repositories can be told apart.
                _dataset.add(element.toString());
            }
        }
    }

    /** Returns whether a workspace dataset has the given name. */
    private boolean validateDatasetName(String name)
    {
        // Compares against the dataset name only, not the repository; an empty list or a name with
        // no match gives false.
        if(!_workspaceDatasets.isEmpty())
        {
            for(int t=0; t<_workspaceDatasets.size(); t++)
            {
                DataElement element = (DataElement)_workspaceDatasets.get(t);
                if(element.getDataset().getName().equals(name))
                    return true;
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Refills both column combos with NONE followed by every field name of the selected dataset,
     * then preselects the manager's stored certificate and password columns if the dataset has
     * them, else NONE. For fields user, cert and pin with stored certificate column cert,
     * _uniqueCert holds NONE, user, cert, pin and index 2 is selected.
     */
    private void fillColumnLists()
    {
        ClientCertificateManager manager = ClientCertificateManager.getInstance();
        DataSet set = getSelectedSet();
        boolean f1, f2;

        f1 = f2 = false;
        _uniqueCert.removeAll();
        _password.removeAll();
        _uniqueCert.add(ClientCertificateManager.NONE);
        _password.add(ClientCertificateManager.NONE);

        String certcolumn = manager.getDatasetColumn();
        String pwdcolumn = manager.getDatasetPasswordColumn();


        if(set != null)
        {
            String[] names = set.getFieldNames();
            String name = null;
            for(int q=0; q<names.length; q++)
            {
                name = names[q];
                if(name.compareTo(certcolumn) == 0)
                    f1 = true;
                if(name.compareTo(pwdcolumn) == 0)
                    f2 = true;
                _uniqueCert.add(names[q]);
                _password.add(names[q]);
            }
        }

        // The combos are resized and redrawn because their item lists were just replaced.
        _uniqueCert.pack();
        _uniqueCert.redraw();
        _password.pack();
        _password.redraw();

        if(f1)
            _uniqueCert.select(_uniqueCert.indexOf(certcolumn));
        else
            _uniqueCert.select(0);
        if(f2)
            _password.select(_password.indexOf(pwdcolumn));
        else
            _password.select(0);
    }

    private DataSet getSelectedSet()
    {
        // An index of -1 (no selection) or 0 (NONE) gives null; other indexes are shifted down by
        // one into _workspaceDatasets.
        int idx = _dataset.getSelectionIndex();
        // index 0 is (none), which has no dataset
        if (idx >=1 && idx < _dataset.getItemCount())
            return ((DataElement)_workspaceDatasets.get(idx-1)).getDataset();   // -1 for (none)/workspace
        else
            return null;
    }

    /**
     * Unique mode needs a real dataset selected, and recording-certificate mode needs a
     * certificate other than NONE; the no-certificate mode always passes, and the column combos
     * are not checked.
     */
    public boolean validateData()
    {
        if(_uniqueCC.getSelection())
        {
            DataSet set = getSelectedSet();
            if(set == null || set.getName().compareTo(ClientCertificateManager.NONE) == 0)
            {
                if(_debug_progress)
                    Debug.log.out("ClientCertificatePreferencePage.validateData() - No dataset selected");
                return false;
            }
        }
        else if(_recCC.getSelection())
        {
            if(_certs.getItem(_certs.getSelectionIndex()).compareTo(ClientCertificateManager.NONE) == 0)
            {
                if(_debug_progress)
                {
                    Debug.log.out("ClientCertificatePreferencePage.validateData() - no recording dataset");
                }
                return false;
            }
        }
        return true;
    }


    public void saveProperties()
    {
        ClientCertificateManager manager = ClientCertificateManager.getInstance();
        String old = manager.getDefaultCertificateName();
        String value = _certs.getItem(_certs.getSelectionIndex());
        // Nothing is written when no default is stored and NONE is selected; otherwise the
        // certificate is written only when it differs from the stored one, and each write sets
        // _record_property_changed.
        if(old != null || ClientCertificateManager.NONE.compareTo(value) != 0 )
        {
            if(old == null)                     // A new entry to add..
            {
                _record_property_changed = true;
                manager.setDefaultCertificate(value);
            }
            else if(old.compareTo(value) != 0)  // a change to another certificate
            {
                _record_property_changed = true;
                manager.setDefaultCertificate(value);
            }
        }
        old = manager.getDefaultCertificatePassword();
        value = _pwd.getText();
        // The password is written only when its text differs from the stored password.
        if(value.compareTo(old) != 0)
        {
            _record_property_changed = true;
            manager.setDefaultCertificatePassword(value);
        }

        // The radio choice is stored as 0 for none, 1 for the recording certificate and 2 for the
        // unique mode, the same values loadPlaybackProperties reads.
        if(_noCC.getSelection())
            manager.setPlaybackStyle(0);
        else if(_recCC.getSelection())
            manager.setPlaybackStyle(1);
        else
        {
            manager.setPlaybackStyle(2);
            DataSet selected = getSelectedSet();
            String s = (selected == null) ? ClientCertificateManager.NONE : selected.getName();
            // In the unique mode, dataset and column values are written only when they are not
            // NONE, so choosing NONE keeps whatever the manager held before.
            if(ClientCertificateManager.NONE.compareTo(s) != 0)
                manager.setDatasetName(s);
            s = _uniqueCert.getItem(_uniqueCert.getSelectionIndex());
            if(ClientCertificateManager.NONE.compareTo(s) != 0)
                manager.setDatasetColumn(s);
            s = _password.getItem(_password.getSelectionIndex());
            if(ClientCertificateManager.NONE.compareTo(s) != 0)
                manager.setDatasetPasswordColumn(s);
        }
    }

    public boolean performOk()
    {
        // When validation fails, nothing is saved: the user is told and the page stays open.
        if(validateData())
            saveProperties();
        else
        {
            // The error dialog is parented to the page's own shell.
            MessageDialog.openError(getShell(), TextFactory.getText("Error"),
                                    TextFactory.getText("ClientCertificatePreference.invalid"));
            return false;
        }

        if(_record_property_changed)
        {
        }
        return true;
    }

    public void init(IWorkbench workbench) {}

    /**
     * Pairs a dataset with the repository it came from so the dataset combo can show both names.
     */
    private class DataElement
    {
        private DataSet _dataset;
        private Repository _repository;

        public DataElement(DataSet dataset, Repository repository)
        {
            _dataset = dataset;
            _repository = repository;
        }

        public String toString()
        {
            // Builds the combo label as the dataset name followed by the repository short name in
            // parentheses, for example orders (main).
            return _dataset.getName() + " (" + _repository.getShortName() + ")";
        }

        public DataSet getDataset()
        {
            return _dataset;
        }

        public Repository getRepository()
        {
            return _repository;
        }
    }
}
