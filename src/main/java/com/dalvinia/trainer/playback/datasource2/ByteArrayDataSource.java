package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
Data Source backed by a byte array.
<p>
<i>Note that this
implementation does NOT clone the array to protect access to its
underlying data.</i>
 */
public class ByteArrayDataSource<Implementation extends IDataSourceAssembler> 
extends AbstractConstantDataSource<Implementation>
{
	private final byte[] _value;
	
	private static final long serialVersionUID = -5506804679191359387L;

	/**
	@param init Used to initialize this object's meta data
	 */
	public ByteArrayDataSource(DataSourceInitializer init, byte[] value) {
		super(init);
		if(value == null) throw new NullPointerException("value");
		// The array is kept by reference. Later changes by the caller show up in this source's
		// value, length, equality and hash.
		_value = value;
	}
	
	@Override
	public byte[] getDecodedValue() {
		return _value;
	}
	/**
	@param obj The <code>Object</code> to test for equality
	@return <code>true</code> If the provided <code>Object</code> is equal
	to this.
	 */
	@Override
	public boolean equals(Object obj) {
		// Sharing the same array is a shortcut. Otherwise equality falls back to comparing
		// content.
		if(obj instanceof ByteArrayDataSource && ((ByteArrayDataSource)obj)._value == _value) {
			return true;
		}
		return super.equals(obj);
	}
	/**
	Wrap the bytes between the position and the limit of a byte buffer in a data source
	@param buffer the byte buffer whose bytes are to be wrapped
	@return A constant data source that only contains the region
	between position and limit of <code>buffer</code>.
	 */
	public static AbstractConstantDataSource wrapByteBuffer(DataSourceInitializer init, ByteBuffer buffer) {
		if(buffer.hasArray()) {
			// Heap buffers are wrapped without copying. arrayOffset + position gives the first
			// remaining byte: arrayOffset 4, position 2 and remaining 10 cover array bytes [6,
			// 16).
			return ByteArrayDataSource.createFromByteArray(
				init, 
				buffer.array(), 
				buffer.arrayOffset() + buffer.position(), 
				buffer.remaining()
			);
		}
		// Without an accessible backing array, the bytes are converted to a new array instead.
		return new ByteArrayDataSource<>(init, ByteBufferUtils.toByteArray(buffer));
	}

	/**
	Create a constant data source for the region
	[<code>offset</code>, <code>offset + length</code>) of <code>buffer</code>,
	using <code>buffer</code> as the backing byte array.
	@param buffer The byte array that contains the bytes of the region
	@param offset The first byte to include
	@param length The number of bytes to include
	 */
	public static <I extends IDataSourceAssembler> AbstractConstantDataSource<I> 
	createFromByteArray(DataSourceInitializer init, byte[] buffer, int offset, int length) {
		// The whole array becomes the parent source, and the requested region is wrapped over it.
		return IndependantConstantRegion.wrapRegion(init, new ByteArrayDataSource<I>(init, buffer), offset, length, false);
	}
}
