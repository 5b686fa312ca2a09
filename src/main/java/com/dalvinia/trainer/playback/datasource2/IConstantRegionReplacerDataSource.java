package com.dalvinia.trainer.playback.datasource2;

/**
 * Constant region replacer for {@link ConstantDataSource}.
 *
 */
public
interface IConstantRegionReplacerDataSource<Implementation extends IDataSourceAssembler>
extends
  DerivedDataSource<Implementation>,
  RegionReplacerDataSource<Implementation>,
  PartitionableDataSource<Implementation>
{
  // currently no additions
}
