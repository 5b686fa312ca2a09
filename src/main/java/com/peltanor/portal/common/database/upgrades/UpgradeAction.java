package com.peltanor.portal.common.database.upgrades;

/***********************************************************************************
The action recommended for a software upgrade.

***********************************************************************************/
public enum UpgradeAction
{
	NONE,
	UPGRADE_SOFTWARE,
	UPGRADE_LICENSE
}
