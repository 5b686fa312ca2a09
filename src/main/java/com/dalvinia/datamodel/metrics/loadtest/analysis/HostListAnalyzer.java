package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

import java.util.HashMap;

/**
 * Collects the distinct hosts of all transactions in the load profile, keyed by lowercase name.
 */
class HostListAnalyzer extends LoadProfileEnumerationAdapter
{
    @Override
    public void transaction(HttpTransaction txn, int number)
    {
        String hostname = HostAnalysisFacade.getHost(txn);
        if (hostname != null)
        {
            // Transactions with no host are skipped. A later spelling of the same host replaces
            // the earlier one as the value.
            _hosts.put(hostname.toLowerCase(), hostname);
        }
    }
    
    public HashMap<String,String> _hosts = new HashMap<String,String>();
}
