/*
 * Reverses the byte order of its input and serves as its own inverse. The single-buffer form
 * returns inputs of zero or one byte unchanged; larger inputs are copied into a new buffer, filled
 * from the end with absolute puts, so it is returned already at position 0.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public class ByteReverseTransformDEMO implements InvertableTransform{
	@Override
	public ByteBuffer transform(ByteBuffer[] source) {
		int size=ByteBufferUtils.measureRemainingSize(source);
		ByteBuffer result=ByteBuffer.allocate(size);
		for(ByteBuffer bb:source){
			while(bb.hasRemaining()){
				result.put(--size,bb.get());
			}
		}
		// A nonzero leftover count means the buffers yielded a different number of bytes than were
		// measured.
		if(size!=0){
			throw new ConcurrentModificationException();
		}
		return result;
	}

	@Override
	public ByteBuffer transform(ByteBuffer source) {
		int size=source.remaining();
		if(size<=1){
			return source;
		}
		ByteBuffer result=ByteBuffer.allocate(size);
		do{
			result.put(--size,source.get());
		}while(size>0);
		return result;
	}

	@Override
	public String getName() {
		return "Byte Reverse";
	}

	@Override
	public Transform invert() {
		return this;
	}

}
