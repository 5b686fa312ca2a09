/*
 * Counts the testcases, pages and transactions in a load profile that go to one host, as callbacks
 * driven by a load profile enumeration. loadProfileEntry sets per-entry flags from the redirect
 * host, and those flags short-circuit the other callbacks. Without a redirect, pages are matched
 * by the host of their page transaction and transactions by their own host. The counters are
 * package fields that HostAnalysisFacade reads directly after enumeration.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

class HostCounter extends LoadProfileEnumerationAdapter
{
    public HostCounter(String hostname)
    {
        // Lowercased once, so plain equals works against lowercased redirect hosts.
        _hostname = hostname.toLowerCase();
    }
    
    
    
    @Override
    public void loadProfileEntry(LoadProfileEntry entry)
    {
        // The flags are reset for each entry. If the entry has a redirect host (an empty one
        // redirects nothing), that alone decides the entry: a match counts everything in it, and
        // anything else counts nothing.
        _count_none = false;
        _count_all = false;
        
        String host_override = entry.getRedirectHost();
        if (host_override != null && host_override.length() > 0)
        {
            if (_hostname.equals(host_override.toLowerCase()))
            {
                _count_all = true;
            }
            else
            {
                _count_none = true;
            }
        }
    }
    
    
    
    @Override
    public void testCase(HTTPTestCase testcase, int number)
    {
        if (_count_none)
        {
            return;
        }
        else if (_count_all)
        {
            _testcases++;
            return;
        }
        else
        {
            // Without a redirect, a testcase counts only when one of its transactions matches.
            // This flag, reset for each testcase, keeps that to at most one increment.
            _testcase_incremented = false;
        }
    }

    
    @Override
    public void webPage(WebPage page, int number)
    {
        if (_count_none)
        {
            return;
        }
        else if (_count_all)
        {
            _pages++;
            return;
        }
        
        // check for a host override
        HttpTransaction page_txn = page.getTransaction(page.findPageTransaction());
        // equalsIgnoreCase returns false for a null host, so a page without one is never counted.
        if (_hostname.equalsIgnoreCase(HostAnalysisFacade.getHost(page_txn)))
        {
            _pages++;
        }
    }

    
    @Override
    public void transaction(HttpTransaction txn, int number)
    {
        if (_count_none)
        {
            return;
        }
        else if (_count_all)
        {
            _urls++;
            return;
        }
        
        // check for a host override
        if (_hostname.equalsIgnoreCase(HostAnalysisFacade.getHost(txn)))
        {
            _urls++;
            // For example, a testcase with three transactions, two of them to this host, adds 2
            // URLs and 1 testcase.
            if (!_testcase_incremented)
            {
                _testcase_incremented = true;
                _testcases++;
            }
        }
    }

    

    String _hostname;
    boolean _count_all;
    boolean _count_none;
    boolean _testcase_incremented;
    int _testcases;
    int _pages;
    int _urls;
}
