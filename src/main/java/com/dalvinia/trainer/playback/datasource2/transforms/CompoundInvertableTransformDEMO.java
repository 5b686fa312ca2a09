/*
 * Chains invertible transforms; the inverse applies each step's inverse in reverse order.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

public class CompoundInvertableTransformDEMO extends CompoundTransformDEMO implements InvertableTransform
{

    public CompoundInvertableTransformDEMO(InvertableTransform... transforms)
    {
        super(transforms);
    }

    @Override
    public Transform invert()
    {
        // The cast works because the varargs array handed to super is an InvertableTransform
        // array. For steps t0, t1, t2, the loop fills inversions with the inverses of t2, t1, t0
        // in that order, wrapped in a plain compound.
        final InvertableTransform[] selftransforms = (InvertableTransform[]) _transforms;
        final Transform[] inversions = new Transform[selftransforms.length];
        for (int i = inversions.length; i > 0; i--)
        {
            inversions[i - 1] = selftransforms[selftransforms.length - i].invert();
        }
        return new CompoundTransformDEMO(inversions);
    }

}
