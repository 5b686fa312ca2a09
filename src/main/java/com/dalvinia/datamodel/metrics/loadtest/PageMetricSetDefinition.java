package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>MetricSetDefinition</code> specific to a single <code>WebPage</code>.
 */

public class PageMetricSetDefinition extends PageStepMetricSetDefinition
{
	/**
	 * Constructs an <code>PageMetricSetDefinition</code> using the specific <code>WebPage</code> to define the metric set.
	 *
	 * @param set_id the ID of the metric set
	 * @param page the <code>WebPage</code> used to define the metric set
	 */
	public PageMetricSetDefinition(int set_id, WebPage page) {
		super(set_id);
		_page = page;
	}

	/**
	 * Copies the metrics from def through super but not its transactions. copyDefinition adds
	 * those.
	 */
	public PageMetricSetDefinition(int set_id, PageMetricSetDefinition def, WebPage page)
	{
		super(set_id, def);
		_page = page;
	}

	@Override
	public List<? extends MetricSetDefinition> getSubsets() {
		// This is the same list that getTransactionDefinitions returns.
		return _subsets;
	}

	public List<TransactionMetricSetDefinition> getTransactionDefinitions() {
        // This returns the live list, and the factory adds transaction sets to it directly.
        return _subsets;
    }

	public WebPage getPage() {
		return _page;
	}

	@Override
	public PageMetricSetDefinition copyDefinition(LoadtestResultDefinition test_def)
	{
		// The copy takes a new set ID before its transactions draw theirs. The WebPage is shared,
		// not copied.
		PageMetricSetDefinition copy = new PageMetricSetDefinition(test_def.getNextSetID(), this, _page);

		for (TransactionMetricSetDefinition txn_def : _subsets)
			copy._subsets.add(txn_def.copyDefinition(test_def));
		return copy;
	}

	protected ArrayList<TransactionMetricSetDefinition> _subsets = new ArrayList<TransactionMetricSetDefinition>();
	private WebPage _page;

	private static final long serialVersionUID = -7959807627602434479L;
}
