/*
 * Describes what an editor is asked to edit: a group of sources plus views derived from them.
 * getSource and getSourceType reduce the group to one shared source or one shared type.
 * getTextSource picks a constant to show as text. Subclasses supply the name, the sources and a
 * base byte value.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class DatasourceEditorSelectionContext
{
    public abstract String getName();

    public String getTextCharsetName()
    {
        return null;
    }

    public abstract Collection<? extends DataSource> getSources();

    /**
     * Gives the common source only if the first is non-null and every other one equals it. For
     * example, [a, a] gives a, while [a, b] or an empty group gives null.
     */
    public DataSource getSource()
    {
        final Collection<? extends DataSource> sources = getSources();
        if (sources.isEmpty())
        {
            return null;
        }
        Iterator<? extends DataSource> iterator = sources.iterator();
        DataSource first = iterator.next();
        if (first == null)
        {
            return null;
        }
        while (iterator.hasNext())
        {
            if (!(first.equals(iterator.next())))
            {
                return null;
            }
        }
        return first;
    }

    /**
     * Finds the most specific DataSource class or interface that every source is an instance of,
     * or null when there is none or the group is empty.
     */
    public Class<? extends DataSource> getSourceType()
    {
        final Collection<? extends DataSource> sources = getSources();
        if (sources.isEmpty())
        {
            return null;
        }
        Collection<Class<? extends DataSource>> source_types = new LinkedList<Class<? extends DataSource>>();
        Iterator<? extends DataSource> iterator = sources.iterator();
        // Walks the first source's class chain while it stays a DataSource, building candidates
        // most specific first. Each class's direct interfaces are removed before re-adding, so an
        // interface declared again higher up moves to that later position. For example, with X
        // extends Base implements Foo, where Foo extends DataSource and Base implements
        // DataSource, the list becomes X, Foo, Base, DataSource.
        for (Class<?> t = iterator.next().getClass(); DataSource.class.isAssignableFrom(t); t = t.getSuperclass())
        {
            Class<?> interfaces[] = t.getInterfaces();
            source_types.removeAll(Arrays.asList(interfaces));
            source_types.add(t.asSubclass(DataSource.class));
            for (Class<?> intf : interfaces)
            {
                if (DataSource.class.isAssignableFrom(intf))
                {
                    source_types.add(intf.asSubclass(DataSource.class));
                }
            }
        }
        while (iterator.hasNext())
        {
            DataSource next = iterator.next();
            // Candidates that a later source does not match are dropped. At the first remaining
            // class that matches, the rest are skipped, since only the first survivor is returned.
            // For example, with a later Y extends Base, X goes, Foo goes if Y lacks it, and Base
            // is the result.
            for (Iterator<Class<? extends DataSource>> match = source_types.iterator(); match.hasNext();)
            {
                Class<? extends DataSource> cls = match.next();
                if (!(cls.isInstance(next)))
                {
                    match.remove();
                    if (source_types.isEmpty())
                    {
                        return null;
                    }
                    continue;
                }
                if (!(cls.isInterface()))
                {
                    break;
                }
            }
        }
        return CollectionUtils.first(source_types);
    }

    /**
     * Preference order: the first ConstantDataSource in the group, else the base of the first
     * DerivedDataSource, else the base bytes wrapped as a source, else an empty fixed value in the
     * text charset.
     */
    public ConstantDataSource getTextSource()
    {
        //Check if there is an explicit select from sources
        Collection<? extends DataSource> sources = getSources();
        for (DataSource value : sources)
        {
            if (value instanceof ConstantDataSource)
            {
                return (ConstantDataSource)value;
            }
        }
        //Check if any of the source are derived from suitable constants
        for (DataSource value : sources)
        {
            if (value instanceof DerivedDataSource)
            {
                DerivedDataSource derived = (DerivedDataSource)value;
                return derived.getBaseSource();
            }
        }
        ByteBuffer buffer = getBaseValue();
        if (buffer != null)
        {
            return ByteArrayDataSource.wrapByteBuffer(DataSourceInitializer.createUserInitiatedContext(), buffer);
        }
        return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "", getTextCharsetName());
    }

    public abstract ByteBuffer getBaseValue();
}
