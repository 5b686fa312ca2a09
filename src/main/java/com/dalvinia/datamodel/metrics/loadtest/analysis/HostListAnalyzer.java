package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

import java.util.HashMap;

/**
 * Collects the distinct hosts that the transactions of the load profile go to, keyed by lowercase
 * name.
 */
class HostListAnalyzer extends LoadProfileEnumerationAdapter
{
    @Override
    public void loadProfileEntry(LoadProfileEntry entry)
    {
        // An entry with a redirect host sends all of its transactions there, as HostCounter counts
        // them, so only the redirect host is listed for it.
        _redirect_host = entry.getRedirectHost();
        if (_redirect_host != null && _redirect_host.length() > 0)
        {
            _hosts.put(_redirect_host.toLowerCase(), _redirect_host);
        }
    }

    @Override
    public void transaction(HttpTransaction txn, int number)
    {
        if (_redirect_host != null && _redirect_host.length() > 0)
        {
            return;
        }
        String hostname = HostAnalysisFacade.getHost(txn);
        if (hostname != null)
        {
            // Transactions with no host are skipped. A later spelling of the same host replaces
            // the earlier one as the value.
            _hosts.put(hostname.toLowerCase(), hostname);
        }
    }
    
    public HashMap<String,String> _hosts = new HashMap<String,String>();
    private String _redirect_host;
}
