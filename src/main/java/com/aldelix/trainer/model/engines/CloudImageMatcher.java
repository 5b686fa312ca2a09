/*
 * Compares cloud launch recipes on a fixed sequence of criteria, each consulted only when all
 * earlier ones tie. The criteria are: the preferred testcase type (skipped when none is set), a
 * major and minor match with the running software version, being newer than that version, the
 * versions themselves, public visibility, and last a caller-assigned instance type rank. The
 * reference version is read from SystemProperties when the matcher is built. Ranks must be set
 * through setInstanceTypeRank before the comparator is used for sorting.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Orders cloud machine launch recipes by preferred testcase type, software version,
 * visibility and instance type rank.
 */
public class CloudImageMatcher implements Comparator<CloudMachineLaunchRecipe> {

    public CloudImageMatcher(TestcaseType type) {
        _pref_engine_type = type;
    }

    /**
     * A null preference yields an empty set rather than a set holding null.
     */
    public Set<TestcaseType> getExpectedEngineTypes() {
        if (_pref_engine_type == null) {
            return Collections.emptySet();
        } else {
            return Collections.singleton(_pref_engine_type);
        }
    }

    /**
     * Sets the rank of an instance type. Instance types without a rank count as 0.
     */
    public void setInstanceTypeRank(String instancetype, int rank) {
        // A later call for the same instance type replaces its earlier rank.
        _instance_type_rank.put(instancetype, rank);
    }

    private int getInstanceTypeRank(String instancetype) {
        Integer rank = _instance_type_rank.get(instancetype);
        if (rank == null) {
            return 0;
        } else {
            return rank.intValue();
        }
    }

    public int compare(CloudMachineLaunchRecipe o1, CloudMachineLaunchRecipe o2) {
        int comp;
        // With no preferred type this first criterion is skipped, so ordering starts at the
        // version checks.
        if (_pref_engine_type != null) {
            boolean o1_is_pref_type = _pref_engine_type.equals(o1.getTestcaseType()), o2_is_pref_type = _pref_engine_type.equals(o2.getTestcaseType());

            comp = Utils.trueLastCompare(o1_is_pref_type, o2_is_pref_type);
            if (comp != 0) {
                return comp;
            }
        }

        Version o1_version = o1.getSoftwareVersion(), o2_version = o2.getSoftwareVersion();

        boolean o1_is_optimal_version = _optimal_version.matchesMajorMinor(o1_version);
        boolean o2_is_optimal_version = _optimal_version.matchesMajorMinor(o2_version);

        comp = Utils.trueLastCompare(o1_is_optimal_version, o2_is_optimal_version);
        if (comp != 0) {
            return comp;
        }

        // compareTo below 0 means the recipe's version is strictly above the reference, so a
        // recipe at exactly the reference version counts as not newer.
        boolean o1_is_newer = _optimal_version.compareTo(o1_version) < 0;
        boolean o2_is_newer = _optimal_version.compareTo(o2_version) < 0;

        comp = Utils.trueFirstCompare(o1_is_newer, o2_is_newer);
        if (comp != 0) {
            return comp;
        }

        // Reached only when both recipes land on the same side of every earlier check; it then
        // orders them by ascending version.
        comp = o1_version.compareTo(o2_version);
        if (comp != 0) {
            return comp;
        }

        comp = Utils.trueFirstCompare(o1.getPublic(), o2.getPublic());
        if (comp != 0) {
            return comp;
        }

        int o1_instance_rank = getInstanceTypeRank(o1.getInstanceType());
        int o2_instance_rank = getInstanceTypeRank(o2.getInstanceType());
        // Ascending by rank, with unranked types counting as 0. Example: ranks 2 and 0 give 2, so
        // the ranked recipe sorts after the unranked one.
        return o1_instance_rank - o2_instance_rank;
    }

    private final Version _optimal_version = SystemProperties.getInstance().getSoftwareVersion();
    private final Map<String, Integer> _instance_type_rank = new HashMap<String, Integer>();
    private TestcaseType _pref_engine_type;
}
