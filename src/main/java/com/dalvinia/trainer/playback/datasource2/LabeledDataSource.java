package com.dalvinia.trainer.playback.datasource2;

/**
 * Mixin interface used for identifying children of a {@link DataSource} that have an associated label.
 *
 */
public
interface LabeledDataSource<Implementation>
extends CompoundDataSource<Implementation>
{
  /**
   * Retrieve a label for a particular {@link DataSource} that is a child of a {@link CompoundDataSource}.
   * @param child_source - {@link DataSource} that is a child of the supporting {@link CompoundDataSource}.
   * @return label supplied for this child source, or null if there is no label
   */
  public String getLabelForChild(final DataSource<Implementation> child_source);
}
