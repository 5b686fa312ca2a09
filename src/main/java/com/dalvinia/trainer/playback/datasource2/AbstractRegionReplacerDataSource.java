/*
 * Shared base for sources that overlay replacement data sources onto regions of an underlying
 * value. The replacement list from getReplacements drives both reference listing and conflict
 * lookup.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class AbstractRegionReplacerDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> implements RegionReplacerDataSource<Implementation>
{
    private static final long serialVersionUID = -4352517306501038657L;

    public AbstractRegionReplacerDataSource(DataSourceInitializer init)
    {
        super(init);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        // The references are the replacement sources in list order, one entry per replacement.
        List<Replacement> replacements = getReplacements();
        ArrayList<DataSource<Implementation>> refs = new ArrayList<DataSource<Implementation>>(replacements.size() + 1);

        for (RegionReplacerDataSource.Replacement rep : replacements) {
            refs.add(rep._source);
        }
        return refs;
    }

    @Override
    public ConflictListRegion<RegionReplacerDataSource.Replacement> getConflicts(int offset, int length)
    {
        validateSubRegion(this, offset, length);
        return Coordinates1D.findConflicts(offset, length, getReplacements());
    }

    protected static void validateReplacements(List<RegionReplacerDataSource.Replacement> replacements)
    {
        // Starting at 0 means a negative first offset is also rejected.
        int offset = 0;

        for (RegionReplacerDataSource.Replacement replacement : replacements) {
            // Replacements must be sorted by offset and must not overlap, though they may touch;
            // e.g. after [0,4) an offset of 4 passes but an offset of 3 throws.
            if (offset > replacement.getOffset()) {
                throw new IllegalArgumentException("Replacement invalid or out of order: " + replacement.getOffsetLengthMessage());
            }
            offset = replacement.getEnd();
        }
    }
}
