package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryMetricSetDefinition extends CompositeMetricSetDefinition
{
	static final long		serialVersionUID	= -806981474131768378L;

	protected final ArrayList<PageStepMetricSetDefinition>	_subsets	= new ArrayList<>();
	private final LoadProfileEntry							_entry;

	/**
	 * Transient caches are not serialized; they are rebuilt on first use after deserialization.
	 */
	private transient volatile int[][] _txn_to_id_map;
	private transient volatile int[] _page_to_id_map;

	
	public ProfileEntryMetricSetDefinition(int id, LoadProfileEntry entry)
	{
		super(id);
		_entry = entry;
	}
	// copy ctor
	private ProfileEntryMetricSetDefinition(int id, ProfileEntryMetricSetDefinition def, LoadProfileEntry entry)
	{
		super(id, def);
		_entry = entry;
	}
	public List<? extends MetricSetDefinition> getSubsets()
	{
		return _subsets;
	}
	public List<PageStepMetricSetDefinition> getPageStepMetricDefinitions()
	{
		return _subsets;
	}
	public LoadProfileEntry getProfileEntry()
	{
		return _entry;
	}
	/**
	 * Return map with indexes into the array being page-indexes and values being the metric-set
	 * ID of that page.
	 *
	 * @return array of metric-set IDs.
	 */
	public int[] getPageToMetricSetIdMap()
	{
		// Double-checked lazy build. The array is filled in a local and only then published to the
		// volatile field, so other threads never see a partly filled map.
		if (_page_to_id_map == null) {
			synchronized(this) {
				if (_page_to_id_map == null) {
					List<PageStepMetricSetDefinition> page_defs = getPageStepMetricDefinitions();
					int[] page_to_id_map = new int[page_defs.size()];
					for (int i = 0; i < page_to_id_map.length; i++) {
						page_to_id_map[i] = page_defs.get(i).getSetId();
					}
					_page_to_id_map = page_to_id_map;
				}
			}
		}
		return _page_to_id_map;
	}
	/**
	 * Returns map where the outer array maps to pages and the inner array maps to transactions
	 * within that page, with values being the metric-set IDs of those transactions.
	 * <p>
	 * Note: if analyzed testcase is a Browser Test, returns null.
	 *
	 * @return metric-set IDs indexed by page and transaction, or null for BT-style tests.
	 */
	public int[][] getPageTransactionToMetricSetIdMap()
	{
		// Checked on every call, before the cache: browser testcases always get null, so callers
		// must handle a null map.
		if (_entry.getITestcase() instanceof BrowserTestcase) {
			return null;
		}
		if (_txn_to_id_map == null) {
			synchronized(this) {
				// Built once and cached. Pages or transactions added to _subsets later are not
				// reflected.
				if (_txn_to_id_map == null) {
					int[][] txn_to_id_map = new int[_subsets.size()][];
					for (int i = 0; i < txn_to_id_map.length; i++) {
						List<TransactionMetricSetDefinition> txn_defs = 
								((PageMetricSetDefinition) _subsets.get(i)).getTransactionDefinitions();
						txn_to_id_map[i] = new int[txn_defs.size()];
						for (int j = 0; j < txn_to_id_map[i].length; j++) {
							txn_to_id_map[i][j] = txn_defs.get(j).getSetId();
						}
					}
					_txn_to_id_map = txn_to_id_map;
				}
			}
		}
		return _txn_to_id_map;
	}

	/**
	 * Creates copy of this definition, including copies of all inner definitions.
	 * Assigns set IDs obtained from given loadtest result definition.
	 *
	 * @param test_def loadtest result definition of the test for which we are creating definition
	 * @return copied profile entry metric definition.
	 */
	public ProfileEntryMetricSetDefinition copyDefinition(LoadtestResultDefinition test_def)
	{
		// The copy draws its own set ID before its pages draw theirs. It shares the same
		// LoadProfileEntry as this definition.
		ProfileEntryMetricSetDefinition copy = new ProfileEntryMetricSetDefinition(test_def.getNextSetID(), this, _entry);
		for (PageStepMetricSetDefinition page_def : _subsets) {
			copy._subsets.add(page_def.copyDefinition(test_def));
		}
		return copy;
	}
}
