package com.peltanor.portal.common.database.upgrades;

import java.io.Serializable;

/***********************************************************************************
License metadata as the portal returns it from the PortalServiceDatabase license
operations. No part of this program reads its content; it is kept for the interface.

***********************************************************************************/
public class LicenseMetaData implements Serializable
{
	public LicenseMetaData()
	{
		// for serialization
	}

	private static final long serialVersionUID = 1L;
}
