/*
 * Reports an inserted region overlapping existing ones, keeping both in public fields so conflict
 * handlers can test them again.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.Region;

import java.util.List;

public class DataSourceReplacementConflictRegionException extends DataSourceReplacementException {
    public DataSourceReplacementConflictRegionException(String message, Region insertion, List<? extends Region> conflicts) {
        super(message);
        _insertion = insertion;
        _conflicts = conflicts;
    }

    public final List<? extends Region> _conflicts;
    public final Region _insertion;
}
