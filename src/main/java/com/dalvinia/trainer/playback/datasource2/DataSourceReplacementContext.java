package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to store the mapping between original source elements and new source elements during a replacement operation.
 */
public class DataSourceReplacementContext<Implementation>
{
    /**
     * Implement this interface to apply the replacement.
     */
    public interface ReplacementFilter<Implementation>
    {
        /**
         * @return The replacement for the original source
         */
        DataSource<Implementation> map(DataSource<Implementation> orig,
                                       DataSourceReplacementContext<Implementation> context);
    }

    /**
     * Implement this interface to implement functionality that can be applied once the children of a source have been replaced.
     */
    public interface PostChildReplacementFilter<Implementation> extends ReplacementFilter<Implementation>
    {
        /**
         * Return the final replacement for the original source, given the source with its children replaced.
         */
        DataSource<Implementation> finishReplacement(CompoundDataSource<Implementation> orig,
                                                     DataSource<Implementation> childrenreplaced,
                                                     DataSourceReplacementContext<Implementation> context);
    }

    /**
     * The default handler accepts a conflict only when it spans exactly the replaced region.
     */
    public DataSourceReplacementContext()
    {
        this(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
    }

    public DataSourceReplacementContext(DataSourceReplacementConflictHandler handler)
    {
        // No filter and no removal context are set, so getRemovalContext throws for a context
        // built this way.
        this(NO_FILTRATION,
             handler,
             null);
    }

    public DataSourceReplacementContext(ReplacementFilter<Implementation> replacement_rule,
                                        DataSourceReplacementConflictHandler handler,
                                        DataSourceRemovalContext removal_context)
    {
        // Null arguments are rejected here, so a bad filter or handler fails at construction
        // rather than during replacement.
        if (replacement_rule == null)
        {
            throw new NullPointerException("replacement filter");
        }
        _replacement_rule = replacement_rule;
        if (handler == null)
        {
            throw new NullPointerException("handler");
        }
        _conflict_handler = handler;
        _removal_context = removal_context;
    }

    /** substitute the new source for the old source; a different earlier replacement for the old source is an error */
    public void substitueReplacement(DataSource<Implementation> oldsource,
                                     DataSource<Implementation> newsource)
    {
        if (oldsource == null)
        {
            throw new NullPointerException("old source");
        }
        // The map is updated only after the check, so after the exception the earlier source is
        // kept. Repeating the same replacement object is allowed because the comparison is by
        // identity.
        DataSource<Implementation> previous = _replacement_map.get(oldsource);
        if (previous != null && previous != newsource)
        {
            throw new DataSourceReplacementException("duplicate replacement configured for initial source " + oldsource);
        }
        _replacement_map.put(oldsource, newsource);
    }

    /** apply the post child filter, if any, and record the result */
    protected DataSource<Implementation> finishReplacement(CompoundDataSource<Implementation> orig,
                                                           DataSource<Implementation> childrenreplaced)
    {
        DataSource<Implementation> finished = childrenreplaced;
        if (_replacement_rule instanceof PostChildReplacementFilter<?>)
        {
            PostChildReplacementFilter<Implementation> post_transform =
                (PostChildReplacementFilter<Implementation>) _replacement_rule;
            finished = post_transform.finishReplacement(orig, childrenreplaced, this);
        }

        // An unchanged source is not recorded, and lookupReplacedValue still returns it through
        // its fallback.
        if (finished != orig)
        {
            substitueReplacement(orig, finished);
        }

        return finished;
    }

    /** suggest that the input source may be mapped to the output source; a null suggestion does not override an existing replacement */
    public boolean suggestReplacement(DataSource<Implementation> oldsource,
                                      DataSource<Implementation> newsource)
    {
        if (oldsource == null)
        {
            throw new NullPointerException("old source");
        }
        // A null suggestion with no earlier entry is recorded as a null value. hasReplacementFor
        // then reports true, and replaceValue returns null without running the filter.
        DataSource<Implementation> previous = _replacement_map.put(oldsource, newsource);
        if (previous != null && newsource == null)
        {
            _replacement_map.put(oldsource, previous);
            return false;
        }

        return true;
    }

    public void suggestReplacements(DataSourceReplacementContext<Implementation> context)
    {
        // Entries from the other context overwrite this one's, except that null values never
        // replace an existing non-null entry.
        for (Map.Entry<DataSource<Implementation>,
                 DataSource<Implementation>> entry : context._replacement_map.entrySet())
        {
            suggestReplacement(entry.getKey(), entry.getValue());
        }
    }

    /** return the recorded replacement for the source, or the source itself if there is none */
    public DataSource<Implementation> lookupReplacedValue(DataSource<Implementation> oldsource)
    {
        // A recorded null falls back to the original source here, unlike replaceValue, which
        // returns the null.
        DataSource<Implementation> replacement = _replacement_map.get(oldsource);
        if (replacement == null)
        {
            replacement = oldsource;
        }

        return replacement;
    }

    /** Return an OPTIONAL replacement for the source */
    protected DataSource<Implementation> replaceValue(DataSource<Implementation> oldsource)
    {
        DataSource<Implementation> lastreplacement = _replacement_map.get(oldsource);
        // containsKey separates a recorded null, which means removed, from a source that has no
        // entry.
        if (lastreplacement == null && !_replacement_map.containsKey(oldsource)) // Only apply the replacement filter to sources which have no recorded replacement.
        {
            DataSource<Implementation> filtered = _replacement_rule.map(oldsource, this);
            // Identity results are not recorded, so the filter runs again on the next call for the
            // same source.
            if (filtered != oldsource)
            {
                _replacement_map.put(oldsource, filtered);
            }
            return filtered;
        }

        return lastreplacement;
    }

    public boolean hasReplacementFor(DataSource<Implementation> source)
    {
        return _replacement_map.containsKey(source);
    }

    /**
     * Return a boolean value indicating if any of the constituent references of the compound source have been discovered in this replacement context
     * @param source the references of which are to be inspected
     * @return boolean value indicating if any of the references have been enumerated
     */
    public boolean hasDeepReplacementsFor(CompoundDataSource<Implementation> source)
    {
        for (DataSource<Implementation> reference : source.getReferences())
        {
            if (hasReplacementFor(reference))
            {
                return true;
            }
        }

        return false;
    }

    public DataSourceReplacementConflictHandler getConflictHandler()
    {
        return _conflict_handler;
    }

    public DataSourceRemovalContext getRemovalContext()
    {
        if (_removal_context == null)
        {
            throw new DataSourceReplacementException("not removing sources");
        }
        return _removal_context;
    }

    /**
     * The map is keyed by identity, not equals. Equal but distinct sources, such as two
     * HmacDataSource objects with the same fields, get separate entries.
     */
    private final IdentityHashMap<DataSource<Implementation>, DataSource<Implementation>> _replacement_map = new IdentityHashMap<DataSource<Implementation>, DataSource<Implementation>>();
    private final ReplacementFilter<Implementation> _replacement_rule;
    private final DataSourceReplacementConflictHandler _conflict_handler;
    private final DataSourceRemovalContext _removal_context;
    /**
     * This is a raw type, so one shared instance serves contexts of any Implementation.
     */
    public static final ReplacementFilter NO_FILTRATION = new ReplacementFilter()
    {
        public DataSource map(DataSource orig,
                              DataSourceReplacementContext context)
        {
            return orig;
        }
    };

    /**
     * Return a filter that removes sources whose owner is a proper prefix of the given local id.
     */
    public static final ReplacementFilter removeIfOwnedByParent(final String field_facade_local_id)
    {
        return new ReplacementFilter()
            {
                public DataSource map(DataSource orig,
                                      DataSourceReplacementContext context)
                {
                    String ds_owner = DataSourceAnalyzer.getOwner(orig);
                    // The match is on plain string prefixes, and the owner must be strictly
                    // shorter. Owner "a.b" with id "a.b.c" or "a.bc" gives null (removed); owner
                    // "a.b" with id "a.b" keeps the source.
                    if (ds_owner != null && field_facade_local_id.length() > ds_owner.length() && field_facade_local_id.startsWith(ds_owner))
                    {
                        return null;
                    }

                    return orig;
                }
            };
    }
}
