/*
 * Rebuilds a value from constant byte pieces, with a delimited data source placed between each
 * adjacent pair, for values made of a repeated fragment and fixed text. adapt builds a
 * ConcatenatingDataSource under a fresh ASM initializer and skips empty constants. For example,
 * the constants "ab", "cd" and "" give ab, source, cd, source; a single constant gives just that
 * constant and never uses the source.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DataSourceToFragmentedValueAdapter extends DataSourceValueAdapter
{
    DataSourceToFragmentedValueAdapter(List<byte[]> wrappers)
    {
        // An empty list is rejected because adapt reads the first element unconditionally. The
        // list is kept by reference.
        if (wrappers.isEmpty()) throw new IllegalArgumentException("no wrappers");
        _wrappers=wrappers;
    }
    
    @Override
    public DataSource adapt(DataSource ds)
    {
        List<DataSource> sources=new ArrayList<DataSource>(_wrappers.size()*2);
        DataSourceInitializer dsinit=DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
        Iterator<byte[]> wrapper_it=_wrappers.iterator();
        addConstant(dsinit, wrapper_it.next(), sources);
        while (wrapper_it.hasNext())
        {
            // The same data source instance is inserted at every position between constants.
            sources.add(ds);
            addConstant(dsinit, wrapper_it.next(), sources);
        }
        return new ConcatenatingDataSource(dsinit, sources);
    }
    
    private static void addConstant(DataSourceInitializer dsinit, byte[] value, List<DataSource> sources)
    {
        if (value.length==0) return;
        sources.add(new ByteArrayDataSource(dsinit, value));
    }
    
    private final List<byte[]> _wrappers;
}
