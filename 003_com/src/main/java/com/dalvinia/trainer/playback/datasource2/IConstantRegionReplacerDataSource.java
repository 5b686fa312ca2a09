package com.dalvinia.trainer.playback.datasource2;

/**
 * Constant region replacer for {@link ConstantDataSource}.
 *
 */
public
interface IConstantRegionReplacerDataSource
extends
  DerivedDataSource,
  RegionReplacerDataSource,
  PartitionableDataSource
{
  // currently no additions
}
