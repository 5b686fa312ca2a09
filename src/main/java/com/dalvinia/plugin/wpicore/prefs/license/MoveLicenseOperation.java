/*
 * Exports one license to the target file through the inherited export and then destroys it in the
 * PrivilegeManager by serial; if the export throws, nothing is destroyed.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

class MoveLicenseOperation
	extends BackupSingleLicenseOperation
{
	public MoveLicenseOperation( PrivilegeSet ps )
	{
		super( ps );
	}

	protected void export( File target )
		throws IOException
	{
		super.export( target );
		PrivilegeManager.getInstance().destroyPrivilegeSet( _license.getSerial() );
	}
}
