package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Told when a datasource editor has built a new datasource from its widgets.
 */
public interface DatasourceEditListener
{
    public void datasourceChanged(DataSource new_datasource);
}
