package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.File;
import java.io.IOException;

/**
 * Replaces an installed license with upgrade content, backing up the old one and rolling back on
 * failure.
 */
class LicenseUpgraderJob
	extends LicenseActivationJob
{
	public LicenseUpgraderJob( PrivilegeSet target, ByteArrayBuffer replacement_license, PrivilegeSet replacement_privileges )
	{
		super( target );
		_replacement_license = replacement_license;
		// Only whether the replacement needs activation is kept from the replacement privileges.
		_will_require_reactivation = replacement_privileges.needsActivation();
	}

	@Override
	public String getAutomaticOptionKeySuffix()
	{
		//
		// If the new (replacement) privilege set will not require reactivation and
		// the existing (replaced) privilege set is not activated, the
		// user will not be required to have internet access to complete the upgrade.
		//
		return ( _will_require_reactivation || _license.isActivated() ) ? super.getAutomaticOptionKeySuffix() : ".button_automatic_nonet";
	}

	@Override
	public String getManualExportInstructionsKey()
	{
		return _license.isActivated() ? "manual_export_instructions.wiz_text_deactivate" : "manual_export_instructions.wiz_text_remove";
	}

	@Override
	public Boolean exportAfterAutosubmit()
	{
		return _will_require_reactivation ? null : Boolean.FALSE;
	}

	@Override
	public void autoSubmit()
		throws LicenseException
	{
		// _deactivated is the copy returned by deactivation, or the original itself. Reactivation
		// after a failure is attempted only when the two differ.
		if ( _license.isActivated() )
		{
			//
			// We deactivate before removing the old license.
			//
			_deactivated = LicenseActivator.deactivate( _license );
		}
		else
			_deactivated = _license;
		try
		{
			backupAndReplaceLicense();
		}
		catch ( LicenseException e )
		{
			Debug.log.out( "LicenseUpgraderJob: upgrade failed", e );
			//
			// If we had originally deactivated in preparation for the upgrade, then we should now make a
			// best effort attempt to re-activate the original, if the upgrade failed.
			//
			if ( _deactivated != _license )
			{
				try
				{
					// A reactivation failure is only logged, so the original upgrade error is
					// still the one thrown.
					LicenseActivator.activate( _deactivated );
				}
				catch ( ActivationException _e )
				{
					Debug.log.out( "LicenseUpgraderJob: unable to reactivate deactivated license", _e );
				}
			}
			//
			// Rethrow the error that caused the upgrade to fail.
			//
			throw e;
		}
		finally
		{
			// Cleared on both success and failure.
			_deactivated = null;
		}
	}

	private void backupAndReplaceLicense()
		throws LicenseException
	{
		try
		{
			// createTempFile needs a prefix of at least three characters, so a shorter serial
			// throws IllegalArgumentException instead of IOException.
			final File temp = File.createTempFile( _license.getSerial(), ".license" );
			try
			{
				//
				// Backup the old (replaced) license
				//
				new BackupSingleLicenseOperation( _deactivated ).export( temp );
				// The backup is written before anything is replaced, so a failed replacement can
				// be rolled back from it.
				try
				{
					//
					// Replace the old license with the new one
					//
					replaceLicense();
				}
				catch ( LicenseException e )
				{
					// Restore errors are only logged, so the replacement error still reaches the
					// caller.
					restoreLicense( temp );
					throw e;
				}
			}
			finally
			{
				// The backup is deleted in every case, including after a restore.
				temp.delete();
			}
		}
		catch ( IOException e )
		{
			// Any IOException, whether from the backup or the temp file, is reported as an
			// activation failure.
			throw new ActivationException( getText( "backup_failed" ), e );
		}
	}

	private void replaceLicense()
		throws LicenseException
	{
		// _upgraded stays null until a replacement succeeds, and createExportLicenseOperation
		// relies on it.
		_upgraded = PrivilegeManager.getInstance().replacePrivilegeSet( _replacement_license );
		//
		// If the upgrade license requires activation and is not yet activated,
		// activate it now.
		//
		if ( _upgraded.needsActivation() && !_upgraded.isActivated() )
			_upgraded = LicenseActivator.activate( _upgraded );
	}

	/*
	 * If the upgraded license fails to replace the old license, for whatever reason
	 * we will try to reinstall the backed up license (pre-upgrade) to leave the user
	 * in the state they had before attempting the upgrade.
	 */
	private void restoreLicense( File file )
	{
		try
		{
			PrivilegeManager.getInstance().replacePrivilegeSet( new ByteArrayBuffer( FileUtilities.loadFile( file ) ) );
		}
		catch ( Exception e )
		{
			Debug.log.out( "LicenseUpgraderJob - unable to restore license " + _license.getSerial() + " from backup copy (" + file + ")", e );
		}
	}

	@Override
	public FileProcessingOperation createExportLicenseOperation()
	{
		return new BackupSingleLicenseOperation( _upgraded );
	}

	@Override
	public boolean requestCancel( LicenseActivationWizard wiz )
	{
		//
		// The cancellation of an upgrade license is always permitted.
		//
		return true;
	}

	private PrivilegeSet _upgraded = null;
	private PrivilegeSet _deactivated = null;
	private final boolean _will_require_reactivation;
	private final ByteArrayBuffer _replacement_license;
}
