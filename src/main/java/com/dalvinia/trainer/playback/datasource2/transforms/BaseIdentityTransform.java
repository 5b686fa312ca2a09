/*
 * Passes data through unchanged. A single buffer comes back as the same object, several buffers
 * are combined into one through ByteBufferUtils.toByteBuffer, and single bytes are read straight
 * from the source.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BaseIdentityTransform implements Transform, ReadStreamableTransform, ArbitraryDataTransform, Serializable
{
    /**
     * Only subclasses and this package can construct instances; BASE_INSTANCE is the shared one.
     */
    protected BaseIdentityTransform()
    {
    }

    @Override
    public ByteBuffer transform(ByteBuffer[] source)
    {
        return ByteBufferUtils.toByteBuffer(source);
    }

    @Override
    public ByteBuffer transform(ByteBuffer source)
    {
        return source;
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("IdentityTransform.name");
    }

    @Override
    public byte readOneByte(ByteBuffer source) throws BufferUnderflowException
    {
        // Advances the source position by one; an empty source throws BufferUnderflowException.
        return source.get();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Instances hold no state, so any two of exactly the same class are equal, while a
        // subclass instance never equals a base one.
        if (obj == null)
            return false;
        if (getClass() == obj.getClass())
            return true;
        return false;
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode() + 5;
    }

    static final BaseIdentityTransform BASE_INSTANCE = new BaseIdentityTransform();

    private static final long serialVersionUID = 1L;
}
