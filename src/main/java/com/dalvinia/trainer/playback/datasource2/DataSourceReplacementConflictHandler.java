/*
 * Decides how a new region replacement may coexist with the existing regions it collides with, and
 * builds the merged list of replacements. Each constant supplies its own canResolve test over the
 * insertion's offset and length and the conflicting regions. The conflicting regions are treated
 * as one span, from the first element's offset to the last element's end. Callers can ask
 * canResolve with a raised exception to see whether a handler covers it. resolve first runs
 * ensureResolvable, which throws the same region exception type when the test fails, then returns
 * the list of replacements to apply.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * This enum defines a set of possible responses to a conflict in a region replacer context
 */
public enum DataSourceReplacementConflictHandler
{
    /**
     * Allows the insertion only when it ends exactly where the first conflict starts, e.g. offset
     * 4 and length 6 end at 10, which fits a conflict span starting at 10.
     */
    INSERT_BEFORE
    {
        public boolean canResolve(int offset,
                                  int length,
                                  List<? extends Region> conflicts)
        {
            if (conflicts.isEmpty() || (offset + length) == getOffset(conflicts))
            {
                return true;
            }
            return false;
        }

        @Override
        public ArrayList<RegionReplacerDataSource.Replacement> resolve(RegionReplacerDataSource.Replacement replacement,
                                                                       List<RegionReplacerDataSource.Replacement> conflicts)

        {
            ensureResolvable(replacement, conflicts);

            // The new replacement goes first and the existing conflicts follow, so both survive in
            // region order.
            ArrayList<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement>(conflicts.size() + 1);
            replacements.add(replacement);
            replacements.addAll(conflicts);
            return replacements;
        }
    },
    /**
     * Allows the insertion only when it starts exactly where the last conflict ends, e.g.
     * conflicts ending at 10 accept an insertion at offset 10 of any length.
     */
    INSERT_AFTER
    {
        public boolean canResolve(int offset,
                                  int length,
                                  List<? extends Region> conflicts)
        {
            if (conflicts.isEmpty() || offset == getEnd(conflicts))
            {
                return true;
            }
            return false;
        }

        @Override
        public ArrayList<RegionReplacerDataSource.Replacement> resolve(RegionReplacerDataSource.Replacement replacement,
                                                                       List<RegionReplacerDataSource.Replacement> conflicts)

        {
            ensureResolvable(replacement, conflicts);

            ArrayList<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement>(conflicts.size() + 1);
            // The conflicts are kept ahead of the new replacement, which mirrors INSERT_BEFORE.
            replacements.addAll(conflicts);
            replacements.add(replacement);
            return replacements;
        }
    },
    /**
     * The insertion must cover exactly the conflict span, e.g. offset 5 and length 7 match
     * conflicts spanning 5 to 12; it then replaces them through the default resolve.
     */
    REPLACE_EXACT_MATCH
    {
        public boolean canResolve(int offset,
                                  int length,
                                  List<? extends Region> conflicts)
        {
            if (conflicts.isEmpty() || (offset == getOffset(conflicts) &&
                                        offset + length == getEnd(conflicts)))
            {
                return true;
            }

            return false;
        }
    },
    REPLACE_COMPLETELY_OVERLAPPED
    {
        public boolean canResolve(int offset,
                                  int length,
                                  List<? extends Region> conflicts)
        {
            if (conflicts.isEmpty())
            {
                return true;
            }
            // The insertion must contain the whole span, e.g. insertion 0 to 20 contains conflicts
            // spanning 5 to 12, but not conflicts spanning 5 to 25.
            if (offset <= getOffset(conflicts) && getEnd(conflicts) <= offset+length)
            {
                return true;
            }
            return false;
        }
    },
    /**
     * Accepts every region conflict, and is the only constant that also accepts tree conflicts.
     */
    REPLACE_ALL
    {
        public boolean canResolve(int offset,
                                  int length,
                                  List<? extends Region> conflicts)
        {
            return true;
        }

        public boolean canResolveTreeConflict(FieldFacade field)
        {
            return true;
        }
    },
    NEVER_REPLACE
    {
        public boolean canResolve(int offset,
                                  int length,
                                  List<? extends Region> conflicts)
        {
            // Only succeeds when nothing collides, so any existing region blocks the replacement.
            return conflicts.isEmpty();
        }
    };

    /**
     * Assumes a non-empty list; each constant checks isEmpty before calling this, because get on
     * an empty list throws.
     */
    static int getEnd(List<? extends Region> conflicts)
    {
        return conflicts.get(conflicts.size() - 1).getEnd();
    }

    static int getOffset(List<? extends Region> conflicts)
    {
        // Uses the first element as the start of the whole conflict span.
        return conflicts.get(0).getOffset();
    }

    /**
     * Return a boolean value indicating if this handler can resolve a conflict resulting from replacing a defining field
     * @param field the field on which replacement of region values is being forced
     * @return boolean, true if this conflict can be resolved
     */
    public boolean canResolveTreeConflict(FieldFacade field)
    {
        return false;
    }

    /**
     * return a boolean value indicating if this handler can resolve the region components of the exception */
    public boolean canResolve(DataSourceReplacementException ex)
    {
        // Region conflicts are tested with the insertion's offset and length, tree conflicts with
        // the field being forced, and any other exception type is reported as unresolvable.
        if (ex instanceof DataSourceReplacementConflictRegionException)
        {
            DataSourceReplacementConflictRegionException regionex = (DataSourceReplacementConflictRegionException) ex;
            return canResolve(regionex._insertion.getOffset(),
                              regionex._insertion.getLength(),
                              regionex._conflicts);
                          
        }
        if (ex instanceof DataSourceReplacementTreeConflictException)
        {
            DataSourceReplacementTreeConflictException treeex = (DataSourceReplacementTreeConflictException)ex;
            return canResolveTreeConflict(treeex.getField());
        }
        return false;
    }

    /**
     * @return boolean, true if the set of conflicting regions can be resolved
     */
    public abstract boolean canResolve(int start,
                                       int length,
                                       List<? extends Region> conflicting_regions);

    /**
     * Throws an exception if this rule cannot rectify the supplied lists of regions.  This method is for internal use.
     */
    protected <R extends Region> void ensureResolvable(R replacement,
                                                       List<R> conflicts)
    {
        // Throws rather than returning false, so resolve never builds a list for an unsupported
        // layout.
        if (!canResolve(replacement.getOffset(), replacement.getLength(), conflicts))
        {
            throw new DataSourceReplacementConflictRegionException("cannot configure " +
                                                    replacement + " with conflicts " + conflicts,
                                                    replacement,
                                                    conflicts);
        }
    }

    public String getShortDescription()
    {
        // The lookup key is built from the constant name, e.g.
        // DataSourceReplacementConflictHandler.NEVER_REPLACE.desc.
        return TextFactory.getText("DataSourceReplacementConflictHandler." + name() + ".desc");
    }

    /**
     * Default resolution for constants that do not override it: the new replacement replaces all
     * conflicts, so they are dropped from the result.
     */
    public ArrayList<RegionReplacerDataSource.Replacement> resolve(RegionReplacerDataSource.Replacement replacement,
                                                                   List<RegionReplacerDataSource.Replacement> conflicts) throws DataSourceReplacementException
    {
        ensureResolvable(replacement, conflicts);

        return just(replacement);
    }

    static ArrayList<RegionReplacerDataSource.Replacement> just(RegionReplacerDataSource.Replacement replacement)
    {
        // Sized for exactly one element.
        ArrayList<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement> (1);
        replacements.add(replacement);
        return replacements;
    }

    /** Return the part of a partitionable parent that corresponds to the region of the given child */
    public DataSource extractChildFromReplacedParent(DataSource parent,
                                                     PartitionedDataSource child)
    {
        // Only partitionable sources can be cut into child regions; any other parent raises a
        // replacement exception.
        if (!(parent instanceof PartitionableDataSource))
        {
            throw new DataSourceReplacementException("cannot replace region: " + child + " from non partitionable source: " + parent);
        }
        PartitionableDataSource pds = (PartitionableDataSource) parent;
        // Takes the slice of the parent that lies at the child's own offset and length.
        return pds. getSourceAt(child._offset, child._length);
    }
}
