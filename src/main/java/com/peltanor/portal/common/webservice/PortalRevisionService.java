package com.peltanor.portal.common.webservice;

import java.util.List;

/******************************************************************************
The portal operations that back up and restore datastore revisions.

*******************************************************************************/

public interface PortalRevisionService extends PortalRemoteInterface
{
	@Anonymous
	boolean login(String username, String password);

	/**
	 * @return the ids of the revisions made at or after the given time (0 = all revisions)
	 */
	List<Long> getDatastoreRevisionIdsSince(long time);

	byte[] getRevision(Long revision_id);

	boolean isRevisionExists(long revision_id);

	/**
	 * @return true if the revision was applied to the datastore
	 */
	boolean applyRevision(byte[] revision);
}
