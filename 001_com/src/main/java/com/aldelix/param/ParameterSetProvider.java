/*
 * Splits a plan's datasets by lifespan into row factories and a map of single-use rows, optionally
 * over one partition of each dataset's rows. Lifespans -1 to 2 are stored at indexes 0 to 3 of
 * _rowfactories; lifespan 3 goes into _single_use_parameters. Each ParameterProvider calls
 * createRowAccess to get fresh row objects that share this instance's coordinaters, so providers
 * built from one instance draw from the same row allocation. createIndependantCopy clones the
 * coordinaters so the copy allocates rows separately. createProviders builds one instance per
 * partition.
 */
package com.aldelix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holder for dataset parameter list for a testplan.
 *
 */
public class ParameterSetProvider implements Serializable
{
    /**
     * Uses the whole of each dataset without the reusable transform cache.
     */
    public ParameterSetProvider( DataSet ... datasets )
    {
        this( Arrays.asList(datasets), false);
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Construct with all datasets.
     * @param datasets List of all datasets for plan.
     */
    public ParameterSetProvider( final Collection<DataSet> datasets, final boolean keep_reusable_transform_cache )
    {
        // Partition 0 of 1 covers every row of each dataset.
        this(datasets, 0, 1, keep_reusable_transform_cache );
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Construct over partition of dataset.
     * @param datasets List of all datasets for plan.
     * @param providerindex Index of the partition of the datasets to extract.
     * @param providers Total number of partitions.
     */
    private ParameterSetProvider( final Collection<DataSet> datasets, final int providerindex, final int providers, final boolean keep_reusable_transform_cache )
    {
        // Array indexed by lifespan.
        final List< ParamRowFactory > lifespanfactories[] = new List[4];

        Map<String,ParameterRow> singleuse = null;

        // Each dataset gets one coordinater and row provider, placed in exactly one lifespan slot
        // or in the single-use map.
        for( DataSet ds : datasets )
        {
            int from  = 0;
            int rows = ds.getNumberRows();

            // Datasets that are not both reusable and sharable are split. The first rows %
            // providers partitions get one extra row. For 10 rows and 3 providers, extra is 1 and
            // the partitions are rows 0–3, 4–6 and 7–9. Reusable sharable datasets keep all rows,
            // from 0, in every partition.
            if( ! ds.isReusable() || ! ds.isSharable() )
            {
                final int extra = rows % providers;
                rows     /= providers;
                if( providerindex < extra )
                    rows++;

                // Start row.
                from = providerindex * rows;
                if( providerindex >= extra )
                    from += extra;
            }

            // The coordinater counts rows from 0 to the partition size, while the row provider is
            // given the partition's start row in the dataset.
            final DatasetRowCoordinater coordinater = DatasetRowCoordinater.createProvider( ds, 0, rows );

            final DatasetRowProvider rowprovider;

            // The caching provider is used only for reusable datasets, and only when the caller
            // asks for it.
            if( keep_reusable_transform_cache && ds.isReusable() )
                rowprovider = new CachingDatasetRowProvider( ds, from, rows );
            else
                rowprovider = new DatasetRowProvider( ds, from, rows );

            // Lifespan 3 rows go into a map as plain ParameterRows, so the finish calls in
            // ParameterProvider never release them.
            if( ds.getLifespan() == 3 )
            {
                if( singleuse == null )
                    singleuse = new HashMap<String,ParameterRow>(datasets.size());
                singleuse.put( ds.getName(), new ParameterRow(coordinater,rowprovider));
            }
            else
            {
                // The +1 offset maps lifespan -1 to index 0, matching the lifespan - -1 indexing
                // in ParameterProvider.removeParameters.
                List<ParamRowFactory> rowfactories = lifespanfactories[ds.getLifespan()+1];
                if( rowfactories == null )
                {
                    rowfactories = new ArrayList<ParamRowFactory>( );
                    lifespanfactories[ds.getLifespan()+1] = rowfactories;
                }

                rowfactories.add( new ParamRowFactory(coordinater,rowprovider));
            }
        }

        // The result is always unmodifiable, which lets ParameterProvider use it directly when no
        // lifespan rows exist.
        if( singleuse == null )
            singleuse = Collections.emptyMap();
        else
            singleuse = Collections.unmodifiableMap( singleuse );

        _single_use_parameters = singleuse;

        _rowfactories = new ParamRowFactory[lifespanfactories.length][];

        // Lifespans with no datasets get the shared empty array, so every slot is non-null.
        for( int f = lifespanfactories.length - 1; f >= 0; f-- )
        {
            ParamRowFactory[] factories = NO_FACTORIES;
            final List<ParamRowFactory> rowfactories = lifespanfactories[f];
            if( rowfactories != null )
                factories = rowfactories.toArray( factories );
            _rowfactories[f] = factories;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private ParameterSetProvider( final Map<String,ParameterRow> singleuse, final ParamRowFactory[][] rowfactories )
    {
        // Used by createIndependantCopy, which supplies a map and exactly four lifespan slots.
        if( singleuse == null )
            throw new NullPointerException("singleuse");
        
        _single_use_parameters = singleuse;

        if( rowfactories.length != 4 )
            throw new IllegalArgumentException( "Invalid lifespan specification " + rowfactories.length );

        _rowfactories = rowfactories;
    }

    //------------------------------------------------------------------------------------------------------------------

    ReusableParameterRow[][] createRowAccess()
    {
        // New row objects are built on each call but share the factories' coordinaters. Each
        // caller therefore holds its own reservations while drawing from a common pool.
        final ReusableParameterRow[][] access = new ReusableParameterRow[_rowfactories.length][];

        for( int lifespan = access.length - 1; lifespan >= 0; lifespan-- )
        {
            final ParamRowFactory[] factories = _rowfactories[lifespan];
            if( factories.length == 0 )
                access[lifespan] = NO_PARAMETERS;
            else
            {
                access[lifespan] = new ReusableParameterRow[factories.length];
                for( int row = factories.length - 1; row >= 0; row-- )
                    access[lifespan][row] = factories[row].createRow();
            }
        }
        return access;
    }

    //------------------------------------------------------------------------------------------------------------------

    public ParameterSetProvider createIndependantCopy()
    {
        Map<String,ParameterRow> singleuse;

        // The rows in the single-use map are rebuilt with cloned coordinaters and share the
        // original row providers.
        if( _single_use_parameters.isEmpty() )
            singleuse = _single_use_parameters; // No point cloning an empty list, can use the same singleton.
        else
        {
            singleuse = new HashMap<String,ParameterRow>( _single_use_parameters );
            for( Map.Entry<String,ParameterRow> me: singleuse.entrySet() )
            {
                final ParameterRow mine = me.getValue();
                me.setValue( new ParameterRow( (DatasetRowCoordinater) mine._coordinater.clone(), mine._provider ) );
            }
            singleuse = Collections.unmodifiableMap(singleuse);
        }

        final ParamRowFactory[][] lifefactories = new ParamRowFactory[_rowfactories.length][];

        for( int lifespan = lifefactories.length-1; lifespan >= 0; lifespan-- )
        {
            final ParamRowFactory[] factories = new ParamRowFactory[_rowfactories[lifespan].length];

            for( int factory = factories.length - 1; factory >= 0; factory-- )
            {
                final ParamRowFactory mine = _rowfactories[lifespan][factory];
                // Cloning each coordinater gives the copy its own allocation state, taken from the
                // state at copy time.
                factories[factory] = new ParamRowFactory( (DatasetRowCoordinater) mine._coordinater.clone(), mine._provider );
            }

            lifefactories[ lifespan ] = factories;
        }

        return new ParameterSetProvider( singleuse, lifefactories );
    }

    //------------------------------------------------------------------------------------------------------------------

    public static ParameterSetProvider[] createProviders( final Collection< DataSet > sets, final int number )
    {
        // Every partition keeps the reusable transform cache enabled.
        final ParameterSetProvider[] providers = new ParameterSetProvider[ number ];
        for( int psp = 0; psp < providers.length; psp++ )
            providers[psp] = new ParameterSetProvider( sets, psp, number, true );
        return providers;
    }

    //------------------------------------------------------------------------------------------------------------------

    private static class ParamRowFactory implements Serializable
    {
        ParamRowFactory( final DatasetRowCoordinater coordinater, final DatasetRowProvider provider )
        {
            _coordinater = coordinater;
            _provider    = provider;
        }

        /**
         * Rows over a CachingDatasetRowProvider become ReusableParameterRow; any other provider
         * gets a CachingParameterRow.
         */
        ReusableParameterRow createRow()
        {
            if( _provider instanceof CachingDatasetRowProvider )
                return new ReusableParameterRow( _coordinater, _provider );
            else
                return new CachingParameterRow( _coordinater, _provider );
        }

        final DatasetRowCoordinater _coordinater;

        final DatasetRowProvider _provider;

        private static final long serialVersionUID = - 6208385843313864659L;
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Mapping for parameter lifespan to array of rows at that lifespan.
     */
    private final ParamRowFactory[][] _rowfactories;

    /**
     * Keyed by dataset name; ParameterProvider copies these entries into its own lookup map.
     */
    final Map<String,ParameterRow> _single_use_parameters;

    //------------------------------------------------------------------------------------------------------------------

    private final static ParamRowFactory[]              NO_FACTORIES  = new ParamRowFactory[0];
    private final static ReusableParameterRow[]         NO_PARAMETERS = new ReusableParameterRow[0];

    //------------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 8937425642740500804L;
}
