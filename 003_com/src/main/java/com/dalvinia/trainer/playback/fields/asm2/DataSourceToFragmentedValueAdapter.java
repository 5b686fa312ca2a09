package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Causes the captured output to be surrounded by the given strings.
 */
class DataSourceToFragmentedValueAdapter extends DataSourceValueAdapter
{
    private final List<byte[]> _wrappers;

    /**
     * Creates a new fragment adapter. Adapt creates a new concatenating data source consisting of
     * given constants as well as the given value source.
     * @param constants strings that will be used between each value.
     */
    DataSourceToFragmentedValueAdapter(final List<byte[]> constants)
    {
        // adapt takes the first constant unconditionally, so at least one is required.
        if (constants.isEmpty())
            throw new IllegalArgumentException("no wrappers");
        // The list is kept, not copied, so later changes to it show up in adapt.
        _wrappers = constants;
    }

    /** {@inheritDoc} */
    @Override
    public DataSource adapt(final DataSource values)
    {
        // Constants and values alternate, starting and ending with a constant. For example, [a, b,
        // c] gives a, value, b, value, c. So n constants hold n - 1 copies of the value, which
        // fits within 2n.
        List<DataSource> srcs = new ArrayList<>(_wrappers.size() * 2);
        DataSourceInitializer initalizer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
        Iterator<byte[]> i = _wrappers.iterator();
        addConstant(initalizer, i.next(), srcs);
        while (i.hasNext())
        {
            srcs.add(values);
            addConstant(initalizer, i.next(), srcs);
        }
        return new ConcatenatingDataSource(initalizer, srcs);
    }

    private static void addConstant(final DataSourceInitializer base, final byte[] value, List<DataSource> dss)
    {
        // Empty constants add no source, so ["", "x"] gives value, x.
        if (value.length == 0)
            return;
        dss.add(new ByteArrayDataSource(base, value));
    }

}
