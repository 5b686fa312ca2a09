/*
 * Builds the license preferences panel: a table of the privilege sets held by the
 * PrivilegeManager, a read-only details text, and five buttons whose enabled state follows the
 * current single selection. initialize must be called after construction; it creates the list and
 * buttons, fills the table and selects the first row. itemSelected sends table selections to
 * licenseSelectionChanged and button presses, matched by their index in myButtons, to the import,
 * remove, backup, activate or deactivate action. Each of these actions opens a wizard dialog; all
 * but backup then rebuild the table so that rows and button states match the manager again.
 * importLicense is static and needs only a Shell and the rules to check.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.PrivilegePreferencePage;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.DuplicateLicenseImportException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.swt.PreferenceWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Displays the installed licenses and lets the user import, remove, back up,
 * activate and deactivate them.
 */
public class LicenseSettingsEditor
	extends PreferenceWidget
{
	/**
	 * Pass in the widget that defines the scope of the widget.
	 */
	public LicenseSettingsEditor( PrivilegePreferencePage page,  Composite parent, LicenseRule rule )
	{
		super( parent );

		// A null rule is rejected here because itemSelected passes this rule to importLicense on
		// every Import press.
		if ( rule == null )
			throw new NullPointerException( "rule" );

		_page = page;

		_license_rule = rule;

		mySubclass = this;

		// The page owns the table; this editor only fills it and reads its selection.
		_table = _page.getTable();
	}

	@Override
	public void addButtons()
	{
		// Each entry pairs a TextFactory key with a flag string, and only Import gets "true". The
		// order must match the IMPORT_BUTTON to DEACTIVATE_BUTTON indices, because buttons are
		// later looked up by their position in myButtons.
		ArrayList<String[]> button_list = new ArrayList<String[]>();
		button_list.add( new String[]{"LicenseSettingsEditor.button.import",   "true"} );
		button_list.add( new String[]{"LicenseSettingsEditor.button.remove",   "false"} );
		button_list.add( new String[]{"LicenseSettingsEditor.button.backup",   "false"} );
		button_list.add( new String[]{"LicenseSettingsEditor.button.activate", "false"} );
		button_list.add( new String[]{"LicenseSettingsEditor.button.deactivate", "false"} );
		addButtons( button_list );
	}

	public void initialize()
	{
		// createList and addButtons must run before fillLicenseList, which reads the table and
		// sets buttons through myButtons.
		createList();
		addButtons();

		Group details_area = _page.getDetailsArea();
		details_area.setText( TextFactory.getText( "LicenseSettingsEditor.summary.title" ) );
		FillLayout details_layout = new FillLayout();
		details_layout.marginHeight = 5;
		details_layout.marginWidth = 5;
		details_area.setLayout( details_layout );

		// The details text must exist before fillLicenseList, because licenseSelectionChanged
		// writes into it.
		_license_details = new Text( details_area, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL );

		fillLicenseList();
		// fillLicenseList has already run licenseSelectionChanged with nothing selected. A
		// programmatic select fires no selection event, so the explicit call is needed to show the
		// first license's details and button states.
		if ( _table.getItemCount() > 0 )
		{
			_table.select( 0 );
			licenseSelectionChanged();
		}
	}

	/**
	 * Rebuilds the table from scratch and stores each PrivilegeSet as row data for getSelectedSet
	 * to read back. Suffixes are tested in the order disabled, expired, obsolete, deactivated, so
	 * a row shows at most one; for example, a set that is both disabled and expired shows only the
	 * disabled text.
	 */
	private void fillLicenseList()
	{
		_table.removeAll();
		Collection<PrivilegeSet> sets = PrivilegeManager.getInstance().getPrivilegeSets();
		for ( PrivilegeSet ps : sets )
		{
			TableItem item = new TableItem( _table, SWT.NONE );
			item.setData( ps );
			if ( !ps.isEnabled() )
				item.setText( ps.getDescription() + " " + TextFactory.getText( "LicenseSettingsEditor.disabled" ) );
			else if ( ps.isExpired() )
				item.setText( ps.getDescription() + " " + TextFactory.getText( "LicenseSettingsEditor.expired" ) );
			else if ( ps.isObsolete() )
				item.setText( ps.getDescription() + " " + TextFactory.getText( "LicenseSettingsEditor.obsolete" ) );
			else if ( ps.isDeactivated() )
				item.setText( ps.getDescription() + " " + TextFactory.getText( "LicenseSettingsEditor.deactivated" ) );
			else
				item.setText( ps.getDescription() );
		}
		// removeAll cleared the selection, so this call empties the details and disables Remove,
		// Activate and Deactivate.
		licenseSelectionChanged();
		// Enable the Backup button only if there is at least one license in the database.
		myButtons.get(BACKUP_BUTTON).setEnabled( !sets.isEmpty() );
	}

	/**
	 * A set that needs activation and is still active prompts first: Deactivate, Remove or Cancel.
	 * Any other set, or choosing Remove, goes to RemoveLicenseWizard. The table is rebuilt after
	 * either wizard whatever its outcome.
	 */
	private void removeSelectedLicense()
	{
		PrivilegeSet ps = getSelectedSet();
		if ( ps == null )
			return;

		if ( ps.needsActivation() && !ps.isDeactivated() )
		{
			// Offer to deactivate the license instead of just removing it.
			MessageDialog deactivate_prompt = new MessageDialog( getShell(), TextFactory.getText( "LicenseSettingsEditor.remove_deactivate_prompt_title" ), null,
					TextFactory.getText( "LicenseSettingsEditor.remove_deactivate_prompt_message" ),
					MessageDialog.QUESTION, new String[] {
					TextFactory.getText( "LicenseSettingsEditor.remove_deactivate_button_deactivate" ),
					TextFactory.getText( "LicenseSettingsEditor.remove_deactivate_button_remove" ),
					IDialogConstants.CANCEL_LABEL }, 2 );
			// open returns the index of the pressed button: 0 deactivates, 2 cancels, and 1 falls
			// out of the switch into the removal wizard below.
			switch ( deactivate_prompt.open() )
			{
			case 0:
				// Deactivating returns here, so the license is not also removed.
				LicenseDeactivatorJob job = new LicenseDeactivatorJob( ps );
				launchActivationWizard( getShell(), job );
				fillLicenseList();
				return;
			case 2:
				return;
			}
		}

		RemoveLicenseWizard wizard = new RemoveLicenseWizard( ps );
		new WizardDialog( getShell(), wizard ).open();
		fillLicenseList();
	}

	/**
	 * Pops up a file selector and imports the license file the user selects.
	 * If a single license was imported that does not satisfy one of the given
	 * rules, it is removed again.  A deactivated license that needs activation
	 * is passed to the activation wizard; a duplicate that upgrades an existing
	 * license is passed to the upgrade wizard.
	 */
	public static boolean importLicense( Shell shell, LicenseRule... licenseRules )
	{
		FileDialog dialog = new FileDialog( shell, SWT.OPEN );
		dialog.setText( TextFactory.getText( "LicenseSettingsEditor.import.dialog.title" ) );
		dialog.setFilterExtensions( new String[]{ "*.license", "*.zip" } );
		String fullPath = dialog.open();
		if ( fullPath == null )
			return false; // user cancelled.

		try
		{
			try
			{
				// importPrivilegeSet may return several sets, for example from a .zip archive. The
				// rule check and activation apply only when exactly one set was imported; a
				// multi-set import is kept as it is and returns true.
				List<PrivilegeSet> imported_licenses = PrivilegeManager.importPrivilegeSet( PrivilegeManager.getInstance(), new File( fullPath ) );
				if ( imported_licenses.size() == 1 )
				{
					PrivilegeSet imported_podium_license = imported_licenses.get( 0 );

					for ( LicenseRule licenseRule : licenseRules )
					{
						// Null rules are skipped. The first rule that rejects the license undoes
						// the import by serial, lets the rule show its notice, and makes the
						// method return false.
						if ( licenseRule != null && !licenseRule.isLicenseApplicable( imported_podium_license ) )
						{
							PrivilegeManager.getInstance().destroyPrivilegeSet( imported_podium_license.getSerial() );
							licenseRule.notifyLicenseInapplicable( shell );
							return false;
						}
					}

					// A single set that needs activation and is deactivated goes straight to the
					// activation wizard. The result then reports whether that wizard succeeded,
					// not just whether the file was imported.
					if ( imported_podium_license.needsActivation() && imported_podium_license.isDeactivated() )
					{
						LicenseActivatorJob job = new LicenseActivatorJob( imported_podium_license );
						return launchActivationWizard( shell, job );
					}
				}
				return true;
			}
			catch ( DuplicateLicenseImportException e )
			{
				PrivilegeSet existing = e.getExistingPrivilegeSet();
				PrivilegeSet replacement = e.getReplacementPrivilegeSet();
				// Only a duplicate whose replacement upgrades the existing set is handled here.
				// Any other duplicate is rethrown to the outer catch, which logs it and shows the
				// error dialog.
				if ( !replacement.isUpgradeFrom( existing ) )
					throw e;
				LicenseUpgraderJob job = new LicenseUpgraderJob( existing, e.getReplacementLicenseContent(), replacement );
				// An upgrade returns true whatever the wizard's outcome.
				launchActivationWizard( shell, job );
				return true;
			}
		}
		catch ( Exception e )
		{
			Debug.log.out( "LicenseSettingsEditor.importLicense: - ", e );
			// Severity 4 is IStatus.ERROR.
			ErrorDialog.openError( shell, null, null, new Status( 4, "com.dalvinia.wpicore", 0, TextFactory.getText( "LicenseSettingsEditor.import_license_failed" ), e ) );
		}

		return false;
	}

	private void activateLicense()
	{
		// The selection is not checked here; licenseSelectionChanged enables Activate only while
		// one deactivated set that needs activation is selected.
		LicenseActivatorJob job = new LicenseActivatorJob( getSelectedSet() );
		launchActivationWizard( getShell(), job );
		fillLicenseList();
	}

	private void deactivateLicense()
	{
		LicenseDeactivatorJob job = new LicenseDeactivatorJob( getSelectedSet() );
		launchActivationWizard( getShell(), job );
		fillLicenseList();
	}

	/**
	 * Blocks until the dialog closes and returns the wizard's _successful flag. Only
	 * importLicense's single-license activation path uses that value.
	 */
	private static boolean launchActivationWizard( Shell shell, LicenseActivationJob job )
	{
		LicenseActivationWizard wizard = new LicenseActivationWizard( job );
		new WizardDialog( shell, wizard ).open();
		return wizard._successful;
	}

	private void backupLicenses()
	{
		new WizardDialog( getShell(), new BackupLicensesWizard() ).open();
	}

	/**
	 * Dependent button or list item has been selected.
	 */
	public void itemSelected( SelectionEvent event )
	{
		// The table and all buttons share this listener. A source that is not in myButtons gives
		// -1 and matches no case.
		if ( event.getSource() == _table )
			licenseSelectionChanged();
		else
		{
			switch ( myButtons.indexOf( event.getSource() ) )
			{
			case IMPORT_BUTTON:
				// The result is ignored: after every Import press the table is rebuilt and the
				// application mode reselected, even if the file dialog was cancelled.
				importLicense( getShell(), _license_rule );
				fillLicenseList();
				ApplicationMode.getInstance().selectBestAvailableMode();
				break;
			case REMOVE_BUTTON:
				removeSelectedLicense();
				ApplicationMode.getInstance().selectBestAvailableMode();
				break;
			case BACKUP_BUTTON:
				backupLicenses();
				break;
			case ACTIVATE_BUTTON:
				activateLicense();
				ApplicationMode.getInstance().selectBestAvailableMode();
				break;
			case DEACTIVATE_BUTTON:
				deactivateLicense();
				ApplicationMode.getInstance().selectBestAvailableMode();
				break;
			}
		}
	}

	/**
	 * Activate is enabled only for a deactivated set that needs activation, and Deactivate only
	 * for one that is active, so at most one of the two is enabled at a time.
	 */
	private void licenseSelectionChanged()
	{
		PrivilegeSet ps = getSelectedSet();
		if ( ps == null )
			_license_details.setText( "" );
		else
			fillDetails( ps );
		myButtons.get(REMOVE_BUTTON).setEnabled( ps != null );
		boolean activatable = ( ps != null && ps.needsActivation() );
		myButtons.get(ACTIVATE_BUTTON).setEnabled( activatable && ps.isDeactivated() );
		myButtons.get(DEACTIVATE_BUTTON).setEnabled( activatable && !ps.isDeactivated() );
		// The parent is laid out again so the replaced details text is sized and shown.
		_page.getDetailsArea().getParent().layout( true );
	}

	/**
	 * Returns null when no row or more than one row is selected, so callers get a set only for a
	 * single selection.
	 */
	private PrivilegeSet getSelectedSet()
	{
		TableItem[] selected = _table.getSelection();
		if ( selected.length != 1 )
			return null;
		return (PrivilegeSet) selected[0].getData();
	}

	public void widgetDefaultSelected( SelectionEvent event )
	{

	}

	private void fillDetails( PrivilegeSet ps )
	{
		_license_details.setText( ps.getLongSummary() );
	}

	/**
	 * Ctrl+Shift double-click shows the full details of the selected license.
	 */
	public void mouseDoubleClick( MouseEvent evt )
	{
		// Ctrl and Shift must both be held. The fuller getDetails text stays until
		// licenseSelectionChanged writes the summary again.
		if ( ( evt.stateMask & SWT.CTRL ) != 0 && ( evt.stateMask & SWT.SHIFT ) != 0 )
		{
			PrivilegeSet ps = getSelectedSet();
			if ( ps != null )
				_license_details.setText( ps.getDetails() );
		}
	}


	/**
	 * Mouse down event within a widget (list item).
	 */
	public void mouseDown( MouseEvent evt )
	{

	}

	/**
	 * Mouse up event within a widget (list item).
	 */
	public void mouseUp( MouseEvent evt )
	{

	}

	public void applyPressed()
	{

	}

	public void layoutDetailsArea()
	{

	}

	public void mouseClicked( MouseEvent evt )
	{

	}

	public void widgetEvent( Event event )
	{

	}

	public void textModified( ModifyEvent event )
	{

	}

	public void setDefaultData()
	{

	}

	public void okPressed()
	{

	}

	/**
	 * Created in initialize; it is null until then, so licenseSelectionChanged must not run
	 * earlier.
	 */
	private Text _license_details = null;

	private final LicenseRule _license_rule;

	/**
	 * Positions in myButtons, matching the order of the entries added in addButtons.
	 */
	private static final int IMPORT_BUTTON = 0;
	private static final int REMOVE_BUTTON = 1;
	private static final int BACKUP_BUTTON = 2;
	private static final int ACTIVATE_BUTTON = 3;
	private static final int DEACTIVATE_BUTTON = 4;
}
