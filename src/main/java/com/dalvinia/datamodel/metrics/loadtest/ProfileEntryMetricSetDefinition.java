/*
 * Defines the metric sets for one load profile entry. It holds the entry and an ordered list of
 * page or step definitions, and each of those holds transaction definitions. Two index lookup
 * arrays are built lazily from that list and cached in transient volatile fields, so they are
 * rebuilt after deserialization. The list must be complete before the first lookup call, because
 * later additions are not reflected in a cached array. copyDefinition clones the whole subtree and
 * takes a fresh set ID from the result definition for every node.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryMetricSetDefinition extends CompositeMetricSetDefinition
{
    static final long serialVersionUID = -806981474131768378L;
    
    
    
    /**
     * Starts with an empty page list, which is filled through _subsets after construction.
     */
    public ProfileEntryMetricSetDefinition(int set_id, LoadProfileEntry entry)
    {
        super(set_id);
        _entry = entry;
    }
    
    
    
    /**
     * In this class it is used only by copyDefinition, which then adds the copied pages itself.
     */
    private ProfileEntryMetricSetDefinition(int set_id, ProfileEntryMetricSetDefinition def, LoadProfileEntry entry)
    {
        super(set_id, def);
        _entry = entry;
    }
    
    
    
    
    

    
    @Override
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
     * Returns a quick lookup that from a page ID to the page's metric set ID.
     */
    public int[] getPageToMetricSetIdMap()
    {
        // Double-checked locking: the volatile read avoids the lock once the array is built, and
        // the second check under the lock stops two threads from both building it.
        if (_page_to_id_map == null)
        {
            synchronized(this)
            {
                if (_page_to_id_map == null)
                {
                    List<PageStepMetricSetDefinition> page_defs = getPageStepMetricDefinitions();
                    // Index i is the page's position in the subset list. For example, subsets with
                    // set IDs 7 and 9 give [7, 9], so page 1 maps to 9.
                    int[] page_to_id_map = new int[page_defs.size()];
                    for (int i = 0; i < page_to_id_map.length; ++i)
                    {
                        page_to_id_map[i] = page_defs.get(i).getSetId();
                    }
                    // Published only after it is filled, so other threads never see a partly built
                    // array.
                    _page_to_id_map = page_to_id_map;
                }
            }
        }

        return _page_to_id_map;
    }
    
    

    /**
     * Returns a quick lookup that for each page returns the transaction metric set
     * ID for each transaction on the page.
     */
    public int[][] getPageTransactionToMetricSetIdMap()
    {
        // Browser testcases get no map, so callers must handle null.
        if (_entry.getITestcase() instanceof BrowserTestcase)
        {
            return null;
        }
        
        if (_txn_to_id_map == null)
        {
            synchronized(this)
            {
                if (_txn_to_id_map == null)
                {
                    int[][] txn_to_id_map = new int[_subsets.size()][];
                    for (int i = 0; i < txn_to_id_map.length; ++i)
                    {
                        // Every subset is cast to a page definition here, so for non-browser
                        // testcases the list must hold only PageMetricSetDefinition entries.
                        PageMetricSetDefinition page_def = (PageMetricSetDefinition)_subsets.get(i);                    
                        List<TransactionMetricSetDefinition> txn_defs = page_def.getTransactionDefinitions();
                        txn_to_id_map[i] = new int[txn_defs.size()];
                        for (int j = 0; j < txn_to_id_map[i].length; ++j)
                        {
                            txn_to_id_map[i][j] = txn_defs.get(j).getSetId();
                        }
                    }
                    _txn_to_id_map = txn_to_id_map;
                }
            }
        }

        return _txn_to_id_map;
    }
    
    
    
    public ProfileEntryMetricSetDefinition copyDefinition(LoadtestResultDefinition test_def)
    {
        // The copy shares the same profile entry; only the definitions are new.
        ProfileEntryMetricSetDefinition copy = new ProfileEntryMetricSetDefinition(test_def.getNextSetID(), this, _entry);
        
        for (PageStepMetricSetDefinition page_def : _subsets)
        {
            copy._subsets.add(page_def.copyDefinition(test_def));
        }
        return copy;
    }


    
    /**
     * The order of this list defines the page index used by both lookup maps.
     */
    protected final ArrayList<PageStepMetricSetDefinition> _subsets = new ArrayList<PageStepMetricSetDefinition>();

    
    private final LoadProfileEntry _entry;
    
    private transient volatile int[][] _txn_to_id_map;
    private transient volatile int[] _page_to_id_map;

}
