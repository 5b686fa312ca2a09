package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

/** A non-composite data source represented by a byte array.
 */
public interface ConstantDataSource<Implementation> extends StatelessDataSource<Implementation>, PartitionableDataSource<Implementation> {
	/**
	 * The buffer's remaining bytes are the whole value; AbstractConstantDataSource bases equals
	 * and hashCode on it.
	 */
	public ByteBuffer getValue();

	/** Obtains a source from this data source object beginning at index
	 * <code>offset</code> for a length of <code>length</code> in bytes.
	 * @param offset the byte offset marking the beginning of the new source
	 * @param length the length of the new source, in bytes
	 * @return the new constant data source.
	 */
	public ConstantDataSource<Implementation> getSourceAt(int offset, int length);
}
