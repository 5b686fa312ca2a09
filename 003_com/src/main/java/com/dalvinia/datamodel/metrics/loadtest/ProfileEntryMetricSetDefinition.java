/*
 * Describes one load profile entry's metrics as an ordered list of page definitions, each holding
 * its transaction definitions. The class can build index maps from page position, or page and
 * transaction positions, to set ids. Each map is built once, lazily, under double-checked locking.
 * copyDefinition copies the whole tree under fresh set ids; the copy builds its own maps when
 * first asked.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryMetricSetDefinition extends CompositeMetricSetDefinition
{
    protected final ArrayList<PageMetricSetDefinition> _subsets = new ArrayList<PageMetricSetDefinition>();

    private final LoadProfileEntry _entry;
    /**
     * Transient, so a deserialized instance starts with null maps and rebuilds them on demand.
     * Volatile, so the double-checked locking below publishes fully filled arrays.
     */
    private transient volatile int[][] _txn_to_id_map;
    private transient volatile int[] _page_to_id_map;

    public ProfileEntryMetricSetDefinition(int setID, LoadProfileEntry entry)
    {
        super(setID);
        _entry = entry;
    }

    /**
     * Private, so the only caller here is copyDefinition, which passes the source as parent.
     */
    private ProfileEntryMetricSetDefinition(int setID, ProfileEntryMetricSetDefinition parent, LoadProfileEntry entry)
    {
        super(setID,parent);
        _entry = entry;
    }

    /**
     * Returns the subordinate subsets
     */
    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }

    public List<PageMetricSetDefinition> getPageMetricDefinitions()
    {
        return _subsets;
    }

    public LoadProfileEntry getProfileEntry()
    {
        return _entry;
    }

    /** Returns an array map of page index -> metric set id for each page definition of the entry*/
    public int[] getPageToMetricSetIdMap()
    {
        // Checks null before and after locking, so only the first caller builds the map and later
        // callers skip the lock.
        if (_page_to_id_map == null){
            synchronized(this){
                if (_page_to_id_map == null){
                    // Position i follows the list order. For example, pages with set ids 7 and 9
                    // give {7, 9}.
                    List<PageMetricSetDefinition> entries = getPageMetricDefinitions();
                    int[] map = new int[entries.size()];
                    for (int i = 0; i < map.length; i++){
                        PageMetricSetDefinition defn = entries.get(i);
                        map[i] = defn.getSetId();
                    }
                    // Assigned only after the array is filled, so no reader sees a partial map.
                    // Once set, the map is never rebuilt, even if _subsets changes later.
                    _page_to_id_map = map;
                }
            }
        }
        return _page_to_id_map;
    }

    /** Return a 2-d array map of [pageid][txnid] set id for each metric set defn stored
     * by the entry.*/
    public int[][] getPageTransactionToMetricSetIdMap()
    {
        if (_txn_to_id_map == null){
            synchronized(this){
                if (_txn_to_id_map == null){
                    // The array is ragged: each row's length is its own page's transaction count.
                    // For example, pages with 2 and 3 transactions give rows of length 2 and 3,
                    // and map[1][2] is the third transaction of the second page.
                    int[][] map = new int[_subsets.size()][];
                    for (int i = 0; i < map.length; i++){
                        PageMetricSetDefinition page_entry = _subsets.get(i);
                        List<TransactionMetricSetDefinition> txn_entries = page_entry.getTransactionDefinitions();
                        map[i] = new int[txn_entries.size()];
                        for (int j = 0; j < map[i].length; j++){
                            TransactionMetricSetDefinition txn_entry = txn_entries.get(j);
                            map[i][j] = txn_entry.getSetId();
                        }
                    }
                    _txn_to_id_map = map;
                }
            }
        }
        return _txn_to_id_map;
    }

    public ProfileEntryMetricSetDefinition copyDefinition(LoadtestResultDefinition resultDefinition)
    {
        ProfileEntryMetricSetDefinition setDef = new ProfileEntryMetricSetDefinition(
            resultDefinition.getNextSetID(),
            this,
            _entry);

        // The cached maps are not carried over; the copy starts with null maps.
        for (PageMetricSetDefinition pageSetDef : _subsets)
            setDef._subsets.add(pageSetDef.copyDefinition(resultDefinition));

        return setDef;

    }

    static final long serialVersionUID = -806981474131768378L;
}

// EOF
