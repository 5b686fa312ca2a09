package com.dalvinia.trainer.playback.datasource2;

/**
 * A DataSource that is representative of another DataSource.
 * This includes derivative sources, and replacements.
 */
public
interface DerivedDataSource<Implementation> extends DataSource<Implementation>
{
  /**
   * The constant value this source stands for.
   */
  ConstantDataSource<Implementation> getBaseSource();
}
