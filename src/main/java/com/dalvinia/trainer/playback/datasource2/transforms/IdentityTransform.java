package com.dalvinia.trainer.playback.datasource2.transforms;

/**
 * The transform that leaves data unchanged; it is its own inverse.
 */
public final class IdentityTransform extends BaseIdentityTransform implements InvertableTransform
{
    private IdentityTransform()
    {
    }

    @Override
    public IdentityTransform invert()
    {
        return this;
    }

    public static final IdentityTransform INSTANCE = new IdentityTransform();

    private static final long serialVersionUID = 1L;
}
