package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

/**
 * Sequentially pipes the output of one {@link Transform transform} through the next.
 *
 */
public class CompoundTransformDEMO implements Transform{

	/**
	 * @param transforms transforms to be sequentially combined.  They will be applied in the order passed into the method.
	 * @throws IllegalArgumentException If fewer than 2 transforms are passed or any of them is null
	 **/
	public CompoundTransformDEMO(Transform... transforms){
		// Zero or one transform is rejected.
		if(transforms.length <=1){
			throw new IllegalArgumentException("minimum 2 transforms required");
		}
		final int nidx = ArrayUtils.indexOf(transforms, null);
		if(nidx >= 0){
			throw new IllegalArgumentException("null value at index " + nidx);
		}
		// The array is stored as passed, so a caller passing its own array shares it.
		_transforms = transforms;
	}
	@Override
	public ByteBuffer transform(ByteBuffer[] source) throws TransformationException{
		// Only the first transform sees the multi-buffer input. Each later one receives the
		// previous single-buffer result.
		ByteBuffer result = _transforms[0].transform(source);
		for(int index=1; index < _transforms.length; index++){
			result = _transforms[index].transform(result);
		}
		return result;
	}
	@Override
	public ByteBuffer transform(ByteBuffer source) throws TransformationException{
		ByteBuffer result = _transforms[0].transform(source);
		for(int index=1; index < _transforms.length; index++){
			result = _transforms[index].transform(result);
		}
		return result;
	}

	@Override
	public String getName(){
		return "Compound Transform";
	}
	/**
	 * Protected so subclasses can read and cast the chain.
	 */
	protected final Transform[] _transforms;
}
