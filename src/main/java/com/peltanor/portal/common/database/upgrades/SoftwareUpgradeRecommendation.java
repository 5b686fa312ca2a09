package com.peltanor.portal.common.database.upgrades;

import com.peltanor.portal.datastore.SoftwareRelease;

/***********************************************************************************
The class contains the details of the action to be taken for a software upgrade.

***********************************************************************************/
public class SoftwareUpgradeRecommendation
{
	public UpgradeAction _action;
	public int _update_version;
	public String _release_name;

	public SoftwareUpgradeRecommendation()
	{
		// for serialization
	}

	public SoftwareUpgradeRecommendation(UpgradeAction action, int update_version)
	{
		_action = action;
		_update_version = update_version;

		SoftwareRelease release = new SoftwareRelease(_update_version);
		_release_name = "Load Tester " + release.getSoftwareVersion().toString();
	}
}
