package com.dalvinia.datamodel.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A tree of metric set definitions in which subsets may themselves be composites. All searches are
 * depth-first in getSubsets order.
 */
abstract public class CompositeMetricSetDefinition extends MetricSetDefinition {
    public CompositeMetricSetDefinition( int set_id ) {
        super( set_id );
    }

    public CompositeMetricSetDefinition(int set_id, MetricSetDefinition def) {
        super(set_id, def);
    }
    
    abstract public List<? extends MetricSetDefinition> getSubsets();

    /**
     * Matches by set id only. It checks this node, then each direct subset, and descends into a
     * composite subset before moving to the next one. Returns null when nothing matches.
     */
    public MetricSetDefinition findDefinition( int set_id ) {
        if( getSetId() == set_id ) {
            return this;
        } else {
            for( MetricSetDefinition set_def : getSubsets() ) {
                if( set_def.getSetId() == set_id ) {
                    return set_def;
                } else if( set_def instanceof CompositeMetricSetDefinition ) {
                    MetricSetDefinition found = ((CompositeMetricSetDefinition)set_def).findDefinition( set_id );
                    if( found != null ) {
                        return found;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Locate the CompositeMetricSetDefition whose subsets include this target.
     */
    public CompositeMetricSetDefinition findDefinitionParent( MetricSetDefinition target_def ) {
        // target_def must not be null. The result is the nearest composite whose direct subsets
        // include a definition with the target's set id.
        if( getSetId() == target_def.getSetId() ) {
            // This metric set definition is equivalent to the target.  Therefore, no parent.
            return null;
        } else {
            for( MetricSetDefinition set_def : getSubsets() ) {
                if( set_def.getSetId() == target_def.getSetId() ) {
                    return this;
                } else if( set_def instanceof CompositeMetricSetDefinition ) {
                    MetricSetDefinition found = ((CompositeMetricSetDefinition)set_def).findDefinitionParent( target_def );
                    if( found != null ) {
                        // found can only come from findDefinitionParent, so this cast always
                        // succeeds.
                        return (CompositeMetricSetDefinition)found;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return a set containing all of the metric definitions provided by this metric set definition.
     */
    public Set<MetricDefinition> discoverAvailableDefinitions() {
        // The linked set keeps insertion order and drops duplicates. 159 is only the initial
        // capacity, not a limit.
        Set<MetricDefinition> defs = new LinkedHashSet<MetricDefinition>( 159 );

        addAvailableDefinitions( defs );

        return defs;
    }

    /**
     * Add the metric definitions of this set and, recursively, of all of its subsets to the given set.
     */
    public void addAvailableDefinitions( Set<MetricDefinition> defs ) {
        // This set's own definitions go in before any subset's, which fixes their order in the
        // result.
        defs.addAll( getDefinitionList() );

        for( MetricSetDefinition msd : getSubsets() ) {
            if( msd instanceof CompositeMetricSetDefinition ) {
                ((CompositeMetricSetDefinition)msd).addAvailableDefinitions( defs );
            } else {
                defs.addAll( msd.getDefinitionList() );
            }
        }
    }

    /**
     * Return the index of the metric set definition (should be in our subset list) specified by the target set id.
     */
    public int getDefinitionIndex( MetricSetDefinition target_def ) {
        // Searches direct subsets only. Returns -1 when none has the target's set id.
        int index = 0;
        for( MetricSetDefinition set_def : getSubsets() ) {
            if( set_def.getSetId() == target_def.getSetId() ) {
                return index;
            }
            ++index;
        }

        return -1;
    }

    @Override
    protected void addSetIds( Set<Integer> setids ) {
        super.addSetIds( setids );

        for( MetricSetDefinition msd : getSubsets() ) {
            msd.addSetIds( setids );
        }
    }

    /**
     * Matches by equals rather than set id and removes only the first match found depth-first. The
     * list returned by getSubsets must support Iterator.remove.
     */
    public boolean removeSetDefinition(MetricSetDefinition msd) {
       // Recurse down to the last set definition that contains the specified msd

       for (Iterator<? extends MetricSetDefinition> it = getSubsets().iterator(); it.hasNext();) {
          MetricSetDefinition subset = it.next();

          if (msd.equals(subset)) {
             it.remove();
             return true;  // This level contains the msd ready to be removed.
          } else if (subset instanceof CompositeMetricSetDefinition && ((CompositeMetricSetDefinition)subset).removeSetDefinition(msd)) {
             return true;  // The next level down has removed the msd.
          }
       }

       return false;  // This msd is not in this tree.
    }

    static final long serialVersionUID = 7313670851009132300L;
    /**
     * Subsets play no part in equality; only the superclass state is compared.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
