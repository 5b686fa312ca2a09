package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A rule that decides whether a recorded transaction may serve for the bandwidth test.
 */
interface TransactionFilter
{
	public boolean select(HttpTransaction txn);
}
