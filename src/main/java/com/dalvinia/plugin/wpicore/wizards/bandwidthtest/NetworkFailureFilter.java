package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A filter which selects only {@link HttpTransaction} objects which did not record a network
 * error status.  Only a status code of 0 is treated as a network error.
 */
class NetworkFailureFilter
	implements TransactionFilter
{
	@Override
	public boolean select(HttpTransaction txn)
	{
		// Any other status code passes, including HTTP error statuses.
		return txn.getResponse().getStatusLine().getStatusCode() != 0;
	}
}
