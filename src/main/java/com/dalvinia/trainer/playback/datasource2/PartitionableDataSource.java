package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

/**
 * DataSources that can supply a portion of themselves as a new DataSource of the same type.
 *
 */
public
interface PartitionableDataSource<Implementation>
extends
  DataSource<Implementation>
{
  /**
   * @param start index
   * @param length number, hence the last index is start+length-1
   */
  DataSource<Implementation> getSourceAt(int start, int length);

  /**
   * Write the given region of this source's value.
   */
  void writeRegion(DataSourceAssembler asm, int start, int length)
    throws OutOfDataError;

  /**
   * @return the current value of the entire source post replacement, or null if the parent is not constant
   * @see #getSourceAt(int, int)
   */
  ConstantDataSource<Implementation> getStartingValue();
  /**
   * @return the current number of input bytes from the parent source
   */
  int getLength();

  /**
   * Replace the region starting at <code>start</code>, replacing spanning <code>len</code> bytes.
   */
  PartitionableDataSource<Implementation> replaceRegion(int start,
                                        int len,
                                        DataSource<Implementation> replacement,
                                        DataSourceReplacementConflictHandler reqHandler);

  /**
   * The same region replacement as the overload above, taking a replacement context in place of a
   * conflict handler.
   */
  PartitionableDataSource<Implementation> replaceRegion(int start,
                                        int len,
                                        DataSource<Implementation> replacement,
                                        DataSourceReplacementContext<Implementation> context);
}
