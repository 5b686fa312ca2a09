package com.dalvinia.datamodel.analysis;

/**
 * The analysis that a {@link LoadtestAnalysisFilter} is asked to accept samples for.
 */
public enum LoadtestAnalysisContext
{
    /**
     * Samples that are grouped by user level (the number of virtual users running).
     */
    USER_LEVEL
}
