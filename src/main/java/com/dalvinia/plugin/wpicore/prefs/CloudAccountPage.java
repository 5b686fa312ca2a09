/*
 * Preference page for managing cloud engine accounts. It reads the stored account configurations
 * into a working list when its controls are built, and lets the user add, edit, duplicate and
 * remove entries through an Amazon account dialog. Nothing is written back until the page is
 * confirmed. Removed accounts are kept in a second list so performOk can delete their stored
 * configurations after saving the rest. The list widget mirrors the working list index for index,
 * which is how a selection index maps back to a configuration. Two system settings, reconnecting
 * on startup and the idle termination period, are loaded from and written to SystemProperties
 * alongside the accounts.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class CloudAccountPage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
public CloudAccountPage ()
  {
    this.setPreferenceStore (WpiCore.getDefault ().getPreferenceStore ());
    setImageDescriptor (WPImageCache.getInstance ().getImageDescriptor ("logo16.png"));
    // Without Apply or Restore Defaults, performOk is the only point where changes leave the page;
    // until then all edits live in the two working lists.
    noDefaultAndApplyButton ();
  }

public void init (IWorkbench workbench)
  {
  }

protected Control createContents (Composite parent)
  {
    Composite composite = new Composite (parent, SWT.NONE);
    GridLayout layout = new GridLayout (2, false);
    composite.setLayout (layout);
    ContextHelpContainer container = new ContextHelpContainer
        (
            composite, 
            "com.dalvinia.analyzer.help.cloud_account_ec2",
            false
        );
    // The help container spans both grid columns; the list below fills the first column and the
    // four buttons stack in the second.
    container.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, false, 2, 1));
    Label label = new Label (container, SWT.NONE);
    label.setText (TextFactory.getText ("CloudAccountPage.title.short_desc"));

    _account_listbox = new List (composite, SWT.SINGLE | SWT.BORDER);
    // A vertical span of 4 lets the list sit beside all four push buttons, one grid row each.
    _account_listbox.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, true, 1, 4));
    _account_listbox.addSelectionListener (this);
    
    _add_button = new Button (composite, SWT.PUSH);
    _add_button.setLayoutData (new GridData (GridData.FILL, GridData.BEGINNING, false, false, 1, 1));
    _add_button.setText (TextFactory.getText ("Add..."));
    _add_button.addSelectionListener (this);
    
    _remove_button = new Button (composite, SWT.PUSH);
    _remove_button.setLayoutData (new GridData (GridData.FILL, GridData.BEGINNING, false, false, 1, 1));
    _remove_button.setText (TextFactory.getText ("Remove"));
    // Remove, Edit and Duplicate act on the selected entry, so they start disabled and only a
    // selection in the list enables them.
    _remove_button.setEnabled (false);
    _remove_button.addSelectionListener (this);
    
    _edit_button = new Button (composite, SWT.PUSH);
    _edit_button.setLayoutData (new GridData (GridData.FILL, GridData.BEGINNING, false, false, 1, 1));
    _edit_button.setText (TextFactory.getText ("Edit..."));
    _edit_button.setEnabled (false);
    _edit_button.addSelectionListener (this);
    
    _duplicate_button = new Button (composite, SWT.PUSH);
    _duplicate_button.setLayoutData (new GridData (GridData.FILL, GridData.BEGINNING, false, false, 1, 1));
    _duplicate_button.setText (TextFactory.getText ("Duplicate..."));
    _duplicate_button.setEnabled (false);
    _duplicate_button.addSelectionListener (this);
    
    SystemProperties system_props = SystemProperties.getInstance ();
    
    _restore_on_startup = new Button (composite, SWT.CHECK);
    _restore_on_startup.setLayoutData (new GridData (GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1));
    _restore_on_startup.setText (TextFactory.getText ("CloudAccounts.restore_on_startup"));
    _restore_on_startup.setSelection (system_props.willAutoConnectToCloudEnginesOnStartup ());
    
    createShutdownSettings (composite);
    
    // Loaded after the widgets exist because populateAccountList writes into the list box and the
    // buttons.
    _account_list = CloudAccountConfiguration.readConfigurations ();
    populateAccountList ();
    
    return composite;
  }

public void createShutdownSettings (Composite parent)
  {
    Composite cSettings = new Composite (parent, SWT.NONE);
    cSettings.setLayoutData (new GridData (GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1));
    GridLayout layout_settings = new GridLayout (2, false);
    layout_settings.horizontalSpacing = 0;
    layout_settings.verticalSpacing = 0;
    layout_settings.marginBottom = 0;
    layout_settings.marginTop = 0;
    layout_settings.marginLeft = 0;
    layout_settings.marginRight = 0;
    layout_settings.marginHeight = 0;
    layout_settings.marginWidth = 0;
    cSettings.setLayout (layout_settings);
    
    Label label = new Label (cSettings, SWT.NONE);
    label.setText (TextFactory.getText ("CloudAccounts.terminate_label"));
    label.setLayoutData (new GridData (GridData.FILL, GridData.CENTER, false, false));
    
    // Only minutes and hours are offered as units for the idle period.
    _idle_period = new DurationWidget (cSettings, SWT.NONE, EnumSet.of (Duration.Unit.MINUTES, Duration.Unit.HOURS));
    _idle_period.setLayoutData (new GridData (GridData.BEGINNING, GridData.CENTER, true, false));
    
    SystemProperties system_props = SystemProperties.getInstance ();
    _idle_period.setSelection (system_props.getIdleEngineTerminationDuration ());
  }

/**
 * Saves the remaining accounts before deleting the removed ones. On an IOException it shows a
 * detailed error dialog but still returns true, so the page closes anyway. The two system settings
 * are set before the try and are not affected by that failure.
 */
public boolean performOk ()
  {
    SystemProperties system_props = SystemProperties.getInstance ();
    system_props.setAutoConnectToCloudEnginesOnStartup (_restore_on_startup.getSelection ());
    system_props.setIdleEngineTerminationDuration (_idle_period.getSelection ());
    try
      {
        CloudAccountConfiguration.saveConfigurations (_account_list);
        CloudAccountConfiguration.deleteConfigurations (_deleted_account_list);
      }
    catch (IOException e)
      {
        Debug.log.out ("LoadEnginePage.performOk() - ");
        DetailedError error = new DetailedError
          (
           "",
           TextFactory.getText ("Error"),
           TextFactory.getText ("CloudAccountPage.save_error.short_desc"),
           TextFactory.getText ("CloudAccountPage.save_error.long_desc"),
           new String[] {
                         TextFactory.getText ("CloudAccountPage.save_error.solution1"),
                         TextFactory.getText ("CloudAccountPage.save_error.solution2"),
                         }
          );
        DetailedErrorDialog dialog = new DetailedErrorDialog
          (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), error);
        dialog.open ();
      }

    return true;
  }

/**
 * Rebuilds the list box from _account_list in order, so item i always shows account i. Rebuilding
 * drops the selection, which is why the selection-dependent buttons are disabled here.
 */
private void populateAccountList ()
  {
    _account_listbox.removeAll ();
    for (CloudAccountConfiguration account : _account_list)
      _account_listbox.add (account.getDisplayName ());
    
    _edit_button.setEnabled (false);
    _remove_button.setEnabled (false);
    _duplicate_button.setEnabled (false);
  }

public void widgetDefaultSelected (SelectionEvent event)
  {
  }

/**
 * Dispatches on the event source; each action that changes or may change the accounts ends with
 * populateAccountList to keep the widget and the working list aligned.
 */
public void widgetSelected (SelectionEvent event)
  {
    if (event.getSource () == _account_listbox)
      {
        if (_account_listbox.getSelectionCount () == 0)
          {
            _remove_button.setEnabled (false);
            _edit_button.setEnabled (false);
            _duplicate_button.setEnabled (false);
          }
        else
          {
            _remove_button.setEnabled (true);
            _edit_button.setEnabled (true);
            _duplicate_button.setEnabled (true);
          }
      }
    else if (event.getSource () == _add_button)
      {
        MessageDialog.openWarning (
            getShell (),
            TextFactory.getText ("Please_read_carefully"), 
            TextFactory.getText ("CloudAccountPage.new_account_disclaimer")
        );
        
        // The dialog gets a fresh configuration, which is appended only if the user confirms;
        // cancelling leaves the list untouched.
        AmazonAccountEditDialog dialog = new AmazonAccountEditDialog (getShell (), new AmazonConfiguration ());
        if (dialog.open () == Dialog.OK)
          {
            _account_list.add (dialog.getAccount ());
            populateAccountList ();
          }
      }
    else if (event.getSource () == _edit_button)
      {
        // The list-box selection index doubles as the index into _account_list. The dialog
        // receives the stored object itself and nothing is replaced on OK; the rebuild only
        // rereads display names. The cast assumes every stored account is an AmazonConfiguration.
        AmazonAccountEditDialog dialog = new AmazonAccountEditDialog
          (getShell (), (AmazonConfiguration) _account_list.get (_account_listbox.getSelectionIndex ()));
        if (dialog.open () == Dialog.OK)
            populateAccountList ();
      }
    else if (event.getSource () == _duplicate_button)
      {
        // The copy is handed a read-only view of the current accounts for differentiate, so that
        // call cannot alter the list.
        CloudAccountConfiguration account = _account_list.get (_account_listbox.getSelectionIndex ()).clone ();
        account.differentiate (Collections.unmodifiableList (_account_list));
        
        AmazonAccountEditDialog dialog = new AmazonAccountEditDialog (getShell (), (AmazonConfiguration) account);
        if (dialog.open () == Dialog.OK)
          {
            // the list is rebuilt below, which clears the selection
            int new_index = _account_listbox.getSelectionIndex () + 1;
            // Inserting at selection plus one places the copy right after its source; for example,
            // selection 2 gives the copy index 3. A cancelled dialog simply discards the copy.
            _account_list.add (new_index, account);
            populateAccountList ();
          // Reselects the copy and re-enables the buttons the rebuild just disabled, since a
          // programmatic setSelection raises no selection event.
          _account_listbox.setSelection (new_index);
            _remove_button.setEnabled (true);
            _edit_button.setEnabled (true);
            _duplicate_button.setEnabled (true);
          }
      }
    else if (event.getSource () == _remove_button)
      {
        CloudAccountConfiguration account = _account_list.get (_account_listbox.getSelectionIndex ());
        if (account != null)
          {
            _account_list.remove (account);
            // The removed account is remembered so performOk can delete its stored configuration;
            // nothing is deleted before then.
            _deleted_account_list.add (account);
          }
        populateAccountList ();
      }
  }

/**
 * Working copy of the accounts; its order defines the list-box order.
 */
private ArrayList <CloudAccountConfiguration> _account_list = new ArrayList <CloudAccountConfiguration> ();
private ArrayList <CloudAccountConfiguration> _deleted_account_list = new ArrayList <CloudAccountConfiguration> ();
private Button _add_button;
private Button _remove_button;
private Button _edit_button;
private Button _duplicate_button;
private Button _restore_on_startup;
private List _account_listbox;

public static final String ID = "com.dalvinia.plugin.wpicore.prefs.cloudaccount";

private DurationWidget _idle_period;
}
