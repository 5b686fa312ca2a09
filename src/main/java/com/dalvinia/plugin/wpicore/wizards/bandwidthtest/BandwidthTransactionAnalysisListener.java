package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Told each time the analyzer finds a better candidate transaction for the bandwidth test.
 */
public interface BandwidthTransactionAnalysisListener
{
    public void candidateDiscovered(HttpTransaction txn);
}
