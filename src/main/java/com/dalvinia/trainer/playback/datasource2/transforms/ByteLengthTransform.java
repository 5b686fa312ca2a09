/*
 * Replaces its input with the decimal text of the input's byte count, for example 1234 bytes gives
 * the four-byte text "1234". One shared instance is used, and deserialization resolves back to it.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * This {@link Transform basic transform} measures the input data and produces the "size in bytes" of the input data as a decimal string.
*/
public final class ByteLengthTransform implements Transform, ArbitraryDataTransform, Serializable{
	@Override
	public ByteBuffer transform(ByteBuffer[] source){
		return getLength(ByteBufferUtils.measureRemainingSize(source));
	}

	@Override
	public ByteBuffer transform(ByteBuffer source){
		return getLength(source.remaining());
	}

	private static ByteBuffer getLength(int length){
		// getBytes() with no argument uses the platform default charset to encode the digits.
		return ByteBuffer.wrap(Integer.toString(length).getBytes());
	}
	@Override
	public String toString(){
		return TextFactory.getText("Measure_byte_length");
	}
	@Override
	public String getName(){
		return toString();
	}
	/**
	 * The class holds no state, so every deserialized copy is swapped for the shared INSTANCE.
	 */
	private Object readResolve() throws ObjectStreamException{
		return INSTANCE;
	}
	public static final ByteLengthTransform INSTANCE = new ByteLengthTransform();
	private static final long serialVersionUID = -5740830998855773082L;
}
