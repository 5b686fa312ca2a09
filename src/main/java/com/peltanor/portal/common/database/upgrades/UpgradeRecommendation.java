package com.peltanor.portal.common.database.upgrades;

/***********************************************************************************
The portal's answer to PortalServiceDatabase.getUpgradeRecommendation: the software
upgrade recommended for a set of licenses.

***********************************************************************************/
public class UpgradeRecommendation
{
	public SoftwareUpgradeRecommendation _software_upgrade;

	public UpgradeRecommendation()
	{
		// for serialization
	}
}
