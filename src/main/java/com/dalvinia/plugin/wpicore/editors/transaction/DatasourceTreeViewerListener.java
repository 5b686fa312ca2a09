package com.dalvinia.plugin.wpicore.editors.transaction;

import java.util.Collection;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Told which datasources are selected in a DatasourceTreeViewer, each one once.
 */
public interface DatasourceTreeViewerListener
{
    public void selectionChanged(Collection<DataSource> selection);
}
