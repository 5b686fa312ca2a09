/*
 * Wizard that removes one license, either directly or after saving it to a file. The first page is
 * a toggle. Option 0 leads on to a file page, and finishing there runs MoveLicenseOperation to
 * export and then delete the license. Option 1 makes the toggle page the last page, and finishing
 * there calls destroyLicense. performFinish decides which of these to do by looking at the current
 * page.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

public class RemoveLicenseWizard
	extends Wizard
{
	public RemoveLicenseWizard( PrivilegeSet ps )
	{
		Assert.isNotNull( ps );
		_license = ps;
		setNeedsProgressMonitor( true );
	}

	public void addPages()
	{
		_save_choice = new ToggleWizardPage( "ExportToggleOption", null, ".archive", ".delete" );
		_save_choice.addSelectionListener( new ButtonUpdateListener( this ) );
		_save_choice.configureText( "RemoveLicenseWizard.save_choice", null, new Object[]{_license.getSerial()}, null, null );
		addPage( _save_choice );
		setWindowTitle( _save_choice.getTitle() );
		_export_page = new FileSelectionPage( "ExportLicense", null );
		_export_page.configureText( "RemoveLicenseWizard.export_page", null, null, null, null );
		_export_page.suggestFileNameInUserHome( _license.getSerial() + ".license" );
		addPage( _export_page );
	}

	public IWizardPage getNextPage( IWizardPage page )
	{
		// Option 0 continues to the file page; any other option ends the wizard on this page.
		if ( page == _save_choice && _save_choice.getSelectedToggleOption() != 0 )
			return null;
		else
			return super.getNextPage( page );
	}

	public boolean canFinish()
	{
		// Finish is available on any page except the toggle page, where it needs option 1; with
		// option 0 the user must first reach the file page.
		return getContainer().getCurrentPage() != _save_choice || _save_choice.getSelectedToggleOption() == 1;
	}

	private boolean destroyLicense()
	{
		boolean successful = true;
		try
		{
			// run(true, false, ...) runs the deletion on a separate thread without a cancel
			// button; JFace delivers failures from the runnable wrapped in
			// InvocationTargetException.
			getContainer().run( true, false, new IRunnableWithProgress()
			{
				public void run( IProgressMonitor monitor )
					throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask( TextFactory.getText( "RemoveLicenseWizard.task_name" ), IProgressMonitor.UNKNOWN );
					//
					// Delete this privilege set.
					//
					PrivilegeManager.getInstance().destroyPrivilegeSet( _license.getSerial() );
					monitor.done();
				}
			} );
		}
		catch ( Exception e )
		{
			String error_message;
			// An interruption shows the cancelled message; any other failure shows the exception's
			// localized message. The message appears on the current page, and the false result
			// keeps the wizard open.
			if ( e instanceof InterruptedException )
				error_message = TextFactory.getText( "RemoveLicenseWizard.remove_cancelled" );
			else
				error_message = TextFactory.getText( "RemoveLicenseWizard.remove_failed", new Object[] {e.getLocalizedMessage() } );
			((WizardPage)getContainer().getCurrentPage()).setErrorMessage( error_message );
			successful = false;
		}
		return successful;
	}

	public boolean performFinish()
	{
		boolean successful = true;
		if ( getContainer().getCurrentPage() == _save_choice )
		{
			successful &= destroyLicense();
		}
		else
		{
			// runFileOperation returning null counts as failure, which keeps the wizard open on
			// the file page.
			successful &= _export_page.runFileOperation( new MoveLicenseOperation( _license ) ) != null;
		}
		return successful;
	}

	final PrivilegeSet _license;
	private ToggleWizardPage _save_choice;
	private FileSelectionPage _export_page;
}
