package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.ByteBufferUtils;

import java.nio.ByteBuffer;

/** A {@link ConstantDataSource} object that encapsulates a single byte
 * array.
 * This class retains a reference to the associated byte array.
 * As a result, modifying the instance originally provided to construct the
 * instance will modify the data associated with this instance.
 * Be sure to <b>deep copy</b> when initially creating this object if this
 * is not the desired behavior.
 */
public class ByteArrayDataSource extends AbstractConstantDataSource {
	private final byte[] _value;
	private static final long serialVersionUID = -5506804679191359387L;

	/** Creates a new instance.
	 * @param value the byte array
	 */
	public ByteArrayDataSource(DataSourceInitializer initializer, byte[] value) {
		super(initializer);
		if (value == null)
			throw new NullPointerException("value");
		_value = value;
	}
	
	@Override
	public byte[] getDecodedValue() {
		return _value;
	}
	
	/** Equal to another {@link ByteArrayDataSource} having the exact
	 * same underlying byte array object; otherwise performs
	 * the value comparison of the parent class.
	 */
	@Override
	public boolean equals(Object other) {
		// The same backing array means equal without comparing bytes. Different arrays fall back
		// to the value comparison.
		if (other instanceof ByteArrayDataSource)
			if (((ByteArrayDataSource)other)._value == _value)
				return true;
		return super.equals(other);
	}
	
	public static AbstractConstantDataSource wrapByteBuffer(DataSourceInitializer context, ByteBuffer value) {
		// A buffer with an accessible array is wrapped as a region of it without copying.
		// arrayOffset plus position locates the first remaining byte: arrayOffset 2 and position 3
		// start at index 5.
		if (value.hasArray())
			return createFromByteArray(context, value.array(), value.arrayOffset() + value.position(), value.remaining());
		else
			return new ByteArrayDataSource(context, ByteBufferUtils.toByteArray(value));
	}
	
	public static AbstractConstantDataSource createFromByteArray(DataSourceInitializer context, byte[] value, int offset, int length) {
		return IndependantConstantRegion.wrapRegion(context, new ByteArrayDataSource(context, value), offset, length, false);
	}
	
}
