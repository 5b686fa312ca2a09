package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * Sequentially pipes the output of one {@link InvertableTransform transform} through the next.
 */
public class CompoundInvertableTransformDEMO extends CompoundTransformDEMO implements InvertableTransform{

	/**
	 * @param transforms transforms to be sequentially combined.  They will be applied in the order passed into the method.
	 * @throws IllegalArgumentException If fewer than 2 transforms are passed or any of them is null
	 **/
	public CompoundInvertableTransformDEMO(InvertableTransform... transforms){
		super(transforms);
	}
	@Override
	public Transform invert(){
		// The cast holds because the varargs array built by this constructor is an
		// InvertableTransform[].
		InvertableTransform[] selftransforms=(InvertableTransform[])_transforms;
		Transform[] inversions=new Transform[selftransforms.length];
		// Inverses are stored in reverse order: A,B,C becomes C⁻¹,B⁻¹,A⁻¹.
		for(int i=inversions.length;i>0;i--){
			inversions[i-1]=selftransforms[selftransforms.length-i].invert();
		}
		// The result is a plain compound, since the inverses are only known to be Transforms.
		return new CompoundTransformDEMO(inversions);
	}
}
