/*
 * Strategies for letting a new replacement region coexist with regions it conflicts with. Each
 * constant's canResolve compares the new region's offset and length against the span from the
 * first conflict's offset to the last conflict's end, so the conflicts are read as sorted by
 * position; resolve repeats that check and returns the resulting replacements.
 * canResolve(DataSourceReplacementException) reads a thrown conflict back so other handlers can be
 * tried on the same failure.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Region;

import java.util.ArrayList;
import java.util.List;

public enum DataSourceReplacementConflictHandler {
    INSERT_BEFORE() {
        @Override
        public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
            // Fits only when the new region ends where the first conflict starts, e.g. offset 4
            // length 6 against a conflict at 10; the new replacement goes ahead of the conflicts.
            return conflicts.isEmpty() || (offset + length) == getOffset(conflicts);
        }

        @Override
        public ArrayList<RegionReplacerDataSource.Replacement> resolve(RegionReplacerDataSource.Replacement replacement, List<RegionReplacerDataSource.Replacement> conflicts) {
            ensureResolvable(replacement, conflicts);
            ArrayList<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement>(conflicts.size() + 1);
            replacements.add(replacement);
            replacements.addAll(conflicts);
            return replacements;
        }
    },
    INSERT_AFTER() {
        @Override
        public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
            // Fits only when the new region starts at the last conflict's end; the new replacement
            // follows the conflicts.
            return conflicts.isEmpty() || (offset == getEnd(conflicts));
        }

        @Override
        public ArrayList<RegionReplacerDataSource.Replacement> resolve(RegionReplacerDataSource.Replacement replacement, List<RegionReplacerDataSource.Replacement> conflicts) {
            ensureResolvable(replacement, conflicts);
            ArrayList<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement>(conflicts.size() + 1);
            replacements.addAll(conflicts);
            replacements.add(replacement);
            return replacements;
        }
    },
    REPLACE_EXACT_MATCH {
        @Override
        public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
            // Needs exactly the span of the conflicts together; the default resolve then keeps
            // only the new replacement.
            return conflicts.isEmpty() || (offset == getOffset(conflicts) && ((offset + length) == getEnd(conflicts)));
        }
    },
    REPLACE_COMPLETELY_OVERLAPPED {
        @Override
        public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
            if (conflicts.isEmpty()) {
                return true;
            } else {
                // The new region must cover the whole conflict span, e.g. offset 0 length 20 over
                // conflicts from 5 to 15.
                return offset <= getOffset(conflicts) && getEnd(conflicts) <= ((offset + length));
            }
        }
    },
    REPLACE_ALL {
        @Override
        public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
            return true;
        }

        // The only constant that also accepts tree conflicts.
        @Override
        public boolean canResolveTreeConflict(FieldFacade field) {
            return true;
        }
    },
    NEVER_REPLACE {
        @Override
        public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
            return conflicts.isEmpty();
        }
    };

    /**
     * Both helpers need a non-empty list; every canResolve returns early on an empty one first.
     */
    static int getEnd(List<? extends Region> conflicts) {
        return conflicts.get(conflicts.size() - 1).getEnd();
    }

    static int getOffset(List<? extends Region> conflicts) {
        return conflicts.get(0).getOffset();
    }

    public boolean canResolveTreeConflict(FieldFacade field) {
        return false;
    }

    public boolean canResolve(DataSourceReplacementException ex) {
        // Region conflicts are re-tested with the stored insertion and conflicts, tree conflicts
        // with the stored field; other exception types are not resolvable.
        if (ex instanceof DataSourceReplacementConflictRegionException) {
            DataSourceReplacementConflictRegionException regionex = (DataSourceReplacementConflictRegionException) ex;
            return canResolve(regionex._insertion.getOffset(), regionex._insertion.getLength(), regionex._conflicts);
        } else if (ex instanceof DataSourceReplacementTreeConflictException) {
            DataSourceReplacementTreeConflictException treeex = (DataSourceReplacementTreeConflictException) ex;
            return canResolveTreeConflict(treeex.getField());
        } else {
            return false;
        }
    }

    public abstract boolean canResolve(int offset, int length, List<? extends Region> conflicts);

    protected <R extends Region> void ensureResolvable(R replacement, List<R> conflicts) {
        if (!canResolve(replacement.getOffset(), replacement.getLength(), conflicts)) {
            // The exception carries the replacement and conflicts for
            // canResolve(DataSourceReplacementException).
            throw new DataSourceReplacementConflictRegionException("cannot configure " + replacement + " with conflicts " + conflicts, replacement, conflicts);
        }
    }

    public String getShortDescription() {
        // The key is built from the constant name, such as
        // DataSourceReplacementConflictHandler.REPLACE_ALL.desc.
        return TextFactory.getText("DataSourceReplacementConflictHandler." + name() + ".desc");
    }

    public ArrayList<RegionReplacerDataSource.Replacement> resolve(RegionReplacerDataSource.Replacement replacement, List<RegionReplacerDataSource.Replacement> conflicts) throws DataSourceReplacementException {
        // Default for constants without their own resolve: conflicts are dropped and only the new
        // replacement remains.
        ensureResolvable(replacement, conflicts);
        return just(replacement);
    }

    static ArrayList<RegionReplacerDataSource.Replacement> just(RegionReplacerDataSource.Replacement replacement) {
        ArrayList<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement>(1);
        replacements.add(replacement);
        return replacements;
    }

    public DataSource extractChildFromReplacedParent(DataSource parent, PartitionedDataSource child) {
        if (!(parent instanceof PartitionableDataSource)) {
            throw new DataSourceReplacementException("cannot replace region: " + child + " from non partitionable source: " + parent);
        } else {
            // The child's stored offset and length pick its part of the parent; a parent that
            // cannot be partitioned raises DataSourceReplacementException.
            return ((PartitionableDataSource) parent).getSourceAt(child._offset, child._length);
        }
    }


}
