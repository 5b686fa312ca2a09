/*
 * Selection context for a single source, optionally nested under a parent context. It overrides
 * the group reductions to answer from that one source. When its own source is not derived, it asks
 * the parent for the base bytes.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

public class DatasourceSelectionContext extends DatasourceEditorSelectionContext
{
    public DatasourceSelectionContext(DatasourceEditorSelectionContext parent, DataSource value)
    {
        _parent_context = parent;
        _initial_source = value;
    }

    public DatasourceSelectionContext(DataSource value)
    {
        this(null, value);
    }

    public String getName()
    {
        return "Name";
    }

    public DataSource getSource()
    {
        return _initial_source;
    }

    public Collection<DataSource> getSources()
    {
        // The singleton may hold null when the context was built without a source.
        return Collections.singleton(_initial_source);
    }

    public Class<? extends DataSource> getSourceType()
    {
        if (_initial_source == null)
        {
            return null;
        }
        // Returns the exact runtime class, not the shared-type search done by the base class.
        return _initial_source.getClass();
    }

    public ByteBuffer getBaseValue()
    {
        if (_initial_source instanceof DerivedDataSource)
        {
            return ((DerivedDataSource)_initial_source).getBaseSource().getValue();
        }
        if (_parent_context != null)
        {
            return _parent_context.getBaseValue();
        }
        return null;
    }

    private final DatasourceEditorSelectionContext _parent_context;
    private final DataSource _initial_source;
}
