/*
 * Describes one page's metrics as an ordered list of transaction metric set definitions.
 * getSubsets and getTransactionDefinitions expose that list, the first generically and the second
 * typed. copyDefinition makes a copy with a fresh set id from the result definition and links it
 * to this page as parent. It then copies each transaction subset into the new page.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class PageMetricSetDefinition extends CompositeMetricSetDefinition
{
    public PageMetricSetDefinition(int setId, WebPage page)
    {
        super(setId);
        _page = page;
    }

    public PageMetricSetDefinition(int setId, PageMetricSetDefinition parent,WebPage page)
    {
        super(setId, parent);
        _page = page;
    }

    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }

    public List<TransactionMetricSetDefinition> getTransactionDefinitions()
    {
        return _subsets;
    }

    public WebPage getPage()
    {
        return _page;
    }

    public PageMetricSetDefinition copyDefinition(LoadtestResultDefinition resultDefinition)
    {
        PageMetricSetDefinition setDef = new PageMetricSetDefinition(
            resultDefinition.getNextSetID(),
            this,
            _page);

        // The page copy has already taken its id from resultDefinition before any child copy is
        // made.
        for (TransactionMetricSetDefinition txnSetDef : _subsets)
            setDef._subsets.add(txnSetDef.copyDefinition(resultDefinition));

        return setDef;
    }

    /**
     * Both getters return this list itself rather than a copy, so anything added through one is
     * seen through the other.
     */
    protected ArrayList<TransactionMetricSetDefinition> _subsets = new ArrayList<TransactionMetricSetDefinition>();
    private WebPage _page;
    static final long serialVersionUID = -7959807627602434479L;
}

// EOF
