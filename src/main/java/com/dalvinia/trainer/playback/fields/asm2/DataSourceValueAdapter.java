package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * When a value within a parsed request document is submitted for assignment, a
 * wrapper for the data source can be defined so the value is known to be able to
 * reconstruct the value.
 * <p/>
 * For example, a delimited data source can extract a value bounded
 * by some given string instances. However, wrapping that data source with modifiers
 * can extract something else. For example: some UTF-16 bytes bounded by a given
 * prefix and suffix, but with a 4-byte constant header.
 */
abstract class DataSourceValueAdapter
{
    /**
     * Used when no additional wrapper is needed.
     */
    public static final DataSourceValueAdapter WHOLE_VALUE_ADAPTER=new DataSourceValueAdapter()
    {
        // Identity adapter, used for whole-value matches where the delimited source alone rebuilds
        // the value.
        @Override
        public DataSource adapt(DataSource ds)
        {
            return ds;
        }
        
    };
    
    /**
     * Wraps a data source to inject any additional wrapper such as a skip or multiple
     * delimiter data source.
     */
    public abstract DataSource adapt(DataSource ds);
}
